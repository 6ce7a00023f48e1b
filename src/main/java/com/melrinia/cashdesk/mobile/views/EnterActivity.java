/*
 * Start screen that lists saved users through UserListFragment and signs one of them in, after
 * resetting the app state on each creation. A user whose data is encrypted is sent to the PIN
 * screen with their id and name. For any other user the credentials are decrypted in a background
 * task using the default pin. That task's sticky LoginResult event opens the organization info
 * screen as a new task.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.Intent;
import android.os.Bundle;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.task.DecryptCredentialsTask;
import app.util.SnackbarUtils;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.views.fragments.UserListFragment;
import ui.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EnterActivity extends BaseActivity
        implements UserListFragment.UserListCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().reset();
        setContentView(LayoutIds.activityFragmentContainer);

        if (savedInstanceState == null) {
            // The list fragment is added only on first creation, so after recreation the restored
            // one is kept.
            replaceFragment(UserListFragment.newInstance(), ViewIds.contentContainer);
        }

        // When started with the ACCESS_ERROR extra, the screen shows an indefinite snackbar asking
        // the user to sign in again.
        if (getIntent().hasExtra("ACCESS_ERROR")) {
            SnackbarUtils.showIndefiniteSnackbar(this, "Ошибка доступа. Необходим повторный вход в приложение");
        }
    }

    @Override
    public void onAddClicked() {
        final Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("SHOW_NAVIGATION_TAG", true);
        startActivity(intent);
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN,
            sticky = true
    )
    public void onDecryptCredentialsSuccess(DecryptCredentialsTask.LoginResult loginResult) {
        // The sticky event is removed first so it is not delivered again when a subscriber
        // registers later.
        EventBus.getDefault().removeStickyEvent(loginResult);
        final Intent intent = new Intent(this, OrganizationInfoActivity.class);
        // NEW_TASK together with CLEAR_TASK drops this screen and the rest of the task, so going
        // back from the organization screen does not return to the user list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    @Override
    public void onUserSelected(User user) {
        if (user.isEncrypted()) {
            Intent pinEnterIntent = new Intent(this, PinEnterActivity.class);
            pinEnterIntent.putExtra("KEY_USER_ID", user.getId());
            // The name is passed as first name, a space, then last name.
            pinEnterIntent.putExtra("KEY_USER_NAME", String.format("%s %s", user.getFirstName(),user.getLastName()));
            startActivity(pinEnterIntent);
        } else {
            new DecryptCredentialsTask(App.defaultPin.toCharArray(), user).runAsync();
        }
    }

}
