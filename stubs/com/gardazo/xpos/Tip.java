// Stand-in for the QPOS reader SDK (com.gardazo.xpos): its log switch. The SDK's own logging is
// turned on through the two hidden flags a and b, which the app sets by reflection in debug mode.
package com.gardazo.xpos;

import android.util.Log;

/**
 * Log of the reader SDK. Lines are written only while flag a is on; flag b adds the data
 * exchanged with the reader.
 */
public class Tip {

    private static boolean a;
    private static boolean b;

    static void d(String message) {
        if (a) {
            Log.d("QPOS", message);
        }
    }

    static void data(String message) {
        if (a && b) {
            Log.d("QPOS", message);
        }
    }
}
