/*
 * Supplies CursorLoaderCallbacks with the query for one receipt's items; the base class runs it on
 * the loader thread and hands the cursor on.
 */
package loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;

import app.database2.ReceiptItemTable;

/**
 * Loads the items of one receipt.
 */
public class ReceiptItemsLoader extends CursorLoaderCallbacks {

    /**
     * Fixed for the loader's life, so showing another receipt takes a new instance.
     */
    private final String receiptId;

    public ReceiptItemsLoader(CursorAdapter adapter, Context context, String receiptId) {
        super(adapter, context);
        this.receiptId = receiptId;
    }

    @Override
    protected Cursor loadCursor() {
        return new ReceiptItemTable().queryByReceipt(receiptId);
    }
}
