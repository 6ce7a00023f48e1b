package app.util;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a message in a Snackbar at the bottom of the activity's content view
 * (android.R.id.content). Each method may be called from any thread; the Snackbar is built on the
 * UI thread. A null activity, or one that is already finishing, shows nothing.
 */
public abstract class SnackbarUtils {

    public static void showShortSnackbar(final Activity activity, final String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View content = activity.findViewById(android.R.id.content);
                if (content != null) {
                    Snackbar.make(content, message == null ? "" : message, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stays on screen until the user taps its OK action or another Snackbar replaces it.
     */
    public static void showIndefiniteSnackbar(final Activity activity, final String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View content = activity.findViewById(android.R.id.content);
                if (content == null) {
                    return;
                }
                final Snackbar snackbar = Snackbar.make(content, message == null ? "" : message,
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
            }
        });
    }

    /**
     * Stays on screen for five seconds, longer than Snackbar.LENGTH_LONG, so that a message shown
     * right before the screen changes can still be read.
     */
    public static void showTimedSnackbar(final Activity activity, final String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View content = activity.findViewById(android.R.id.content);
                if (content != null) {
                    Snackbar.make(content, message == null ? "" : message, Snackbar.LENGTH_LONG)
                            .setDuration(5000)
                            .show();
                }
            }
        });
    }
}
