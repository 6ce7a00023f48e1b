/*
 * Tests BitmapCache on PNG files that storePicture writes into FileUtils.getImagesDirectory() as
 * blank squares of a given side. loadBitmap and display take the name without the ".png"
 * extension. One test checks which picture a reused ImageView ends with; the other checks that
 * decoded pictures past the cache's limit evict the oldest.
 */
package app.util;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.UiWait;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pictures shown from the images directory, as the user list shows the cashiers' photos.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    private static void storePicture(String name, int side) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(FileUtils.getImagesDirectory(), name + ".png"))) {
            Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void reusedViewKeepsThePictureItWasLastGiven() throws Exception {
        storePicture("first", 4);
        storePicture("second", 4);
        BitmapCache cache = BitmapCache.getInstance();
        Bitmap second = cache.loadBitmap("second");
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        // The two display calls on one view come back to back, and the view must end with the
        // second picture whichever load finishes last. UiWait.settle waits for the background
        // loads.
        cache.display(view, "first", null);
        cache.display(view, "second", null);
        UiWait.settle();

        assertSame(second, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void picturesBeyondTenMegabytesPushOutTheOldest() throws Exception {
        // Decoded, each is 1200 x 1200 x 4 bytes, about 5.5 MB: the second one no longer fits
        // beside the first.
        storePicture("old", 1200);
        storePicture("new", 1200);
        BitmapCache cache = BitmapCache.getInstance();
        Bitmap old = cache.loadBitmap("old");
        cache.loadBitmap("new");

        // A different Bitmap instance for "old" shows that it was evicted and decoded anew.
        assertNotSame(old, cache.loadBitmap("old"));
    }
}
