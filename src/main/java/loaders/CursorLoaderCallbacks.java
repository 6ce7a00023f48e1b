package loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * Loader callbacks for one cursor query. A subclass supplies the query in loadCursor, which the
 * loader runs on a background thread. Each loaded cursor is swapped into the adapter, when one was
 * given, and then passed to the cursor listener; a reset passes null.
 */
public abstract class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface CursorListener {
        void onCursorLoaded(Cursor cursor);
    }

    protected final Context context;
    private final CursorAdapter adapter;
    private CursorListener cursorListener;
    private Cursor cursor;
    // True while cursor came from getCursor's own query rather than from the loader, which closes
    // the cursors it delivered by itself.
    private boolean ownsCursor;

    /**
     * The adapter may be null when the listener handles the cursor.
     */
    protected CursorLoaderCallbacks(CursorAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }

    /**
     * Runs the query. Called on the loader's background thread, and on the calling thread when
     * getCursor is asked before the first load has finished.
     */
    protected abstract Cursor loadCursor();

    public void setCursorListener(CursorListener cursorListener) {
        this.cursorListener = cursorListener;
    }

    public void setListener(CursorListener cursorListener) {
        setCursorListener(cursorListener);
    }

    /**
     * The last loaded cursor. Before the first load has finished the query runs here, so the
     * result is a cursor whenever loadCursor returns one.
     */
    public Cursor getCursor() {
        if (cursor == null) {
            cursor = loadCursor();
            ownsCursor = cursor != null;
        }
        return cursor;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new QueryLoader(context, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        deliver(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to close its cursor, so nothing may keep using it.
        deliver(null);
    }

    private void deliver(Cursor data) {
        if (ownsCursor && cursor != null && cursor != data) cursor.close();
        ownsCursor = false;
        cursor = data;
        if (adapter != null) adapter.swapCursor(data);
        if (cursorListener != null) cursorListener.onCursorLoaded(data);
    }

    /**
     * CursorLoader keeps the delivery, caching and closing of cursors; only the query is replaced.
     * Static, because LoaderManager rejects loaders that are non-static inner classes.
     */
    private static class QueryLoader extends CursorLoader {

        private final CursorLoaderCallbacks callbacks;
        // Made here, on the thread that creates the loader, as its handler needs a looper.
        private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

        QueryLoader(Context context, CursorLoaderCallbacks callbacks) {
            super(context);
            this.callbacks = callbacks;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = callbacks.loadCursor();
            // getCount fills the cursor window here, off the main thread.
            if (cursor != null) {
                cursor.getCount();
                // As CursorLoader's own loadInBackground does: a change of the cursor's notification
                // URI makes the loader load again.
                cursor.registerContentObserver(observer);
            }
            return cursor;
        }
    }
}
