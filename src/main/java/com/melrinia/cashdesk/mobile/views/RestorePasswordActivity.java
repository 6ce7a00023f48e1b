/*
 * Walks through a password reset in three fragment steps: phone input, SMS code confirmation, then
 * new account data. Each fragment callback starts an async task, and the task's result arrives as
 * a sticky EventBus event on the main thread; each handler removes the event first so it is not
 * replayed, then shows the next step. The order is onPhoneSubmitted, SendSmsTask, SmsSent, then
 * confirmCode, ConfirmCodeTask, CodeConfirmed, then submitRegistration, ResetPasswordTask,
 * PasswordResetResult, which finishes the activity.
 */
package com.melrinia.cashdesk.mobile.views;

import android.os.Bundle;

import registration.ConfirmCodeTask;
import registration.ResetPasswordTask;
import registration.SendSmsTask;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util.SnackbarUtils;

import com.melrinia.cashdesk.mobile.models.RegistrationBean;
import com.melrinia.cashdesk.mobile.views.fragments.ConfirmCodeFragment;
import com.melrinia.cashdesk.mobile.views.fragments.PhoneInputFragment;
import com.melrinia.cashdesk.mobile.views.fragments.RegistrationFinishFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.BaseActivity;

public class RestorePasswordActivity extends BaseActivity implements PhoneInputFragment.PhoneSubmitListener, ConfirmCodeFragment.ConfirmCodeListener, RegistrationFinishFragment.RegistrationDataListener {
    @Override
    public void submitRegistration(RegistrationBean registrationBean) {
        new ResetPasswordTask(registrationBean).runAsync();
    }

    @Override
    public void confirmCode(String phoneNumber, String sessionId, String code) {
        // The bean carries the phone and the session id delivered by SmsSent, together with the
        // entered code; its fourth value is null at this step.
        new ConfirmCodeTask(new RegistrationBean(phoneNumber, sessionId, code, null)).runAsync();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_container);
        setupToolbar(null);

        // предзаполнение поля номера телефона
        String phoneExtra = null;

        // EXTRA_PHONE prefills the phone field and stays null when the extra is absent.
        if (getIntent() != null) {
            phoneExtra = getIntent().getStringExtra("EXTRA_PHONE");
        }

        // The first fragment is added only on fresh creation; after recreation the system restores
        // the existing fragments.
        if (savedInstanceState == null) {
            replaceFragment(PhoneInputFragment.newInstance(phoneExtra), ViewIds.toolbarContainer);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onSendSmsResponse(SendSmsTask.SmsSent event) {
        EventBus.getDefault().removeStickyEvent(event);

        showFragment(ConfirmCodeFragment.newInstance(event.phoneNumber, event.sessionId), ViewIds.toolbarContainer);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void showLogin(ResetPasswordTask.PasswordResetResult result) {
        EventBus.getDefault().removeStickyEvent(result);

        SnackbarUtils.showShortSnackbar(this, getString(StringIds.successfullyRestoredPassword));

        // Ends the flow after the success message and returns to whatever started this screen.
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void showPasswordInput(ConfirmCodeTask.CodeConfirmed intent) {
        EventBus.getDefault().removeStickyEvent(intent);

        // The code-entry fragment is removed and the back stack popped before the finish step is
        // shown, so that step sits in place of code entry.
        removeFragment(getSupportFragmentManager().findFragmentByTag(ConfirmCodeFragment.class.getName()));

        getSupportFragmentManager().popBackStack();

        showFragment(RegistrationFinishFragment.newInstance(intent), ViewIds.toolbarContainer);
    }

    @Override
    public void onPhoneSubmitted(String phoneNumber) {
        new SendSmsTask(phoneNumber).runAsync();
    }
}
