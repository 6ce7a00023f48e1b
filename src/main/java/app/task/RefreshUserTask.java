package app.task;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.User;

import app.database2.UserDao;
import app.request.ProfileRequest;

/**
 * Reloads the current user's profile from the server and stores the new name, INN and picture id
 * both in the user table and in the app. Login, password, device token and the encrypted flag are
 * kept as they are on the device.
 */
public class RefreshUserTask extends BaseAsyncTask<User> {

    public RefreshUserTask() {
        super(false);
    }

    @Override
    public User doInBackground() {
        User user = App.getInstance().getCurrentUser();
        User profile = (User) new ProfileRequest().execute();

        user.setFirstName(profile.getFirstName());
        user.setLastName(profile.getLastName());
        user.setPatronymic(profile.getPatronymic());
        user.setInn(profile.getInn());
        user.setPictureId(profile.getPictureId());

        new UserDao().update(user);
        App.getInstance().setCurrentUser(user);
        return user;
    }
}
