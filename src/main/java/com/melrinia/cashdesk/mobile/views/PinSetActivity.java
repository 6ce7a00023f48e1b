/*
 * Asks for a new PIN in CREATE_CODE mode and saves the credentials of the user profile passed as
 * JSON under "PROFILE_INFO_TAG". SaveCredentialsTask runs asynchronously. Its sticky Done event
 * opens OrganizationInfoActivity in a new, cleared task.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.Intent;

import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.views.fragments.PinFragment;

import json.JsonUtils;

import resources.AnimIds;

import app.task.SaveCredentialsTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.BasePinActivity;

public class PinSetActivity extends BasePinActivity {

    @Override
    protected PinFragment.Mode getPinMode() {
        return PinFragment.Mode.CREATE_CODE;
    }

    @Override
    public void onPinEntered(String pin) {
        // RegistrationActivity writes the profile JSON when it starts this activity.
        User user = JsonUtils.fromJson(getIntent().getStringExtra("PROFILE_INFO_TAG"), User.class);
        SaveCredentialsTask task = new SaveCredentialsTask(user, pin.toCharArray());
        task.runAsync();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onSetPinSuccess(SaveCredentialsTask.Done done) {
        EventBus.getDefault().removeStickyEvent(done);

        Intent intent = new Intent(this, OrganizationInfoActivity.class);
        // Clearing the task removes the registration and PIN screens from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(AnimIds.slideRightToLeft, AnimIds.fadeOut);
    }
}
