/*
 * Shows images keyed by URL in ImageViews, taking decoded bitmaps from an LRU, from files in the
 * images directory, or from a background download. display shows a cached bitmap at once;
 * otherwise it records the view as waiting on the URL and queues a LoadTask only if no view waits
 * on that URL yet. The task decodes through loadBitmap and posts notifyLoaded to mainHandler,
 * which hands the result to every live waiting view and drops their entries.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Pair;
import android.widget.ImageView;

import androidx.collection.LruCache;

import app.picture.PictureDownload;

import com.melrinia.cashdesk.mobile.application.App;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.util.AsyncExecutor;

public class BitmapCache {

    private static BitmapCache instance;
    /**
     * Each view is held softly so it can be collected while it waits, and display keeps at most
     * one entry per live view.
     */
    private List<Pair<SoftReference<ImageView>, String>> pendingViews = new ArrayList<>();
    /**
     * Sized by each bitmap's bytes, so the decoded bitmaps held stay within 10 MB.
     */
    private LruCache<String, Bitmap> bitmapLru = new LruCache<String, Bitmap>(1024 * 1024 * 10) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * Tied to the looper of the thread that constructs the cache, and notifyLoaded runs there.
     */
    private Handler mainHandler = new Handler();

    private BitmapCache() {
    }

    /**
     * Loops over the copy from findPendingForKey so entries can be removed from pendingViews
     * meanwhile, and a null bitmap clears each waiting view.
     */
    private void notifyLoaded(String key, Bitmap bitmap) {
        for (Pair<SoftReference<ImageView>, String> pendingView: findPendingForKey(key)) {
            if (pendingView.first.get() != null) {
                pendingView.first.get().setImageBitmap(bitmap);
            }
            pendingViews.remove(pendingView);
        }
        cleanUp();
    }

    /**
     * Drops entries whose view was collected, then evicts each such URL's bitmap unless a live
     * entry still waits on it; e.g. if A and B wait on url1 and A is collected, url1 stays cached
     * for B.
     */
    private void cleanUp() {
        List<Pair<SoftReference<ImageView>, String>> toRemove = new ArrayList<>();
        int i = 0;
        // i moves on only when the entry stays, because remove(i) shifts the next entry into slot
        // i.
        while (i < pendingViews.size()) {
            if (pendingViews.get(i).first.get() == null) {
                toRemove.add(pendingViews.get(i));
                pendingViews.remove(i);
            } else {
                i++;
            }

        }

        for (Pair<SoftReference<ImageView>, String> pair : toRemove) {
            if (findPendingForKey(pair.second).isEmpty()) {
                bitmapLru.remove(pair.second);
            }
        }
    }

    public static void init() {
        instance = new BitmapCache();
    }

    private Pair<SoftReference<ImageView>, String> findPendingForView(ImageView imageView) {
        for (Pair<SoftReference<ImageView>, String> pendingView: pendingViews) {
            if (pendingView.first.get() != null && pendingView.first.get() == imageView) {
                return pendingView;
            }
        }

        return null;
    }

    private List<Pair<SoftReference<ImageView>, String>> findPendingForKey(String key) {
        List<Pair<SoftReference<ImageView>, String>> result = new ArrayList<>();
        for (Pair<SoftReference<ImageView>, String> pendingView: pendingViews) {
            if (pendingView.second.equals(key)) {
                result.add(pendingView);
            }
        }

        return result;
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            init();
        }

        return instance;
    }

    /**
     * Returns the LRU hit, or decodes the images-directory file whose base name equals url and
     * caches it. Null comes back when no file is found or when any Throwable is thrown; a failed
     * decode yields null, which LruCache.put rejects by throwing.
     */
    public synchronized Bitmap loadBitmap(String url) {
        try {
            Bitmap bitmap;
            if (bitmapLru.get(url) != null) {
                return bitmapLru.get(url);
            }
            File bitmapFile = FileUtils.findFileByName(url, FileUtils.getImagesDirectory());
            if (bitmapFile == null) {
                return null;
            } else {
                bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                bitmapLru.put(url, bitmap);
                return bitmap;
            }
        } catch (Throwable e) {
            Logger.logThrowable(e);
            return null;
        }
    }

    public boolean isCached(String url) {
        return bitmapLru.get(url) != null || FileUtils.findFileByName(url, FileUtils.getImagesDirectory()) != null;
    }

    /**
     * pendingViews is a plain list that notifyLoaded also changes on mainHandler's thread, so
     * calls here belong on that thread.
     */
    public void display(ImageView imageView, String url, String destinationName) {
        cleanUp();

        // Cleared first so a reused view never keeps its old image while the new one loads.
        imageView.setImageBitmap(null);
        if (bitmapLru.get(url) != null) {
            // A reused view drops its wait for another URL, so that load does not overwrite it.
            pendingViews.remove(findPendingForView(imageView));
            imageView.setImageBitmap(bitmapLru.get(url));
            return;
        }

        Pair<SoftReference<ImageView>, String> forView = findPendingForView(imageView);
        if (forView != null) {
            if (forView.second.equals(url)) { //already displayed or display requested
                return;
            } else { // requested for another url
                pendingViews.remove(forView);
            }
        }

        // Later views for the same URL only join the list and get the first task's result.
        if (findPendingForKey(url).isEmpty()) { // this url not requested yet
            App.executeAsync(new LoadTask(url, destinationName));
        }

        pendingViews.add(new Pair<SoftReference<ImageView>, String>(new SoftReference<ImageView>(imageView), url));
    }

    /**
     * Ends by posting notifyLoaded with the decoded bitmap, or with null through
     * releaseWaitingViews when the download is skipped or fails.
     */
    private class LoadTask implements AsyncExecutor.RunnableEx {
        private String url;
        private String label;

        private LoadTask(String url, String label) {
            this.url = url;
            this.label = label;
        }

        @Override
        public void run() {
            // With under 100 MB free or no current user, no download happens. Waiting views are
            // then released, so a later display of the URL starts a new load.
            if (!isCached(url)) {
                if (FileUtils.getFreeSpaceMb() < 100) {
                    releaseWaitingViews();
                    return;
                }

                if (App.getInstance().getCurrentUser() == null) {
                    releaseWaitingViews();
                    return;
                }

                try {
                    new PictureDownload(url).execute();
                } catch (Exception e) {
                    Logger.logThrowable(e);
                    releaseWaitingViews();
                    return;
                }
            }
            // Decodes on this worker thread; a null result still reaches notifyLoaded and clears
            // the waiting views.
            final Bitmap bitmap = loadBitmap(url);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyLoaded(url, bitmap);
                }
            });
        }

        private void releaseWaitingViews() {
            mainHandler.post(() -> notifyLoaded(url, null));
        }
    }
}
