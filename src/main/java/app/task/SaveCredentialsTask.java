/*
 * Encrypts a user's password with a PIN, logs in, stores the user and refreshes local data for
 * that user. Without a PIN, App.defaultPin is used and the user is flagged as not encrypted. The
 * plain password read before encryption is what TokenRequest gets. The steps then run in order:
 * device token, insert or update of the user row by login, organization sync, SBP provider table
 * replacement and nomenclature sync per organization.
 */
package app.task;

import android.util.Log;

import app.api.SbpProviderRequest;
import app.crypto.PinCipher;
import app.database2.BaseTable;
import app.database2.OrganizationMemberLinkDao;
import app.database2.SbpProviderTable;
import app.database2.UserDao;
import app.device.DeviceTokenRequest;
import app.request.TokenRequest;
import com.melrinia.cashdesk.client.bean.SbpProvider;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.User;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SaveCredentialsTask extends BaseAsyncTask<SaveCredentialsTask.Done> {

    private char[] pin;
    private User user;

    public SaveCredentialsTask(User user, char[] pin) {
        this.user = user;
        this.pin = pin;
    }

    @Override
    public Done doInBackground() {
        boolean encrypt;
        // A null pin means the default PIN is used, and the encrypted flag is set to false so
        // later code can tell the two cases apart.
        if (pin == null) {
            pin = App.defaultPin.toCharArray();
            encrypt = false;
        } else {
            encrypt = true;
        }
        user.setEncrypted(encrypt);
        // The plain password must be read before the next line replaces it with cipher text, since
        // the login below needs the plain form.
        String password = user.getPassword();
        user.setPassword(PinCipher.encrypt(pin, password));
        // The current user is set in App before any request, with the encrypted password already
        // in place.
        App.getInstance().setCurrentUser(user);

        try {
            String login = user.getLogin();
            TokenRequest.TokenResult result = (TokenRequest.TokenResult) new TokenRequest(login, password).execute();
            // сохраняем в приложение ключ
            App.getInstance().setCurrentKey(result.accessToken);
            // The device token is requested only after the access key is stored in App.
            DeviceTokenRequest request = new DeviceTokenRequest();
            String token = ((DeviceTokenRequest.TokenResult) request.execute()).token;
            user.setDeviceToken(token);

            UserDao dao = new UserDao();
            // A row with the same login is updated, otherwise the user is inserted, so logging in
            // again with the same login does not duplicate the user.
            if (dao.findUniqueByColumn("login", user.getLogin()) != null) {
                dao.update(user);
            } else {
                dao.insert(user);
            }

            new SyncOrganizationsTask(false, user.getId()).doInBackground();

            OrganizationMemberLinkDao organizationMemberLinkDao = new OrganizationMemberLinkDao();
            Set<String> organizationIds = organizationMemberLinkDao.getSortedOrganizationIds(user.getId()); //получаем все id

            BaseTable table = new SbpProviderTable();
            // deleteAll runs only after the provider request succeeds, so a failed request keeps
            // the old rows; the failure is only logged.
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
                Log.e("SaveCredentialsTask", "Не удалось обновить список банков" + e.getMessage());
            }

            for (String id : organizationIds) {
                new NomenclatureSyncTask(id).doInBackground();
            }
        } catch (Exception e) {
            Log.e("SaveCredentialsTask", "Ошибка при обновлении", e);
            throw e;
        }
        return Done.INSTANCE;
    }

    /**
     * Done carries no data; the shared INSTANCE only marks that every step finished.
     */
    public static class Done {

        static final Done INSTANCE = new SaveCredentialsTask.Done();

        private Done() {}
    }
}
