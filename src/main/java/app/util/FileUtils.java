/*
 * Resolves the app's storage folder by Android version and builds Log and images subfolders that
 * carry a .nomedia marker, then offers stream, text, byte and zip work over files and assets.
 * Directory getters create what is missing on each call and return the File whether or not
 * creation worked. Failures are mostly logged through Logger or turned into null, while zipLogs
 * wraps them in a RuntimeException.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.melrinia.cashdesk.mobile.application.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class FileUtils {
    /**
     * Returns the first file in dir whose name before its first period equals name, e.g. abc
     * matches abc.jpg and abc.tar.gz but not abcd.png. listFiles order is unspecified, so with
     * several matches any may come back; null when dir cannot be listed or nothing matches.
     */
    public static File findFileByName(final String name, File dir) {
        File[] found = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                String baseName = filename;
                if (filename.contains(".")) {
                    baseName = filename.split("\\.")[0];
                }

                return baseName.equals(name);
            }
        });

        if (found != null && found.length != 0) {
            return found[0];
        } else {
            return null;
        }
    }

    /**
     * mkdirs also creates a missing app folder above, and .nomedia keeps media scanners from
     * indexing the logs.
     */
    public static File getLogDirectory() {
        File dir = new File(getAppDirectory(), "Log");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File nomedia = new File(dir, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                Logger.logThrowable(e);
            }
        }

        return dir;
    }

    /**
     * mkdir creates only the last level, which works because getAppDirectory has already made the
     * parent.
     */
    public static File getImagesDirectory() {
        File result = new File(getAppDirectory(), "images");
        if (!result.exists()) {
            result.mkdir();
        }

        File nomedia = new File(result, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                Logger.logThrowable(e);
            }
        }

        return result;
    }

    /**
     * From API level Q the folder sits in the app-specific external files directory; earlier
     * levels use the shared external storage root.
     */
    public static File getAppDirectory() {

        File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = new File(App.getInstance().getExternalFilesDir(null) + "/MelriniaKassa");
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), "MelriniaKassa");
        }

        if (!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }

    /**
     * file URIs give their path directly; others are queried for the media DATA column, giving
     * null when the cursor is empty or lacks that column.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        String path = null;

        if (uri.toString().indexOf("file") == 0) {
            path = uri.getPath();
        } else {
            Cursor cursor = null;
            try {
                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column_index >= 0) {
                        path = cursor.getString(column_index);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return path;
    }

    /**
     * Measures the internal data partition in whole MB, rounded down, with both factors widened to
     * long so large volumes do not overflow; e.g. 250,000 blocks of 4096 bytes is 1,024,000,000
     * bytes, giving 976.
     */
    public static long getFreeSpaceMb() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        return bytesAvailable / (1024 * 1024);
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened, and the caller must close
     * the stream.
     */
    public static InputStream openAsset(String name) {
        try {
            return App.getInstance().getAssets().open(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Joins lines with their line breaks removed, so a, newline, b becomes ab; gives null on a
     * read error, and closing the reader also closes the passed stream.
     */
    public static String readText(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            reader = new BufferedReader(inputStreamReader);

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ignored) {
                }
            }
        }

        return sb.toString();
    }

    /**
     * Overwrites the file, and a write error is only logged, never reported to the caller.
     */
    public static void writeBytes(File file, byte [] data) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(data);
        } catch (IOException e) {
            Logger.logThrowable(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Each element must be a String path, and its entry name runs from its last slash on, so
     * a/b/x.log becomes /x.log. Any failure, such as a missing input file, ends the zip with a
     * RuntimeException.
     */
    public static File zipLogs(List filesToZip) {
        byte data[] = new byte[10240];
        ZipOutputStream zipOutput = null;
        File logsZip;

        try {
            logsZip = new File(getLogDirectory(), "logs.zip");
            if (logsZip.exists()) {
                logsZip.delete();
                logsZip.createNewFile();
            }

            zipOutput = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(logsZip)));

            for (Object path: filesToZip) {
                BufferedInputStream input = null;
                try {
                    input = new BufferedInputStream(new FileInputStream((String) path), 10240);

                    ZipEntry entry = new ZipEntry(((String)path).substring(((String)path).lastIndexOf("/")));
                    zipOutput.putNextEntry(entry);
                    int count;
                    // Copies through the shared 10240-byte buffer, writing only count bytes of the
                    // last partial read.
                    while ((count = input.read(data, 0, 10240)) != -1) {
                        zipOutput.write(data, 0, count);
                    }
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (zipOutput != null) {
                try {
                    zipOutput.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        return logsZip;
    }
}
