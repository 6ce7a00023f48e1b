package loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;

import app.database2.CardPaySystemTable;

/**
 * Loads every card pay system row, ordered by id. The cursor watches the table's content URI, so
 * a save or delete that notifies it reloads the list.
 */
public class PaySystemCursorLoader extends CursorLoaderCallbacks {

    public PaySystemCursorLoader(CursorAdapter adapter, Context context) {
        super(adapter, context);
    }

    @Override
    protected Cursor loadCursor() {
        CardPaySystemTable table = new CardPaySystemTable();
        Cursor cursor = table.queryAll();
        cursor.setNotificationUri(context.getContentResolver(), table.getContentUri());
        return cursor;
    }
}
