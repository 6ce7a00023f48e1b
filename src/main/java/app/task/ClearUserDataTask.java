/*
 * Deletes a user's organization links, trade-object links and then the user row itself, each
 * selected by the user's id, and returns a marker once all three deletes finish.
 */
package app.task;

import com.melrinia.cashdesk.mobile.models.User;

import app.database2.OrganizationMemberLinkDao;
import app.database2.TradeObjectMemberLinkDao;
import app.database2.UserDao;

public class ClearUserDataTask extends BaseAsyncTask<ClearUserDataTask.Done> {

    private User user;

    public ClearUserDataTask(User user) {
        this.user = user;
    }

    @Override
    public Done doInBackground() {
        // The link rows go first and the user row last; each DAO is created fresh for its single
        // call.
        new OrganizationMemberLinkDao().deleteByUserId(user.getId());
        new TradeObjectMemberLinkDao().deleteByUser(user.getId());
        new UserDao().deleteById(user.getId());
        return Done.INSTANCE;
    }

    /**
     * Done carries no data; the shared INSTANCE only tells the caller that the deletes ran without
     * throwing.
     */
    public static class Done {
        private Done() {
        }

        static final Done INSTANCE = new Done();
    }
}
