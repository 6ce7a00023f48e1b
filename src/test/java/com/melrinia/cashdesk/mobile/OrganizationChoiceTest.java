/*
 * Each test starts the seeded backend and resets the app afterwards. Robolectric records the
 * activities the app starts instead of launching them, so the tests take each Intent with
 * UiWait.nextStarted, check its target and start it themselves. The first test follows an
 * organization whose cashbox group choice opens a session and leads to the ticket screen. The
 * second follows one whose route sheet photo must be taken and sent before any session opens; it
 * ends on TaxiActivity.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import app.resources.ViewIds;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.views.OrganizationInfoActivity;
import com.melrinia.cashdesk.mobile.views.SelectPictureActivity;
import com.melrinia.cashdesk.mobile.views.TaxiActivity;
import com.melrinia.cashdesk.mobile.views.TicketActivity;

import java.io.OutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * After sign-in the user picks an organization, a trade object and a cashbox group, and a
 * session (shift) is opened on the server; an organization that asks for a route sheet gets its
 * photo first. The flow ends by opening the sales screen: these tests stop at that Intent.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizationChoiceTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend("/backend-seed.json");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    private Activity signedIn() throws Exception {
        // The phone number is typed with spaces and dashes as a user would enter it, and it must
        // still sign in the cashier whose id the session carries below.
        Screens.signIn("+7 999 000-00-01", "secret", false);
        Intent next = UiWait.nextStarted();
        assertEquals(OrganizationInfoActivity.class.getName(), next.getComponent().getClassName());
        return Screens.start(next);
    }

    @Test
    public void choosingOrganizationTradeObjectAndCashboxOpensSession() throws Exception {
        Activity screen = signedIn();

        UiWait.tapListRow(screen, "ООО «Городской транспорт»");
        UiWait.tapListRow(screen, "Автобус А 123 ВС 77");
        // The third row is the cashbox group; its id "500" is what both the server's session and
        // the app's current group must hold.
        UiWait.tapListRow(screen, "Маршрут № 5");

        Intent sales = UiWait.nextStarted();
        assertEquals(TicketActivity.class.getName(), sales.getComponent().getClassName());
        List<JsonObject> sessions = backend.getSessions();
        assertEquals(1, sessions.size());
        JsonObject session = sessions.get(0);
        assertEquals("1001", session.get("userId").getAsString());
        assertEquals("1", session.get("organizationId").getAsString());
        assertEquals("11", session.get("tradeObjectId").getAsString());
        assertEquals("500", session.get("nomenclatureId").getAsString());
        assertEquals("500", App.getInstance().getCurrentGroup());
        // The app's session expiry must equal, to the millisecond value, the end time the server
        // recorded for the session.
        assertEquals(session.get("endTime").getAsLong(), App.getInstance().getSessionExpireTime().longValue());
    }

    @Test
    public void routeSheetPhotoIsSentWithTheSession() throws Exception {
        Activity screen = signedIn();
        UiWait.tapListRow(screen, "ООО «Пригородные перевозки»");
        UiWait.tapListRow(screen, "Автобус В 456 ОР 50");

        Intent selectPicture = UiWait.nextStarted();
        assertEquals(SelectPictureActivity.class.getName(), selectPicture.getComponent().getClassName());
        // Choosing this organization's trade object must not open a session before the photo is
        // sent.
        assertTrue(backend.getSessions().isEmpty());
        Activity picture = Screens.start(selectPicture);
        picture.findViewById(ViewIds.actionPanel2).performClick();

        // The camera app writes its photo into the file the app shared with it.
        Intent camera = UiWait.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers the camera's RESULT_OK to the picture screen, as Android would when the camera
        // app returns.
        shadowOf(picture).receiveResult(camera, Activity.RESULT_OK, new Intent());
        UiWait.until("the photo preview", () -> picture.findViewById(ViewIds.sendButton).isShown());
        picture.findViewById(ViewIds.sendButton).performClick();

        assertTrue(picture.isFinishing());
        // The picture screen's result code and data are passed back to the organization screen,
        // together with the Intent that started the picture screen. With that result, the
        // organization screen goes on to open the session.
        shadowOf(screen).receiveResult(selectPicture, shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());
        Intent sales = UiWait.nextStarted();
        assertEquals(TaxiActivity.class.getName(), sales.getComponent().getClassName());
        List<JsonObject> sessions = backend.getSessions();
        assertEquals(1, sessions.size());
        // The session must be for trade object "21", the one chosen in this test, and must carry a
        // pictureId.
        assertEquals("21", sessions.get(0).get("tradeObjectId").getAsString());
        assertNotNull(sessions.get(0).get("pictureId"));
    }
}
