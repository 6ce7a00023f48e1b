/*
 * RecyclerView adapter for receipt lines. Each row shows the description, the discounted total,
 * the VAT name, and the quantity next to the price. setItems stores the given list reference and
 * triggers a full refresh. bindItem fills a row's four views and forwards long clicks, with the
 * row position, to an optional listener.
 */
package ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.MoneyFormat;

import com.melrinia.cashdesk.mobile.models.EnumVat;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;

import java.util.List;

public class ReceiptAdapter extends RecyclerView.Adapter {
    /**
     * Untyped list whose elements must be ReceiptItem, because bindItem casts each one.
     */
    private List items;
    private ItemLongClickListener itemLongClickListener;

    public interface ItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    class ReceiptViewHolder extends RecyclerView.ViewHolder {
        TextView descriptionView;
        TextView priceView;
        TextView vatView;
        TextView quantityView;

        public ReceiptViewHolder(View itemView) {
            super(itemView);
            descriptionView = (TextView) itemView.findViewById(ViewIds.itemDescription);
            priceView = (TextView) itemView.findViewById(ViewIds.itemPrice);
            vatView = (TextView) itemView.findViewById(ViewIds.itemVat);
            quantityView = (TextView) itemView.findViewById(ViewIds.itemQuantity);
        }
    }

    private boolean dispatchLongClick(int position, View view) {
        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(view, position);
        }
        // Returns true even when no listener is set, so a long press on a row is always consumed.
        return true;
    }

    public void bindItem(ReceiptViewHolder holder, int position) {
        ReceiptItem item = (ReceiptItem) items.get(position);

        // Formatting with "%s" turns a null description into the text "null" instead of passing
        // null to the view.
        holder.descriptionView.setText(String.format("%s",
                                                     new Object[]{item.getDescription()}));
        holder.priceView.setText(MoneyFormat.formatAmountTwoDecimals(item.getPriceForAllDiscounted()));
        // findFromValue must return a value for every stored VAT value, because getName is called
        // on its result directly.
        holder.vatView.setText(EnumVat.findFromValue(item.getVatValue()).getName());
        // Quantity uses three decimals and price two, joined as "quantity x price".
        holder.quantityView.setText(String.format("%s x %s",
                                                  MoneyFormat.formatAmountThreeDecimals(item.getQuantity()),
                                                  MoneyFormat.formatAmountTwoDecimals(item.getPrice())));
        // The position is captured at bind time; setItems notifies a full change, so rows are
        // rebound with fresh positions.
        holder.itemView.setOnLongClickListener(v -> dispatchLongClick(position, v));
    }

    @Override
    public ReceiptViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
        // Inflated with the parent so layout parameters apply, but not attached, because
        // RecyclerView attaches rows itself.
        return new ReceiptViewHolder(LayoutInflater.from(parent.getContext()).inflate(StringIds2.receiptItem,
                                                                                      parent,
                                                                                      false));
    }

    public void setItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows before the first setItems call.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ReceiptViewHolder) viewHolder, position);
    }
}
