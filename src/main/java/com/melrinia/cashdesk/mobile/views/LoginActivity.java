/*
 * Hosts the login form fragment and acts on its callbacks: sign-in starts LoginTask, while
 * registration and password recovery open their own screens. A sticky LoginTask.LoginResult on the
 * EventBus decides between PIN setup, which receives the user as JSON, and the organization info
 * screen.
 */
package com.melrinia.cashdesk.mobile.views;

import app.task.LoginTask;

import android.content.Intent;
import android.os.Bundle;

import app.database2.UserDao;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.util.AndroidUtils;
import app.util.CommonUtils;

import com.melrinia.cashdesk.mobile.views.fragments.LoginFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import json.JsonUtils;

import ui.BaseActivity;

public class LoginActivity extends BaseActivity implements LoginFragment.LoginActions {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_login);
        setupToolbar(null);

        // False unless the launching intent carries the SHOW_NAVIGATION_TAG extra set to true.
        boolean showNavigation = getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("SHOW_NAVIGATION_TAG");

        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on a fresh start.
        if (savedInstanceState == null)
            replaceFragment(LoginFragment.newInstance(showNavigation), ViewIds.fragment_place);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(LoginTask.LoginResult loginResult) {
        EventBus.getDefault().removeStickyEvent(loginResult);
        Intent go;
        if (loginResult.success) {
            go = new Intent(this, PinSetActivity.class);
            go.putExtra("PROFILE_INFO_TAG", JsonUtils.toJson(loginResult.user));
        } else {
            go = new Intent(this, OrganizationInfoActivity.class);
        }

        startActivity(go);
    }

    @Override
    public void signIn(String phoneNumber, String password, boolean remember) {
        // Any stored user with this login, phone digits only, is deleted before the login task
        // starts.
        new UserDao().deleteByLogin(CommonUtils.stripPhoneChars(phoneNumber));
        AndroidUtils.hideKeyboardForView(findViewById(ViewIds.login_content_scroll));
        new LoginTask(phoneNumber, password, remember).runAsync();
    }

    @Override
    public void onRegisterClick() {
        startActivity(new Intent(this, RegistrationActivity.class));
    }

    @Override
    public void onPhoneEntered(String phone) {
        Intent go = new Intent(this, RestorePasswordActivity.class);
        go.putExtra("EXTRA_PHONE", phone);
        startActivity(go);
    }

}
