/*
 * Unlocks a stored user's credentials with a PIN. The user id and display name come from the
 * launching intent. The PIN, or the application default for unencrypted users, goes to an
 * asynchronous DecryptCredentialsTask. A sticky LoginResult opens OrganizationInfoActivity and
 * forwards the external trade object and receipt extras. Failure events vibrate the device and
 * show an error. Cancelling offers to remove the account, and the activity finishes once
 * ClearUserDataTask reports Done.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.melrinia.cashdesk.mobile.StartActivity;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.User;

import resources.AnimIds;
import app.resources.StringIds;

import app.database2.UserDao;

import app.task.ClearUserDataTask;
import app.task.DecryptCredentialsTask;

import app.util.AlertDialogs;
import app.util.AndroidUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.util.ThrowableFailureEvent;

import ui.BasePinActivity;

public class PinEnterActivity extends BasePinActivity {

    /**
     * Loaded once per process from the application context and shared by all instances.
     */
    private static SharedPreferences defaultPreferences;

    @Override
    protected boolean isBackAllowed() {
        return true;
    }

    @Override
    protected String getPinTitle() {
        return getIntent().getStringExtra("KEY_USER_NAME");
    }

    @Override
    protected String getPinSubtitle() {
        return getString(StringIds.pinSubtitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (defaultPreferences == null) {
            defaultPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        }

        // When relaunched from recent history, the old launch intent is not reused; the flow
        // restarts at StartActivity in a fresh, cleared task.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // A PIN supplied in the intent is submitted immediately, with no user input.
            if (getIntent().hasExtra("KEY_PIN")) {
                onPinEntered(getIntent().getStringExtra("KEY_PIN"));
            }
        }
    }

    @Override
    public void onPinEntered(String pin) {
        // The user is looked up by the id in the launch intent on every attempt, so a retry after
        // a wrong PIN reads fresh data.
        User user = new UserDao().findById(getIntent().getStringExtra("KEY_USER_ID"));

        // unencrypted credentials are opened with the application's default pin
        DecryptCredentialsTask task = new DecryptCredentialsTask(
                (user.isEncrypted() ? pin : App.defaultPin).toCharArray(), user);

        task.runAsync();
    }

    @Override
    public void onPinCancel() {
        // Only the id is filled in; that bare User is what ClearUserDataTask receives.
        final User user = new User();
        user.setId(getIntent().getStringExtra("KEY_USER_ID"));
        // Account data is cleared only after the user confirms the dialog.
        AlertDialogs.showConfirm(this, StringIds.removeAccountMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClearUserDataTask clearUserDataTask = new ClearUserDataTask(user);
                clearUserDataTask.runAsync();
            }
        });
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleFailureEvent(ThrowableFailureEvent event) {
        AndroidUtils.vibrate(this);
        showPinError(getString(StringIds.decryptErrorMessage));
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDecryptCredentialsSuccess(DecryptCredentialsTask.LoginResult loginResult) {
        // Removed so the login result is not delivered again to a later registration.
        EventBus.getDefault().removeStickyEvent(loginResult);

        Intent intent = new Intent(this, OrganizationInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // An external start (StartActivity) names the trade object and brings a receipt.
        intent.putExtra("KEY_TRADE_OBJECT", getIntent().getStringExtra("KEY_TRADE_OBJECT"));
        intent.putExtra("KEY_EXTERNAL_RECEIPT", getIntent().getStringExtra("KEY_EXTERNAL_RECEIPT"));
        startActivity(intent);
        overridePendingTransition(AnimIds.slideRightToLeft, AnimIds.fadeOut);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onRemoveAccountSuccess(ClearUserDataTask.Done done) {
        EventBus.getDefault().removeStickyEvent(done);

        // Finishing returns to the screen that launched the PIN entry.
        finish();
    }
}
