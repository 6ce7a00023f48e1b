/*
 * Checks that an exception nobody catches, thrown on a worker thread while the sale screen is
 * open, is written to the server logger's journal with the screen name, the thread name and the
 * exception line. It also checks that the help screen then shows its logs button. The JVM's
 * default handler is saved when the test object is built and put back after the test.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertTrue;

import app.logging.ServerLogger;

import com.google.android.material.navigation.NavigationView;
import com.melrinia.cashdesk.mobile.views.HelpActivity;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import resources.R;

/**
 * A crash while a screen is up is written to the journal (screen, thread and stack trace), which
 * the help screen then offers to send.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashJournalTest {

    @Rule
    public final ScreenDriver screens = new ScreenDriver();
    /**
     * Captured when JUnit builds the test instance, before openSale runs, so tearDown restores the
     * handler that was in place before any app screen started.
     */
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    @Test
    public void crashIsLoggedToJournal() throws Exception {
        screens.openSale();

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("Принтер не отвечает");
        }, "printer");
        worker.start();
        // join returns only after the thread has ended, and the JVM runs the uncaught-exception
        // handler on that thread before it ends, so the journal is written by the time it is read.
        worker.join();

        String journal = new String(Files.readAllBytes(ServerLogger.instance.getJournal().toPath()), "UTF-8");
        assertTrue(journal, journal.contains("Uncaught exception in TaxiActivity on thread printer"));
        assertTrue(journal, journal.contains("java.lang.IllegalStateException: Принтер не отвечает"));

        NavigationView drawer = (NavigationView) screens.current().findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.navHelp, 0);
        screens.screen(HelpActivity.class);
        screens.view(R.id.logsButton);
    }
}
