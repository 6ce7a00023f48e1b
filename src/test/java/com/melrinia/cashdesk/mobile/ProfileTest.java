/*
 * Robolectric test that edits the signed-in user's profile through the screens and then checks
 * each place the edit should reach. The ScreenDriver rule starts and tracks the screens. Its
 * `outside` list is where the gallery request is picked up and answered with a JPEG written into
 * the cache directory. Names and INN are checked in the stored user and in a reopened profile.
 * They are also checked on a closed receipt's cashier fields and in the drawer header of another
 * screen. The photo is checked by polling the server's profile until it has a picture id. A cash
 * register and a nomenclature item are created only after the profile edit, just before the sale.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.database2.NomenclatureTable;
import app.database2.ReceiptDao;
import app.database2.UserDao;
import app.request.ProfileRequest;

import com.google.android.material.navigation.NavigationView;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.views.CurrentUserProfileActivity;
import com.melrinia.cashdesk.mobile.views.HelpActivity;
import com.melrinia.cashdesk.mobile.views.TaxiActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import resources.R;

/**
 * The profile opened from the drawer header shows the signed-in user; the edited names, INN and a
 * photo picked from the gallery are saved: the names and INN into the stored account and the
 * organization member link, shown by the reopened profile, the drawer and the next receipt's
 * cashier, the photo uploaded to the server as the user's picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Drives and tracks the app's screens; its `outside` list is read here to answer the gallery
     * request.
     */
    @Rule
    public final ScreenDriver screens = new ScreenDriver();

    /**
     * Drawer of the given screen; its header view opens the profile and shows the user's name.
     */
    private static NavigationView drawer(Activity screen) {
        return (NavigationView) screen.findViewById(R.id.navigationView);
    }

    /**
     * A photo as the gallery hands it back.
     */
    private static Uri galleryPhoto() throws Exception {
        // A 40×30 JPEG at quality 90 in the cache directory, returned as a file URI, as the
        // gallery result.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(photo);
    }

    @Test
    public void editedProfileIsSaved() throws Exception {
        // A click on the drawer header is what opens the profile.
        drawer(screens.openSale()).getHeaderView(0).performClick();
        CurrentUserProfileActivity profile = screens.screen(CurrentUserProfileActivity.class);
        // The current name and INN must be shown before anything is edited.
        screens.text("Пётр");
        screens.text("771234567890");

        screens.click(R.id.profilePhoto);
        ((Toolbar) screens.view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
        // The gallery is requested asynchronously; the first recorded intent is answered below.
        screens.until("the gallery", () -> !screens.outside.isEmpty());
        // Delivers the photo as a successful gallery result, as if the user picked it.
        shadowOf(profile).receiveResult(screens.outside.get(0), Activity.RESULT_OK,
                new Intent().setData(galleryPhoto()));
        profile.onBackPressed();

        screens.type(R.id.lastNameInput, "Петров");
        screens.type(R.id.innInput, "500100732259");
        screens.click(R.id.saveButton);

        // Reads the stored account straight from the database, so the check does not depend on the
        // form.
        User stored = new UserDao().findById("1001");
        assertEquals("Петров", stored.getLastName());
        assertEquals("500100732259", stored.getInn());
        // Saving the edited profile must keep the account's password.
        assertNotNull(stored.getPassword());
        // The photo upload is asynchronous; the server profile is polled until it has a picture
        // id.
        screens.until("the photo on the server", () -> ((User) new ProfileRequest().execute()).getPictureId() != null);

        profile.onBackPressed();
        // The profile is reopened from the sale screen's drawer, so a new instance has to load the
        // saved values.
        drawer(screens.screen(TaxiActivity.class)).getHeaderView(0).performClick();
        profile = screens.screen(CurrentUserProfileActivity.class);
        screens.text("Петров");
        screens.text("500100732259");
        profile.onBackPressed();

        // The next sale names the cashier as edited.
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        Nomenclature trip = new Nomenclature();
        trip.setId("600");
        trip.setName("Поездка");
        new NomenclatureTable().insert(trip);
        Activity taxi = screens.screen(TaxiActivity.class);
        // Taps the "5" key, then pays in cash.
        taxi.findViewById(R.id.keyboardButton5).performClick();
        taxi.findViewById(R.id.cash_button).performClick();
        // The receipt is written and closed asynchronously; the wait needs it to exist and to be
        // CLOSED.
        screens.until("the receipt", () -> !new ReceiptDao().findAll().isEmpty()
                && new ReceiptDao().findAll().get(0).getStatus() == ReceiptStatus.CLOSED);
        Receipt receipt = new ReceiptDao().findAll().get(0);
        // On the receipt the first name reads "Петр", while the drawer below keeps "Пётр"; both
        // spellings are expected.
        assertEquals("Петров Петр Сергеевич", receipt.getCashierName());
        assertEquals("500100732259", receipt.getCashierInn());

        drawer(taxi).getMenu().performIdentifierAction(R.id.navHelp, 0);
        // The header of another screen's drawer shows the edited name, not just the profile
        // screen.
        TextView header = drawer(screens.screen(HelpActivity.class)).getHeaderView(0).findViewById(R.id.headerUserName);
        assertEquals("Петров Пётр Сергеевич", header.getText().toString());
    }
}
