package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Lets background work and its main-thread results run until the screen reaches a state, for
 * tests that drive the screens step by step and stop where a flow leaves for another screen.
 */
public final class UiWait {

    private static final long TIMEOUT_MS = 15000;

    private UiWait() {
    }

    /**
     * Idles the main looper until the condition holds; fails after 15 s.
     */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * The next activity the app asks to start (not started here); fails after 15 s.
     */
    public static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        until("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Whether a visible TextView of the activity shows exactly this text.
     */
    public static boolean showsText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * Waits for a list row showing the text and taps it as the user would.
     */
    public static void tapListRow(Activity activity, String text) throws InterruptedException {
        until("a list row \"" + text + "\"", () -> showsText(activity, text));
        View row = findText(activity.getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
