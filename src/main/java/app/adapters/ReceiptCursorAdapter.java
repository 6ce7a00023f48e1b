/*
 * Renders receipt rows from a cursor: number, total, a status icon, a status line with time, a
 * date header and the receipt type. The icon depends on the status, on sync state for closed
 * receipts and on whether the receipt is linked to a main receipt. Rows are grouped by day:
 * bindView reads the previous cursor row and shows the date only when it differs, otherwise a
 * divider. View holders are cached in each row's tag.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import app.database2.ReceiptDao;
import app.resources.DrawableIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.DateFormats;
import app.util.FormValidators;
import app.util.MoneyFormat;

import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.SyncStatus;

import java.text.DateFormat;
import java.util.Date;

/**
 * Адаптер для отображения списка чеков
 */
public class ReceiptCursorAdapter extends CursorAdapter
{
	public ReceiptCursorAdapter(Context context)
	{
		// Starts with no cursor and no automatic requery.
		super(context, null, false);
	}

	private class ReceiptViewHolder
	{
		private TextView numberView;
		private TextView totalView;
		private ImageView statusIcon;
		private TextView statusView;
		private TextView typeView;
		private TextView dateView;
		private View dividerView;

		private ReceiptViewHolder(View root)
		{
			this.numberView = root.findViewById(ViewIds.receiptNumber);
			this.totalView = root.findViewById(ViewIds.receiptTotal);
			this.statusIcon = root.findViewById(ViewIds.receiptStatusIcon);
			this.statusView = root.findViewById(ViewIds.receiptStatus);
			dateView = root.findViewById(ViewIds.receiptDate);
			dividerView = root.findViewById(ViewIds.receiptDivider);
			this.typeView = root.findViewById(ViewIds.receiptType);
		}
	}

	/**
	 * Prefers the fiscal document number when it is positive, then the receipt number unless it is
	 * "0", otherwise "-". For example fiscal number 15 gives "15", and fiscal 0 with receipt
	 * number "0" gives "-".
	 */
	private String receiptNumberText(Receipt receipt)
	{
		String nomer = "-";
		if (receipt.getFiscalDocumentNumber() != null && receipt.getFiscalDocumentNumber() > 0)
		{
			nomer = String.valueOf(receipt.getFiscalDocumentNumber());
		}
		else if (receipt.getReceiptNumber() != null && !receipt.getReceiptNumber().equals("0"))
		{
			nomer = receipt.getReceiptNumber();
		}
		return nomer;
	}

	@Override
	public void bindView(View root, Context context, Cursor cursor)
	{
		ReceiptViewHolder viewHolder = null;
		// The first bind creates the holder and stores it in the tag; later binds of the reused
		// row skip the view lookups.
		if (root.getTag() == null)
		{
			viewHolder = new ReceiptViewHolder(root);
			root.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ReceiptViewHolder) root.getTag();
		}
		ReceiptDao dao = new ReceiptDao();
		Receipt receipt = dao.readEntity(cursor);

		/* Отображение номера */
		if (receipt.getReceiptNumber() == null && receipt.getFiscalDocumentNumber() == null)
		{
			viewHolder.numberView.setText("№ -");
		}
		else
		{
			viewHolder.numberView.setText(String.format("№ %s", receiptNumberText(receipt)));
		}
		/* Отображение суммы */
		FormValidators.setTextOrDash(viewHolder.totalView,
				(receipt.getTotalAmount() == null) ? null : MoneyFormat.formatRubles(receipt.getTotalAmount()));
		/** Задание иконки чека */
		if (receipt.getStatus() == ReceiptStatus.CLOSED)
		{
			// Closed receipts use a synced or unsynced icon depending on whether the sync status
			// equals the SYNCHRONIZED code.
			if (receipt.getSyncStatus() == SyncStatus.SYNCHRONIZED.code)
			{
				// A non-null main receipt id means the receipt is linked, so the linked variant of
				// the icon is used.
				viewHolder.statusIcon.setImageResource((receipt.getMainReceiptId() == null) ? DrawableIds.receiptClosedSynced : DrawableIds.linkedReceiptClosedSynced);
			}
			else
			{
				viewHolder.statusIcon.setImageResource((receipt.getMainReceiptId() == null) ? DrawableIds.receiptClosedUnsynced : DrawableIds.linkedReceiptClosedUnsynced);
			}
		}
		else if (receipt.getStatus() == ReceiptStatus.REJECTED)
		{
			viewHolder.statusIcon.setImageResource((receipt.getMainReceiptId() == null) ? DrawableIds.receiptRejected : DrawableIds.linkedReceiptRejected);
		}
		else if (receipt.getStatus() == ReceiptStatus.DELETED)
		{
			// Deleted receipts get one icon whether or not they are linked.
			viewHolder.statusIcon.setImageResource(DrawableIds.receiptDeleted);
		}
		else
		{
			// Any status other than closed, rejected or deleted gets the open icon.
			viewHolder.statusIcon.setImageResource((receipt.getMainReceiptId() == null) ? DrawableIds.receiptOpen : DrawableIds.linkedReceiptOpen);
		}
		/* Отображение статуса чека */
		if (receipt.getStatusTime() > 0)
		{
			viewHolder.statusView.setText(String.format("%s | %s",
					DateFormats.timeFormat().format(new Date(receipt.getStatusTime())),
					receipt.getStatus().description));
		}
		else
		{
			viewHolder.statusView.setText(receipt.getStatus().description);
		}
		// Dates are formatted with the default locale's date style, and comparing the formatted
		// strings groups rows by calendar day.
		DateFormat df = DateFormat.getDateInstance();
		String currentDate = df.format(new Date(receipt.getStatusTime()));
		String previousDate = null;
		// Binding row 5 reads row 4 and then moves back to row 5, so the cursor ends where the
		// adapter left it. The first row has no previous row and always shows its date.
		if (!cursor.isFirst())
		{
			cursor.moveToPosition(cursor.getPosition() - 1);
			Receipt previousReceipt = dao.readEntity(cursor);
			previousDate = df.format(new Date(previousReceipt.getStatusTime()));
			cursor.moveToNext();
		}
		/* Отображение даты операции */
		if (previousDate == null || !currentDate.equals(previousDate))
		{
			viewHolder.dateView.setText(currentDate);
			viewHolder.dateView.setVisibility(View.VISIBLE);
			viewHolder.dividerView.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.dateView.setVisibility(View.GONE);
			viewHolder.dividerView.setVisibility(View.VISIBLE);
		}
		/** Задание типа чека */
		viewHolder.typeView.setText(receipt.getReceiptType().description);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// Inflates with the parent's context rather than the context argument.
		return LayoutInflater.from(parent.getContext())
				.inflate(StringIds2.receiptListItem, parent, false);
	}
}
