/*
 * Bitmap helpers: drawing a drawable into a bitmap, decoding an image sized to the screen,
 * shrinking large image files by re-encoding them as JPEG, creating temporary image files, and
 * rendering text as a QR code returned as a Base64 PNG. Each method stands alone, and they share
 * no state.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Base64;

import com.melrinia.cashdesk.mobile.application.App;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ImageUtils {
    public static Bitmap drawableToBitmap(Drawable drawable, final int width, final int height) {
        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        // The bounds set here stay on the drawable after the call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    /**
     * Decodes the file subsampled by a power of two, so that its longer side is no more than the
     * screen's. Gives null for an unreadable file.
     */
    public static Bitmap decodeForScreen(final String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions into options and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        final int maxSide = Math.max(App.getInstance().getResources().getDisplayMetrics().widthPixels,
                App.getInstance().getResources().getDisplayMetrics().heightPixels);
        options.inSampleSize = 1;
        // Example: a 4000 px image on a 1920 px screen; 4000/1 and 4000/2 exceed 1920, but 4000/4
        // = 1000 does not, so the sample size is 4.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static File compressFile(final File rawImageFile) {
        // The limit is 943,718.4 bytes; a file of 2,097,152 bytes gets JPEG quality (int) 45.0 =
        // 45.
        final double maxSize = 1024 * 1024 * 0.9;
        final double fileSize = rawImageFile.length();

        if (fileSize > maxSize) {
            Bitmap bitmap = BitmapFactory.decodeFile(rawImageFile.getAbsolutePath());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // quality is scaled down in proportion to how far the file exceeds the limit
            bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (maxSize / fileSize * 100.0), bos);

            // The name is always the same, so each compression overwrites the previous output, and
            // a returned file is valid only until the next call.
            File fileOut = new File(FileUtils.getImagesDirectory(), "tmp.jpg");
            try (OutputStream stream = new FileOutputStream(fileOut)) {
                bos.writeTo(stream);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            return fileOut;
        }

        // Files at or under the limit come back untouched, as the same File object.
        return rawImageFile;
    }

    public static File createTempImageFile() throws IOException {
        File imagesDir = App.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a unique part between the prefix and the suffix, so repeated
        // calls do not collide.
        return File.createTempFile("tmp", ".jpg", imagesDir);
    }

    public static String encodeQrCode(final String content) {
        String imageData;

        QRCodeWriter codeWriter = new QRCodeWriter();
        try {
            // The output is a fixed 312 by 312 matrix whatever the content length.
            BitMatrix bitMatrix = codeWriter.encode(
                    content,
                    BarcodeFormat.QR_CODE,
                    312,
                    312
            );

            final int width = bitMatrix.getWidth();
            final int height = bitMatrix.getHeight();
            // RGB_565 is enough for pure black and white and uses two bytes per pixel.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] byteArray = bos.toByteArray();
            // Pixel memory is freed once the PNG bytes have been copied out.
            bmp.recycle();

            // NO_WRAP yields a single line with no line breaks.
            imageData = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including an encoding error from the writer, is rethrown unchecked.
            throw new RuntimeException(e);
        }

        return imageData;
    }
}
