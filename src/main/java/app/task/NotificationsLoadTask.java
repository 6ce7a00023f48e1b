/*
 * Loads notifications from the server without progress UI. Each one is marked read when the local
 * table holds a read record for it and the current user. Any failure yields null, which
 * BaseAsyncTask does not post; otherwise the list is posted.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Notification;

import app.database2.ReadNotificationTable;
import app.request.notification.NotificationsRequest;

import java.util.List;

public class NotificationsLoadTask extends BaseAsyncTask {

    public NotificationsLoadTask() {
        super(false);
    }

    @Override
    public List<Notification> doInBackground() {

        ReadNotificationTable readNotificationTable = new ReadNotificationTable();

        try {
            List<Notification> notes = (List<Notification>) new NotificationsRequest(false).execute();

            for (Notification note: notes) {
                note.setRead(readNotificationTable.findNotification(note.getId(), App.getInstance().getCurrentUser().getId()) != null);
            }

            return notes;
        } catch (Exception ex) {
            return null;
        }
    }
}
