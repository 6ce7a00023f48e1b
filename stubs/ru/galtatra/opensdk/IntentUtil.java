// Stand-in for ru.galtatra.opensdk.IntentUtil of the Galtatra open SDK: null-safe reads of the
// message bundles exchanged with the payment application.
package ru.galtatra.opensdk;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Each read returns the type's default (null, 0 or false) when the bundle or the key is missing.
 */
public final class IntentUtil {

    private IntentUtil() {
    }

    public static String getStringExtra(Bundle bundle, String key) {
        return bundle != null ? bundle.getString(key) : null;
    }

    public static int getIntExtra(Bundle bundle, String key) {
        return bundle != null ? bundle.getInt(key, 0) : 0;
    }

    public static long getLongExtra(Bundle bundle, String key) {
        return bundle != null ? bundle.getLong(key, 0L) : 0L;
    }

    public static boolean getBooleanExtra(Bundle bundle, String key) {
        return bundle != null && bundle.getBoolean(key, false);
    }

    public static byte[] getByteArrayExtra(Bundle bundle, String key) {
        return bundle != null ? bundle.getByteArray(key) : null;
    }

    public static ArrayList<String> getStringArrayListExtra(Bundle bundle, String key) {
        return bundle != null ? bundle.getStringArrayList(key) : null;
    }

    public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(Bundle bundle, String key) {
        return bundle != null ? bundle.<T>getParcelableArrayList(key) : null;
    }
}
