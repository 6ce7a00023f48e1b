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

import com.melrinia.cashdesk.mobile.application.App;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets background work and its main-thread results run until the screen reaches a state, and
 * searches the screen's view tree for the texts it shows.
 */
public final class UiWait {

    private static final long TIMEOUT_MS = 30000;

    private UiWait() {
    }

    /**
     * Runs the main looper (where background results arrive), its clock going along with real
     * time, until the condition holds; fails after 30 s.
     */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the App's background tasks have all finished and runs what they posted, so none
     * posts its result later (into the next test's App, when called before AppTestSupport.reset()).
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(App.class, "threadPool");
        until("background tasks to finish", () -> pool == null || pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next activity the app asks to start (not started here).
     */
    public static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        until("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        return next[0];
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

    /**
     * The visible text views under root, in the tree's order.
     */
    public static List<TextView> textViews(View root) {
        List<TextView> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (root instanceof TextView) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(textViews(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    public static List<String> texts(View root) {
        return textViews(root).stream().map(view -> view.getText().toString()).collect(Collectors.toList());
    }

    /**
     * The visible text view under root that shows exactly this text, or null.
     */
    public static View findText(View root, String text) {
        return textViews(root).stream().filter(view -> text.contentEquals(view.getText())).findFirst().orElse(null);
    }

    public static boolean showsText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * Whether a visible text view under root shows a text that contains the given one.
     */
    public static boolean shows(View root, String text) {
        return texts(root).stream().anyMatch(shown -> shown.contains(text));
    }

    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }
}
