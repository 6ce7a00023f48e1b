/*
 * Base for app screens, with four jobs. Keys typed while no text input has focus are collected
 * into a buffer, and Enter posts the collected text as a scanner barcode event. A retained
 * progress dialog fragment is shown, updated and hidden in response to EventBus events, and
 * failure events are logged and shown in a snackbar. Helpers cover fragment transactions and
 * toolbars. The activity registers on EventBus in onStart and onResume and unregisters in onPause,
 * unless useEventBus returns false. onCreate must run before key dispatch, because it creates the
 * buffer and the listener, and onDestroy clears the subscriptions added with addDisposable.
 */
package ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.CrashHandler;
import app.logging.ServerLogger;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util.AndroidUtils;
import app.util.CommonUtils;
import app.util.SnackbarUtils;

import com.melrinia.cashdesk.mobile.barcode.BarcodeEvent;
import com.melrinia.cashdesk.mobile.views.fragments.BaseToolbarFragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import ui.ProgressDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.util.ThrowableFailureEvent;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Created on first use by addDisposable and stays null if no subscription was added, which is
     * why onDestroy checks for null.
     */
    private CompositeDisposable disposables;
    /**
     * Holds the characters typed outside text inputs until Enter posts them; keyListener writes to
     * it through textKeyListener.
     */
    private Editable           barcodeBuffer;
    private KeyListener        textKeyListener;
    /**
     * Created in onCreate; it passes every key action to textKeyListener against barcodeBuffer and
     * always reports the key as handled.
     */
    private View.OnKeyListener keyListener;
    /**
     * Set by showProgressDialog or recovered by tag in onCreate, and set back to null by
     * hideProgressDialog.
     */
    private ProgressDialogFragment progressDialog;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnProgressDialog(ProgressDialogFragment.ProgressUpdateEvent event) {
        // Update events that arrive while no dialog is active are dropped.
        if (progressDialog != null) progressDialog.update(event.getTitle(),
                                                          event.getMessage());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The Back key, and any key while a text input has focus, take the normal path, so they
        // are neither buffered nor swallowed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || AndroidUtils.isTextInput(
                getCurrentFocus())) return super.dispatchKeyEvent(event);

        // Keys typed outside text inputs are collected as scanner input; Enter sends the collected barcode
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && !CommonUtils.isEmpty(barcodeBuffer)) {
            EventBus.getDefault()
                    .post(new BarcodeEvent(barcodeBuffer.toString(),
                                           BarcodeEvent.Source.SCANNER));
            // Clearing after posting makes the next scan start from an empty buffer.
            barcodeBuffer.clear();
            return true;
        }
        // The listener reports every key as handled, so the remaining keys end up in the buffer
        // instead of being dispatched to views.
        if (keyListener.onKey(null,
                              event.getKeyCode(),
                              event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Adds the fragment on top of what the container already holds instead of replacing it, and
     * records it on the back stack under its class name so Back pops it.
     */
    public void showFragment(BaseToolbarFragment fragment, int containerIdString) {
        AndroidUtils.hideKeyboard(getCurrentFocus());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        int enter = fragment.getAnimationType() != 0 ? AttrIds.enterAlternate : AttrIds.enterDefault;
        int exit = fragment.getAnimationType() != 0 ? AttrIds.exitAlternate : AttrIds.exitDefault;
        // The argument order is enter, exit, popEnter, popExit, so the enter resource also plays
        // for exit, and the exit resource plays for both pop directions.
        transaction.setCustomAnimations(enter, enter, exit, exit);
        transaction.add(containerIdString, fragment, fragment.getClass().getName());
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Adds the fragment without a container, as used for the progress dialog, which has no place
     * in the layout.
     */
    public void addFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, tag);
        transaction.commit();
    }

    protected Toolbar setupToolbar(String title) {
        // The layout must contain the toolbar view; a null title leaves the action bar's default
        // title in place.
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        if (title != null) getSupportActionBar().setTitle(title);
        return toolbar;
    }

    protected Toolbar setupToolbarWithSubtitle(String title,
            String subtitle,
            boolean type) {
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        if (title != null) getSupportActionBar().setTitle(title);
        if (subtitle != null) getSupportActionBar().setSubtitle(subtitle);
        // With a support action bar, a tap on this icon arrives as android.R.id.home, which
        // onOptionsItemSelected turns into Back.
        if (type) toolbar.setNavigationIcon(DrawableIds.navigationIcon);

        return toolbar;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleFailureEvent(ThrowableFailureEvent event) {
        // Logs the failure first, then shows a snackbar with the throwable's localized message
        // that stays until it is dismissed.
        ServerLogger.instance.log(event.getThrowable());
        SnackbarUtils.showIndefiniteSnackbar(this,
                                             event.getThrowable().getLocalizedMessage());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void hideProgressDialog(ProgressDialogFragment.ProgressHideEvent event) {
        // Removing the sticky event first stops EventBus from delivering it again when the
        // activity re-registers in onStart or onResume.
        EventBus.getDefault().removeStickyEvent(event);
        if (progressDialog == null) {
            // Hiding with no active dialog throws, and showing while one is active throws too, so
            // each show must be paired with exactly one hide.
            throw new RuntimeException("Progress Dialog is not active");
        }

        removeFragment(progressDialog);
        progressDialog = null;
    }

    /**
     * Subclasses return false to skip registering in onStart and onResume and unregistering in
     * onPause.
     */
    protected boolean useEventBus() {
        return true;
    }

    public void removeFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    public void replaceFragment(Fragment fragment, int containerId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment, fragment.getClass().getName());
        transaction.commit();
    }

    protected void addDisposable(Disposable disposable) {
        if (disposables == null) disposables = new CompositeDisposable();
        disposables.add(disposable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default uncaught exception handler, but only when the boolean
        // resource is true.
        if (getResources().getBoolean(StringIds.crashHandlerEnabled)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }

        // After the activity is recreated, the retained dialog is found by the same tag
        // showProgressDialog used, so a later hide event can still remove it.
        progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(
                "RETAINED_PROGRESS_DIALOG_FRAGMENT_TAG");

        // No capitalization and no auto-text, so buffered characters stay exactly as the scanner
        // typed them.
        textKeyListener = new TextKeyListener(TextKeyListener.Capitalize.NONE,
                                              false);
        barcodeBuffer = Editable.Factory.getInstance().newEditable("");
        keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    textKeyListener.onKeyDown(null,
                                              barcodeBuffer,
                                              keyCode,
                                              event);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    textKeyListener.onKeyUp(null,
                                            barcodeBuffer,
                                            keyCode,
                                            event);
                } else {
                    textKeyListener.onKeyOther(null,
                                               barcodeBuffer,
                                               event);
                }
                return true;
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear disposes every subscription added through addDisposable.
        if (disposables != null) disposables.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, non-sticky events are missed; sticky show and hide events are delivered
        // when the activity registers again.
        if (useEventBus()) EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both onStart and onResume register, and the isRegistered check avoids the exception
        // EventBus throws when a subscriber registers twice.
        if (useEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (useEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void showProgressDialog(ProgressDialogFragment.ProgressShowEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (progressDialog != null) {
            throw new RuntimeException("Progress Dialog is already running");
        }

        progressDialog = ProgressDialogFragment.newInstance(event.getTitle(),
                                                            event.getMessage());
        // Uses the tag that onCreate looks up after recreation.
        addFragment(progressDialog, "RETAINED_PROGRESS_DIALOG_FRAGMENT_TAG");
    }
}
