/*
 * Runs two-step registration. The form fragment calls submitRegistration, which starts
 * RegistrationSubmitTask. The sticky SmsCodeRequested event then shows the confirmation fragment.
 * onConfirm starts ConfirmRegistrationTask. Its sticky ConfirmResult hides the keyboard and opens
 * PinSetActivity with the user info as JSON under "PROFILE_INFO_TAG".
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.Intent;
import android.os.Bundle;

import com.melrinia.cashdesk.mobile.models.RegistrationInfo;
import com.melrinia.cashdesk.mobile.views.fragments.RegistrationConfirmFragment;
import com.melrinia.cashdesk.mobile.views.fragments.RegistrationFragment;

import json.JsonUtils;

import registration.ConfirmRegistrationTask;
import registration.RegistrationSubmitTask;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.util.AndroidUtils;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.BaseActivity;

public class RegistrationActivity extends BaseActivity implements
        RegistrationFragment.RegistrationListener, RegistrationConfirmFragment.ConfirmListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activityRegistration);

    setupToolbar(null);

    // After recreation the framework restores whichever registration fragment was showing.
    if (savedInstanceState == null) {
      replaceFragment(RegistrationFragment.newInstance(), ViewIds.registrationParentContainer);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onSmsCodeRequestedEvent(final RegistrationSubmitTask.SmsCodeRequested event) {
    // Removed so a later registration of this activity does not show the confirmation step again.
    EventBus.getDefault().removeStickyEvent(event);
    showFragment(RegistrationConfirmFragment.newInstance(event.registrationInfo), ViewIds.registrationParentContainer);
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onConfirmRegistrationEvent(final ConfirmRegistrationTask.ConfirmResult event) {
    EventBus.getDefault().removeStickyEvent(event);
    // The keyboard is hidden for the passcode field before the PIN screen opens.
    AndroidUtils.hideKeyboardForView(findViewById(ViewIds.registrationConfirmPasscode));
    Intent intent = new Intent(this, PinSetActivity.class);
    intent.putExtra("PROFILE_INFO_TAG", JsonUtils.toJson(event.registrationInfo.getUserInfo()));
    startActivity(intent);
  }

  @Override
  public void submitRegistration(RegistrationInfo registrationInfo) {
    RegistrationSubmitTask registrationTask = new RegistrationSubmitTask(registrationInfo);
    registrationTask.runAsync();
  }

  @Override
  public void onConfirm(RegistrationInfo registrationInfo) {
    // An exception from creating or starting the task is only logged; the user gets no message
    // from here.
    try {
      ConfirmRegistrationTask task = new ConfirmRegistrationTask(registrationInfo);
      task.runAsync();
    } catch (Exception e) {
      Logger.logThrowable(e);
    }
  }
}
