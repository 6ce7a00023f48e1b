/*
 * Posts, replaces and cancels one ongoing notification that shows the state of a KKM connection.
 * Each show method builds its notification through buildNotification and posts it under id 0, so
 * every call replaces whatever state was shown before. Action buttons carry PendingIntents that
 * start KkmConnectionService with an action name. The constructor must run first, because on
 * Android O and later it creates the "kkm_channel_id" channel that every notification is posted
 * to. The report, stop and onConfigure methods turn connection events into a show or a cancel
 * call.
 */
package app.kkm.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melrinia.cashdesk.mobile.StartActivity;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.job_service.KkmConnectionService;
import com.melrinia.cashdesk.mobile.views.tasks.DefaultKkmConnectTask;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

public class KkmNotifier {

    /**
     * Set once in the constructor and used by every notify and cancel call.
     */
    private NotificationManager notificationManager;

    public KkmNotifier() {
        notificationManager = (NotificationManager) App.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and later a notification posted to a channel that does not exist is not shown,
        // so the channel is created here before any notify.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "kkm_channel_id",
                    "\u043a\u0430cc\u0430",
                    NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Builds an ongoing notification that the user cannot swipe away. Tapping it opens
     * StartActivity as a launcher entry. It alerts only on its first posting, not on each later
     * update. Actions are added in argument order, so the first one is the leftmost button;
     * calling with no actions gives an empty array.
     */
    private Notification buildNotification(String title, String content, int icon,
                                           boolean withProgress, NotificationCompat.Action... actions) {
        Intent intent = new Intent(App.getInstance(), StartActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 and the same intent on every call give one shared PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes. FLAG_IMMUTABLE is required for apps targeting Android 12
        // and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                App.getInstance(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance())
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(content)
                .setLocalOnly(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                .setChannelId("kkm_channel_id")
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        if (withProgress) {
            // A maximum and current value of 0 with indeterminate set to true shows an animated
            // bar with no percentage.
            builder.setProgress(0, 0, true);
        }

        if (actions != null) {
            for (NotificationCompat.Action a : actions) {
                builder.addAction(a);
            }
        }

        return builder.build();
    }

    private NotificationCompat.Action createAction(String title, int icon, PendingIntent intent) {
        return new NotificationCompat.Action.Builder(icon, title, intent).build();
    }

    /**
     * All service PendingIntents use request code 0, but their intents differ in action, so
     * CONNECT, DISCONNECT and the other actions each get a separate PendingIntent.
     */
    private PendingIntent createServicePendingIntent(String action) {
        Intent serviceIntent = new Intent(App.getInstance(), KkmConnectionService.class);
        serviceIntent.setAction(action);
        return PendingIntent.getService(App.getInstance(), 0, serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Uses the display name as the title and the disconnected text as the body, with a single
     * disconnect button.
     */
    public void showDisconnectedNotification(String name) {
        NotificationCompat.Action actionDisconnect = createAction(
                App.getInstance().getString(ResourceIds.disconnectLabel),
                DrawableIds.disconnectIcon,
                createServicePendingIntent(DefaultKkmConnectTask.Action.DISCONNECT.name()));

        notificationManager.notify(0, buildNotification(name,
                App.getInstance().getString(ResourceIds.disconnectedText),
                DrawableIds.connectIcon,false, actionDisconnect));
    }

    /**
     * Returns without posting anything while the App instance or its KKM notifier is unavailable.
     */
    public void showConnectionNotification(String name, boolean isConnected) {
        if(App.getInstance() == null || App.getKkmNotifier() == null) return;

        NotificationCompat.Action actionConnect;
        // The title is always the fixed KKM title and the name is shown as the body text. True
        // gives a connect button sending CONNECT; false gives a configure button sending the
        // literal "CONFIGURE_ACTION" instead of an enum name.
        if (isConnected) {
            actionConnect = createAction(
                    App.getInstance().getString(ResourceIds.connectLabel),
                    DrawableIds.connectIcon,
                    createServicePendingIntent(DefaultKkmConnectTask.Action.CONNECT.name()));
        } else {
            actionConnect = createAction(
                    App.getInstance().getString(ResourceIds.configureLabel),
                    DrawableIds.configureIcon,
                    createServicePendingIntent("CONFIGURE_ACTION"));
        }

        notificationManager.notify(0, buildNotification(
                App.getInstance().getString(ResourceIds.kkmTitle),
                name, DrawableIds.disconnectIcon, false, actionConnect));
    }

    /**
     * The force-connect button comes first and the disconnect button second, following the varargs
     * order.
     */
    public void showForceConnectNotification(String name, String content) {
        NotificationCompat.Action actionForceConnect = createAction(
                App.getInstance().getString(ResourceIds.forceConnectLabel),
                DrawableIds.connectIcon,
                createServicePendingIntent(DefaultKkmConnectTask.Action.FORCE_CONNECT.name()));

        NotificationCompat.Action actionDisconnect = createAction(
                App.getInstance().getString(ResourceIds.disconnectLabel),
                DrawableIds.disconnectIcon,
                createServicePendingIntent(DefaultKkmConnectTask.Action.DISCONNECT.name()));

        notificationManager.notify(0, buildNotification(name, content,
                DrawableIds.forceConnectStateIcon, false, actionForceConnect, actionDisconnect));
    }

    /**
     * Has no action buttons, so only tapping the notification or a later show or cancel call
     * changes it.
     */
    public void showProgressNotification(String name) {
        notificationManager.notify(0, buildNotification(name,
                App.getInstance().getString(ResourceIds.progressText),
                DrawableIds.disconnectIcon, true));
    }

    public void showConnectingNotification() {
        // Has an empty title because no device name is known yet.
        notificationManager.notify(0, buildNotification("",
                App.getInstance().getString(ResourceIds.connectingText),
                DrawableIds.disconnectIcon, true));
    }

    public void cancelNotification() {
        // Id 0 is shared by every state, so this removes whichever state is currently shown.
        notificationManager.cancel(0);
    }

    /**
     * Called when the user opens the settings from the notification's configure action. The
     * settings screen connects or disconnects on its return, so the notification is removed.
     */
    public void onConfigure() {
        cancelNotification();
    }

    /**
     * Called before the kept connection is given up. Removes the notification; nothing is posted
     * again until the next connect.
     */
    public void stop() {
        cancelNotification();
    }

    /**
     * A task has used the kept connection to the KKM with this display name, so it is shown as
     * connected.
     */
    public void reportKktUsed(String name) {
        showConnectionNotification(name, true);
    }

    /**
     * An operation on the kept connection failed. The message is shown with the force-connect and
     * disconnect actions.
     */
    public void reportKktError(String name, String message) {
        showForceConnectNotification(name, message);
    }
}
