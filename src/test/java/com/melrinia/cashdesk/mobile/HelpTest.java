/*
 * Reaches the help screen through the sale screen's drawer. Each link button must hand an
 * ACTION_VIEW Intent out of the app, and the email button shows the address in a dialog. The logs
 * button stays hidden until the server logger has written something. After that, the logs are
 * followed from the Intent handed to a mail app down to the zip file it attaches.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import app.logging.ServerLogger;

import com.google.android.material.navigation.NavigationView;
import com.melrinia.cashdesk.mobile.views.HelpActivity;
import com.melrinia.cashdesk.mobile.views.TaxiActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import resources.R;

/**
 * The help screen opens its links in a browser, shows the support address when no mail app is
 * there, and once a journal exists offers to send the logs: zipped and handed to a mail app
 * addressed to support.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Rule
    public final ScreenDriver screens = new ScreenDriver();

    private void openHelp() throws InterruptedException {
        NavigationView drawer = (NavigationView) screens.current().findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.navHelp, 0);
        screens.screen(HelpActivity.class);
    }

    /**
     * Removes the Intent it reads from screens.outside, so each call sees only the Intent its own
     * click produced.
     */
    private Uri openedLink(int button) throws InterruptedException {
        screens.click(button);
        screens.until("the browser", () -> !screens.outside.isEmpty());
        Intent view = screens.outside.remove(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData();
    }

    @Test
    public void linksOpenAndLogsAreSent() throws Exception {
        screens.openSale();
        openHelp();
        assertEquals("https://kassa.service.example", openedLink(R.id.websiteButton).toString());
        assertEquals("https://kassa.service.example/docs", openedLink(R.id.docsButton).toString());
        assertEquals("https://kassa.service.example/forum", openedLink(R.id.forumButton).toString());
        assertEquals("https://kassa.service.example/support", openedLink(R.id.supportButton).toString());
        screens.click(R.id.emailButton);
        screens.text("Email: support@kassa.service.example");
        screens.confirmDialog();
        // Nothing has been logged yet in this test, so the logs button must not be shown.
        assertFalse(screens.current().findViewById(R.id.logsButton).isShown());

        screens.current().onBackPressed();
        screens.screen(TaxiActivity.class);
        // Logging one line creates the journal. Help is then opened again, so a new screen decides
        // afresh whether to show the logs button.
        ServerLogger.instance.log("Смена открыта");
        openHelp();
        screens.click(R.id.logsButton);

        screens.until("the mail app", () -> !screens.outside.isEmpty());
        screens.text("Журналы подготовлены к отправке");
        // The Intent sent out is a chooser: the mail Intent sits in its EXTRA_INTENT, and the
        // scheme-specific part of that Intent's mailto data is the address.
        Intent mail = screens.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@kassa.service.example", mail.getData().getSchemeSpecificPart());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment URI's path is opened as a local file. The zip's first entry must be the
        // server log, and it must hold the line logged above.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(attachment.getPath())))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("/server.log", entry.getName());
            assertTrue(new String(zip.readAllBytes(), "UTF-8").contains("Смена открыта"));
        }
    }
}
