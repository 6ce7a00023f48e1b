/*
 * Unlocks a stored user's password with the entered PIN, logs in for an access token and then
 * refreshes local data for that user. All steps run in order on the calling thread: App's current
 * user is set, the password is decrypted, TokenRequest stores the access key in App, then the user
 * is refreshed, the profile picture fetched if needed, organizations synced, the SBP provider
 * table replaced and nomenclature synced per organization. The access key is therefore in App
 * before any of the later requests run.
 */
package app.task;

import android.util.Log;

import app.api.SbpProviderRequest;
import app.crypto.PinCipher;
import app.database2.BaseTable;
import app.database2.OrganizationMemberLinkDao;
import app.database2.SbpProviderTable;
import app.picture.PictureDownload;
import app.request.TokenRequest;
import app.util.BitmapCache;
import com.melrinia.cashdesk.client.bean.SbpProvider;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.TradeObject;
import com.melrinia.cashdesk.mobile.models.User;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DecryptCredentialsTask extends BaseAsyncTask<DecryptCredentialsTask.LoginResult> {

    private char[] pin;
    private User user;

    public DecryptCredentialsTask(char[] pin, User user) {
        super(true);
        this.pin = pin;
        this.user = user;
    }

    @Override
    public LoginResult doInBackground() {
        // The current user is set in App before decryption, so it stays set even when the PIN
        // turns out to be wrong.
        App.getInstance().setCurrentUser(user);

        String password;
        // Any failure in PinCipher.decrypt, whatever its kind, is reported only as the wrong-PIN
        // RuntimeException.
        try {
            password = PinCipher.decrypt(pin, user.getPassword());
        } catch (Throwable e) {
            throw new RuntimeException("Неверный пин-код");
        }

        try {
            String login = user.getLogin();

            TokenRequest.TokenResult result = (TokenRequest.TokenResult) new TokenRequest(login, password).execute();
            App.getInstance().setCurrentKey(result.accessToken);
        } catch (Exception e) {
            Log.e("DecryptCredentialsTask", "Не удалось обновить список организаций", e);
            // A login failure is logged and returns an empty LoginResult instead of throwing, so
            // none of the sync steps below run.
            return new LoginResult(null, null);
        }

        try {
            new RefreshUserTask().doInBackground();

            // The user is read back from App after RefreshUserTask rather than taken from the
            // field, so the picture check uses whatever App now holds.
            User currentUser = App.getInstance().getCurrentUser();
            String pictureId = currentUser.getPictureId();
            // A picture is downloaded only when the user has a picture id that BitmapCache does
            // not already hold.
            if (pictureId != null && !BitmapCache.getInstance().isCached(pictureId)) {
                new PictureDownload(pictureId).execute();
            }

            new SyncOrganizationsTask(false, user.getId()).doInBackground();

            OrganizationMemberLinkDao organizationMemberLinkDao = new OrganizationMemberLinkDao();
            // The organization ids are read after SyncOrganizationsTask, so they reflect the link
            // rows that sync just wrote.
            Set<String> organizationIds = organizationMemberLinkDao.getSortedOrganizationIds(user.getId());

            BaseTable table = new SbpProviderTable();
            // deleteAll runs only after the provider request returns, so a failed request keeps
            // the old rows; a failure here is only logged and login continues.
            try {
                List<SbpProvider> providers = (List<SbpProvider>) new SbpProviderRequest().execute();
                table.deleteAll();
                if (providers != null && !providers.isEmpty()) {
                    Iterator<SbpProvider> iterator = providers.iterator();
                    while (iterator.hasNext()) {
                        SbpProvider provider = iterator.next();
                        table.insert(provider);
                    }
                }
            } catch (Exception e) {
                Log.e("DecryptCredentialsTask", "Не удалось обновить список банков" + e.getMessage());
            }

            for (String id : organizationIds) {
                new NomenclatureSyncTask(id).doInBackground();
            }
        } catch (Throwable e) {
            throw new RuntimeException(e.getMessage());
        }
        return new LoginResult(null, null);
    }

    /**
     * Both fields are always null when built here and there are no getters; the result only marks
     * completion.
     */
    public static class LoginResult {
        private Organization organization;
        private TradeObject tradeObject;

        public LoginResult(Organization organization, TradeObject tradeObject) {
            this.organization = organization;
            this.tradeObject = tradeObject;
        }
    }

}
