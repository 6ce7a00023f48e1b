package kkt.setup.ui;

import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;

/**
 * Host of the KKT connection settings screens: takes the profile a screen confirms, or hears that
 * the user gave up.
 */
public interface KktPresenter {

    void onProfileConfirmed(KktProfile profile);

    void onCancel();

    /**
     * The settings screens hand their profile over under this name.
     */
    default void saveProfile(KktProfile profile) {
        onProfileConfirmed(profile);
    }
}
