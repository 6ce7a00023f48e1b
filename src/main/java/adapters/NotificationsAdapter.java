package adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;

import com.melrinia.cashdesk.mobile.models.Notification;

import databinding.ItemPushBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the notifications list, one item_push row per notification: the header as title, the
 * start of the body as plain text below it, and the icon dimmed once the notification is read.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /**
     * Alpha of the icon of a notification that is already read.
     */
    private static final float READ_ICON_ALPHA = 0.3f;

    private List<Notification> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(Notification notification);
    }

    /**
     * Replaces the rows with the given list, held by reference.
     */
    public void setItems(List<Notification> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemPushBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                LayoutIds.item_push, parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Notification notification = items.get(position);

        holder.binding.titleText.setText(notification.getHeader());
        // The body is HTML; the row shows its text without markup.
        holder.binding.subtitleText.setText(notification.getBody() == null ? ""
                : Html.fromHtml(notification.getBody()).toString().trim());
        holder.binding.icon.setAlpha(notification.isRead() ? READ_ICON_ALPHA : 1f);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(notification);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ItemPushBinding binding;

        ViewHolder(ItemPushBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
