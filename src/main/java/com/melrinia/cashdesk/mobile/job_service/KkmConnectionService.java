/*
 * Handles intents one at a time on the IntentService worker thread. A CONFIGURE_ACTION intent
 * opens the settings screen in a fresh task and then informs the app's notifier. Any other action
 * is parsed into a DefaultKkmConnectTask action, and that task is started asynchronously.
 */
package com.melrinia.cashdesk.mobile.job_service;

import android.app.IntentService;
import android.content.Intent;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.views.SettingsActivity;
import com.melrinia.cashdesk.mobile.views.tasks.DefaultKkmConnectTask;

import app.kkm.notification.KkmNotifier;

public class KkmConnectionService extends IntentService {

    public KkmConnectionService() {
        super("KkmConnectionService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Without the app instance or KKM notifier nothing can run, so only the notification is
        // cancelled.
        if (App.getInstance() == null || App.getKkmNotifier() == null) {
            KkmNotifier kkmNotifier = new KkmNotifier();
            kkmNotifier.cancelNotification();
            return;
        }

        if (intent.getAction().equals("CONFIGURE_ACTION")) {
            Intent settingsIntent = new Intent(App.getInstance(), SettingsActivity.class);
            // NEW_TASK lets a service context start an activity; CLEAR_TASK empties that task
            // first.
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(settingsIntent);
            App.getKkmNotifier().onConfigure();
        } else {
            // valueOf throws IllegalArgumentException unless the action is the exact name of a
            // constant.
            DefaultKkmConnectTask task = new DefaultKkmConnectTask(DefaultKkmConnectTask.Action.valueOf(intent.getAction()));
            task.runAsync();
        }
    }
}
