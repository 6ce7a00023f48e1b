package com.melrinia.cashdesk.mobile.views.tasks;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.KkmInfo;

import app.database2.KkmInfoTable;
import app.kkm.notification.KkmNotifier;
import app.resources.ResourceIds;
import app.task.BaseAsyncTask;
import app.task.KkmConnectTask;
import connection.KkmConnection;

/**
 * Keeps the shared KKM session in line with the default KKM of the current organization and shows
 * its state in the KKM notification. CONNECT opens the default KKM unless it is already the open
 * one, FORCE_CONNECT always reopens it, and DISCONNECT closes the session.
 */
public class DefaultKkmConnectTask extends BaseAsyncTask<Void> {

    public enum Action {
        CONNECT, DISCONNECT, FORCE_CONNECT
    }

    private final Action action;

    public DefaultKkmConnectTask() {
        this(Action.CONNECT);
    }

    public DefaultKkmConnectTask(Action action) {
        // Runs in the background with the notification as its only progress, so no dialog.
        super(false);
        this.action = action;
    }

    @Override
    public Void doInBackground() throws Exception {
        // One task at a time: App accepts a new session only after the previous one is closed.
        synchronized (DefaultKkmConnectTask.class) {
            KkmNotifier notifier = App.getKkmNotifier();

            if (action == Action.DISCONNECT) {
                App.closeConnection();
                notifier.cancelNotification();
                return null;
            }

            notifier.showConnectingNotification();
            KkmInfo kkmInfo = new KkmInfoTable().findDefault(
                    App.getInstance().getCurrentTradeObject().getOrganizationId());
            if (kkmInfo == null) {
                // Nothing to connect to: the session is closed and the notification offers the
                // settings.
                App.closeConnection();
                notifier.showConnectionNotification(App.getInstance().getString(ResourceIds.kktNotFound), false);
                return null;
            }

            if (action == Action.CONNECT && App.isCurrentKkm(kkmInfo.getId())) {
                notifier.showConnectionNotification(kkmInfo.getModel(), true);
                return null;
            }

            App.closeConnection();
            notifier.showProgressNotification(kkmInfo.getModel());
            try {
                KkmConnection connection = new KkmConnectTask(kkmInfo.getId()).doInBackground();
                App.setConnection(connection);
            } catch (Exception e) {
                // The notification keeps the error and offers to try again or to give up.
                notifier.showForceConnectNotification(kkmInfo.getModel(), e.getMessage());
                throw e;
            }
            notifier.showConnectionNotification(kkmInfo.getModel(), true);
            return null;
        }
    }
}
