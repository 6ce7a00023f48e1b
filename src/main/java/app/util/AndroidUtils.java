/*
 * Static helpers around the Android framework: permission and hardware checks, soft-keyboard
 * control, intent resolution and URI grants, sending email, toasts, vibration and posting failures
 * to EventBus. Many calls use the application object from App.getInstance() as their context, so
 * they work without an activity at hand. Methods that take an Activity, View or Context use that
 * object instead.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.melrinia.cashdesk.mobile.application.App;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.util.ThrowableFailureEvent;

import java.util.List;

import app.resources.ResourceIds;

public abstract class AndroidUtils {
    /**
     * Flags of 0 count activities outside the default category too, so this can report a match
     * where grantUriPermissionToApps, which uses MATCH_DEFAULT_ONLY, finds fewer targets.
     */
    public static boolean hasActivityForIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Call this before starting the intent so that the receiving app can open the URI. Grants are
     * made per package, so several matching activities in one package just repeat the same grant.
     */
    public static void grantUriPermissionToApps(Context context, Intent intent, Uri uri) {
        final List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
        );
        for (ResolveInfo resolveInfo : resolveInfoList) {
            context.grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
        }
    }

    /**
     * Both permissions must be granted; either one alone gives false.
     */
    public static boolean hasBluetoothPermissions() {
        return hasPermission(Manifest.permission.BLUETOOTH_CONNECT) &&
                hasPermission(Manifest.permission.BLUETOOTH_SCAN);
    }

    public static boolean hasCamera() {
        return App.getInstance()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasCameraPermission() {
        // A device without a camera gives false even when the permission is granted, because
        // hasCamera is checked first and short-circuits.
        return hasCamera() && hasPermission(Manifest.permission.CAMERA);
    }

    public static boolean hasStoragePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void hideKeyboard(Activity activity) {
        // The window token comes from the focused view, so with no focus, or with a null activity,
        // nothing is hidden.
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(View view) {
        hideKeyboardForView(view);
    }

    public static void hideKeyboardForView(View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean hasPermission(final String permission) {
        // Checks against the application context, so the answer holds for the whole app rather
        // than for one activity.
        return ContextCompat.checkSelfPermission(App.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the view is a text field; a null view, as when nothing has focus, gives false.
     */
    public static boolean isTextInput(View view) {
        return view instanceof EditText;
    }

    public static boolean isKeyboardAcceptingText(View view) {
        if (view == null) {
            return false;
        }
        // The view only supplies the context; isAcceptingText reports on the input method's
        // current connection, not on this particular view.
        InputMethodManager inputMethodManager = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        return inputMethodManager.isAcceptingText();
    }

    public static void postErrorEvent(final Exception e) {
        // Posted sticky, so a subscriber that registers later still receives the latest failure;
        // each post replaces the previous sticky event of this type.
        EventBus.getDefault().postSticky(new ThrowableFailureEvent(e));
    }

    public static void sendEmail(final String email, final String subject, final String text, final Uri attachment) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The attachment goes in as given, so a null attachment stays a null extra.
        emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);

        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from the application
            // context, not from an activity. A failure to start is only logged, and the user sees
            // nothing.
            App.getInstance().startActivity(Intent.createChooser(
                    emailIntent,
                    "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
        } catch (ActivityNotFoundException e) {
            Logger.logThrowable(e);
        }
    }

    public static void showShortToast() {
        final String toastMessage = App.getInstance().getString(ResourceIds.shortToastText);
        Toast.makeText(App.getInstance(), toastMessage, Toast.LENGTH_SHORT).show();
    }

    public static void toggleKeyboard(final Context context) {
        InputMethodManager inputManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void showLongToast() {
        final String toastMessage = App.getInstance().getString(ResourceIds.longToastText);
        Toast.makeText(App.getInstance(), toastMessage, Toast.LENGTH_LONG).show();
    }

    public static void vibrate(Activity activity) {
        // Off for 0 ms, then on for 300 ms: a single 300 ms buzz that starts at once, and a repeat
        // index of -1 plays it only once.
        long[] pattern = {0, 300};
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, -1);
    }
}
