/*
 * Shows the positions of a receipt in a RecyclerView from a cursor. bindView passes each holder to
 * bindItem, which reads a ReceiptItem and fills in the description, price, quantity and discounted
 * total. A VAT line and the calculation method appear only when present, and the payment subject
 * is always shown. The discount views are always hidden.
 */
package app.adapters;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database2.ReceiptItemTable;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.MoneyFormat;

import com.melrinia.cashdesk.mobile.models.ReceiptItem;

import java.math.BigDecimal;

/**
 * Адаптер для отображения списка позиций в чеке
 */
public class ReceiptItemAdapter extends CursorRecyclerAdapter<ReceiptItemAdapter.ReceiptItemViewHolder>
{
	public ReceiptItemAdapter()
	{
		// Starts without a cursor.
		super(null);
	}

	@Override
	public void bindView(RecyclerView.ViewHolder holder, Cursor cursor)
	{
		bindItem((ReceiptItemViewHolder) holder, cursor);
	}

	class ReceiptItemViewHolder extends RecyclerView.ViewHolder
	{
		TextView descriptionView;
		TextView quantityView;
		TextView priceView;

		TextView discountView;
		TextView discountValueView;

		TextView vatLabelView;
		TextView vatView;

		TextView totalView;
		TextView sumLabelView;

		TextView methodView;

		TextView paymentSubjectView;

		private ReceiptItemViewHolder(View root)
		{
			super(root);
			this.descriptionView = root.findViewById(ViewIds.itemDescription);

			this.priceView = root.findViewById(ViewIds.itemPrice);

			this.quantityView = root.findViewById(ViewIds.itemQuantity);

			this.discountView = root.findViewById(ViewIds.itemDiscount);

			this.discountValueView = root.findViewById(ViewIds.itemDiscountValue);

			this.sumLabelView = root.findViewById(ViewIds.itemSumLabel);

			this.totalView = root.findViewById(ViewIds.itemTotal);

			this.vatLabelView = root.findViewById(ViewIds.itemVatLabel);

			this.vatView = root.findViewById(ViewIds.itemVat);

			this.paymentSubjectView = root.findViewById(ViewIds.itemPaymentSubject);

			this.methodView = root.findViewById(ViewIds.itemCalculationMethod);
		}
	}

	public void bindItem(ReceiptItemViewHolder holder, Cursor cursor)
	{
		ReceiptItemTable receiptItemDao = new ReceiptItemTable();
		ReceiptItem item = receiptItemDao.readEntity(cursor);
		// Formatting with "%s" turns a null description into the text "null".
		holder.descriptionView.setText(String.format("%s", item.getDescription()));
		holder.priceView.setText(MoneyFormat.formatRubles(item.getPrice()));
		// The quantity is shown with three decimals followed by " x".
		holder.quantityView.setText(String.format("%s x", MoneyFormat.formatAmountThreeDecimals(item.getQuantity())));
		holder.sumLabelView.setText("Сумма");
		holder.discountView.setVisibility(View.GONE);
		holder.discountValueView.setVisibility(View.GONE);
		// The total shown is the discounted price for the whole quantity.
		holder.totalView.setText(MoneyFormat.formatRubles(item.getPriceForAllDiscounted()));

		/* Отдельная строка НДС */
		if (item.getVatValue() == null || item.getVatValue().compareTo(BigDecimal.ZERO) == 0)
		{
			holder.vatView.setVisibility(View.GONE);
			holder.vatLabelView.setVisibility(View.GONE);
		}
		else
		{
			holder.vatView.setText(String.format("%s%%", MoneyFormat.formatAmountTwoDecimals(item.getVatValue())));
			holder.vatView.setVisibility(View.VISIBLE);
			holder.vatLabelView.setVisibility(View.VISIBLE);
		}

		// The method row is hidden when no calculation method is set and shown again otherwise,
		// since holders are reused.
		if (item.getCalculationMethod() == null)
		{
			holder.methodView.setVisibility(View.GONE);
		}
		else
		{
			holder.methodView.setText(item.getCalculationMethod().getDescription());
			holder.methodView.setVisibility(View.VISIBLE);
		}

		// Unlike the calculation method, the payment subject has no null branch, so every item is
		// expected to carry one.
		holder.paymentSubjectView.setText(item.getPaymentSubject().getDescription());
	}

	@Override
	public ReceiptItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(StringIds2.receiptItemListItem, parent, false);
		return new ReceiptItemViewHolder(view);
	}
}
