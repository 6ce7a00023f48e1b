/*
 * Builds and at once shows AppCompat alert dialogs, taking title and message either as string
 * resource ids or as plain strings, with button labels taken from ResourceIds.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.resources.ResourceIds;

public abstract class AlertDialogs {
    public static void showInfo(Context context, int title, int message) {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(ResourceIds.ok, null)
            .create().show();
    }

    /**
     * Cancel has no listener and only closes the dialog, while okListener runs only when the
     * confirm button is pressed.
     */
    public static void showConfirm(Context context, int message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
            .setMessage(message)
            .setNegativeButton(ResourceIds.cancel, null)
            .setPositiveButton(ResourceIds.confirm, okListener)
            .create().show();
    }

    /**
     * okListener may be null, in which case OK just closes the dialog.
     */
    public static void showMessage(Context context, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(ResourceIds.ok, okListener)
            .create().show();
    }

    public static void showTitledMessage(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(ResourceIds.ok, okListener)
            .create().show();
    }
}
