package app.util;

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
        UiWait.settle();
        AppTestSupport.reset();
    }

    private static void storePicture(String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(FileUtils.getImagesDirectory(), name + ".png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void reusedViewKeepsThePictureItWasLastGiven() throws Exception {
        storePicture("first");
        storePicture("second");
        BitmapCache cache = BitmapCache.getInstance();
        Bitmap second = cache.loadBitmap("second");
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        cache.display(view, "first", null);
        cache.display(view, "second", null);
        UiWait.settle();

        assertSame(second, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
