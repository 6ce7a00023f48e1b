package com.melrinia.cashdesk.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.task.SaveCredentialsTask;

import backend.BackendServer;

import com.google.android.material.textfield.TextInputLayout;
import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.views.TaxiActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import resources.R;

/**
 * Drives the app's screens as a user and Android would: keeps the task's back stack, starts each
 * activity the current one starts (pausing the one below, clearing the task when asked), returns to
 * the one below when the current one finishes, and lets background work post its results to the
 * main thread. Intents for other apps (links, mail) are kept in {@link #outside}. As a test rule it
 * gives each test the backend stand-in and a fresh app.
 */
final class ScreenDriver implements TestRule {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> pending = new ArrayDeque<>();
    private final Map<Activity, Intent> forResult = new IdentityHashMap<>();
    final List<Intent> outside = new ArrayList<>();
    BackendServer backend;

    /**
     * Starts the backend stand-in seeded from backend-seed-one-org.json (one organization, no
     * cashbox groups) before the test; closes the screens and resets the app after it.
     */
    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                backend = AppTestSupport.startBackend("/backend-seed-one-org.json");
                try {
                    test.evaluate();
                } finally {
                    close();
                    AppTestSupport.reset();
                }
            }
        };
    }

    /**
     * The seeded user 79990000001 / secret as a first sign-in leaves it on the device: password
     * encrypted with the PIN (the default one when null), device registered with the server.
     */
    static void storeAccount(String pin) {
        User user = new User();
        user.setId("1001");
        user.setLogin("79990000001");
        user.setFirstName("Пётр");
        user.setLastName("Иванов");
        user.setPassword("secret");
        new SaveCredentialsTask(user, pin == null ? null : pin.toCharArray()).doInBackground();
    }

    /**
     * Signs the stored account without PIN in from the launcher and opens the seeded trade
     * object's shift: the sale screen (the taximeter, as the seed has no cashbox groups).
     */
    Activity openSale() throws InterruptedException {
        storeAccount(null);
        launch(null);
        RecyclerView accounts = (RecyclerView) view(R.id.recycler);
        until("the account list", () -> accounts.findViewHolderForAdapterPosition(0) != null);
        accounts.findViewHolderForAdapterPosition(0).itemView.performClick();
        ListView tradeObjects = (ListView) view(R.id.tradeObjectList);
        until("the trade objects", () -> tradeObjects.getChildCount() > 0);
        tradeObjects.performItemClick(tradeObjects.getChildAt(0), 0, 0);
        return screen(TaxiActivity.class);
    }

    /**
     * Starts the app from its launcher with the given extras (null for none).
     */
    Activity launch(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) intent.putExtras(extras);
        return start(intent);
    }

    Activity start(Intent intent) {
        return start(intent, -1);
    }

    /**
     * Starts the intent's activity as the current one asked, for a result when requestCode >= 0.
     */
    @SuppressWarnings("unchecked")
    private Activity start(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Only the top screen is resumed; those below it are stopped.
        if (!stack.isEmpty()) stack.peek().pause().stop();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.pop().destroy();
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(c -> c.get().getClass() == type)) {
            // The screens above the one already running close; it takes the intent itself.
            while (stack.peek().get().getClass() != type) stack.pop().destroy();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                stack.peek().newIntent(intent).restart().resume();
                return current();
            }
            stack.pop().destroy();
        }
        stack.push(Robolectric.buildActivity(type, intent).setup().visible());
        if (requestCode >= 0) forResult.put(current(), intent);
        return current();
    }

    Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * One turn: runs what is queued on the main thread, follows started and finished activities.
     */
    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric hands out started activities last first: take them all, keep their order.
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; stack.size() > 0
                && (next = shadowOf(current()).getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        pending.addAll(started);
        ShadowActivity.IntentForResult next = pending.poll();
        if (next != null) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(
                    RuntimeEnvironment.getApplication().getPackageName())) {
                start(next.intent, next.requestCode);
            } else {
                outside.add(next.intent);
            }
            return;
        }
        // Finished screens leave the stack; when the top one goes, the one below resumes, having
        // received the result when it asked for one.
        if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            Activity finished = stack.pop().pause().stop().destroy().get();
            if (!stack.isEmpty()) {
                stack.peek().restart();
                Intent request = forResult.remove(finished);
                if (request != null) {
                    shadowOf(current()).receiveResult(request, shadowOf(finished).getResultCode(),
                            shadowOf(finished).getResultIntent());
                }
                stack.peek().resume();
            }
        }
        stack.removeIf(c -> {
            if (!c.get().isFinishing()) return false;
            c.destroy();
            return true;
        });
    }

    /**
     * Runs the screens until the condition holds.
     */
    void until(String what, BooleanSupplier condition) throws InterruptedException {
        try {
            UiWait.until(what, () -> {
                step();
                return condition.getAsBoolean();
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; screen: " + (current() == null ? "none"
                    : current().getClass().getSimpleName() + " " + UiWait.texts(current().getWindow().getDecorView())));
        }
    }

    /**
     * Runs the screens until an activity of the type is on top, and returns it.
     */
    @SuppressWarnings("unchecked")
    <A extends Activity> A screen(Class<A> type) throws InterruptedException {
        until(type.getSimpleName(), () -> type.isInstance(current()));
        return (A) current();
    }

    /**
     * Runs the screens until a view with the id is shown on the current screen, and returns it;
     * where fragments lie over one another, the one on top.
     */
    View view(int id) throws InterruptedException {
        until("view " + id, () -> current() != null && top(current().getWindow().getDecorView(), id) != null);
        return top(current().getWindow().getDecorView(), id);
    }

    private static View top(View view, int id) {
        if (!view.isShown()) return null;
        View found = view.getId() == id ? view : null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View inChild = top(group.getChildAt(i), id);
                if (inChild != null) found = inChild;
            }
        }
        return found;
    }

    /**
     * Whether the current screen shows a text view with exactly this text.
     */
    boolean shows(String text) {
        return onScreen(text, false) != null;
    }

    /**
     * Runs the screens until the current one shows the text, and returns its view.
     */
    View text(String text) throws InterruptedException {
        until("text \"" + text + "\"", () -> shows(text));
        return onScreen(text, false);
    }

    /**
     * Runs the screens until the current one shows a text that begins so, and returns its view.
     */
    View textStarting(String prefix) throws InterruptedException {
        until("text \"" + prefix + "...\"", () -> onScreen(prefix, true) != null);
        return onScreen(prefix, true);
    }

    /**
     * The text on the current screen, or in the dialog shown over it.
     */
    private View onScreen(String text, boolean prefix) {
        if (current() == null) return null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<TextView> shown = UiWait.textViews(current().getWindow().getDecorView());
        if (dialog != null && dialog.isShowing()) shown.addAll(0, UiWait.textViews(dialog.getWindow().getDecorView()));
        return shown.stream().filter(view -> prefix ? view.getText().toString().startsWith(text)
                : text.contentEquals(view.getText())).findFirst().orElse(null);
    }

    /**
     * Types the text into an EditText or the edit text of a TextInputLayout.
     */
    void type(int id, String text) throws InterruptedException {
        View view = view(id);
        EditText edit = view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (EditText) view;
        edit.setText(text);
    }

    void click(int id) throws InterruptedException {
        view(id).performClick();
        step();
    }

    /**
     * Presses the positive button of the dialog on screen.
     */
    void confirmDialog() throws InterruptedException {
        until("a dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        step();
    }

    /**
     * Closes every screen still open, as leaving the app would.
     */
    void close() {
        if (!stack.isEmpty()) stack.peek().pause().stop();
        while (!stack.isEmpty()) stack.pop().destroy();
    }
}
