/*
 * Holds the process-wide state of the cash-desk app: the single App instance, the open
 * cash-register connection, and the current user, trade object, key, group and session expiry.
 * Each of those session values is cached in a field and mirrored in preferences, so its getter can
 * reload it after a restart. initialize opens the main database and starts two repeating timers,
 * one for pending receipts and one for receipt sync; clearSession stops the timers and wipes the
 * fields and stored values, and reset runs both in turn. Static helpers run work on one shared
 * cached thread pool and hand out counters kept in preferences.
 */
package com.melrinia.cashdesk.mobile.application;

import app.database.MainDatabaseHelper;
import app.database.UserDatabaseHelper;
import app.database2.OrganizationMemberLinkDao;
import app.database2.OrganizationTable;
import app.database2.ReceiptDao;
import app.database2.TradeObjectDao;
import app.database2.UserDao;
import app.kkm.notification.KkmNotifier;
import app.logging.ServerLogger;
import app.request.LocationRequest;
import app.task.SyncReceiptsTask;
import app.util.BitmapCache;
import app.util.CommonUtils;
import app.util.LocationUtils;
import app.core.EventBusIndex;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.OrganizationMemberLink;
import com.melrinia.cashdesk.mobile.models.PredefinedRole;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.TradeObject;
import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kkt.KkmDriver;

import print.jobs.PrintReceiptTask;
import print.jobs.ReceiptPrintTask;

import connection.KkmConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.util.AsyncExecutor;

public class App extends MultiDexApplication {

    /**
     * getReceiptLock hands out cashierLock while getCashierLock hands out counterLock, so callers
     * must pick the lock through the same accessor to share it.
     */
    public static final Object cashierLock = new Object();
    public static final Object counterLock = new Object();
    public static final Object userLock = new Object();

    /**
     * Assigned in onCreate; every static accessor dereferences it, so none of them may run before
     * onCreate.
     */
    private static App instance;

    public static String defaultPin = "1111";

    /**
     * False when there is no connection; otherwise compares with the id of the connection's
     * KkmInfo.
     */
    public static boolean isCurrentKkm(String kkmId) {
        return getCurrentKkm() != null && getCurrentKkm().getId().equals(kkmId);
    }

    public static void notifyUriChanged(Uri uri) {
        instance.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Only one connection may be held: a second call without closeConnection in between throws. It
     * is synchronized on the class together with closeConnection.
     */
    public static synchronized void setConnection(KkmConnection connection) {
        if (getInstance().kkmConnection != null) {
            throw new RuntimeException("Предыдущее соединение с кассой не закрыто!");
        }
        getInstance().kkmConnection = connection;
    }

    /**
     * The driver is closed and the field cleared only when a connection exists and returns a
     * driver; otherwise the field is left as it is.
     */
    public static synchronized void closeConnection() {
        if(getKkmSession()!=null) {
            getKkmSession().close();
            getInstance().kkmConnection = null;
        }
    }

    /**
     * The returned Future lets the caller wait for or cancel the work.
     */
    public static Future submitTask(Runnable runnable){
        return getExecutor().submit(runnable);
    }


    /**
     * A new AsyncExecutor is built on each call but always over the same shared pool, so the work
     * shares threads with submitTask.
     */
    public static void executeAsync(AsyncExecutor.RunnableEx runnable){
        AsyncExecutor
                .builder()
                .threadPool(getExecutor())
                .build()
                .execute(runnable);
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Created lazily by getExecutor; a cached pool starts threads as needed and reuses idle ones.
     */
    private static ExecutorService threadPool;
    private KkmConnection kkmConnection;
    private KkmNotifier kkmNotifier;

    public static KkmConnection getConnection() {
        return getInstance().kkmConnection;
    }

    public static KkmInfo getCurrentKkm() {
        return getConnection() != null ? getConnection().getKkmInfo() : null;
    }

    public static KkmNotifier getKkmNotifier() {
        return getInstance().kkmNotifier;
    }

    public static KkmDriver getKkmSession() {
        return getConnection() != null ? getConnection().getDriver() : null;
    }

    private MainDatabaseHelper storage;
    /**
     * Per-organization database, replaced whenever a trade object with a different organization is
     * set.
     */
    private UserDatabaseHelper database;

    private User currentUser;

    private String currentKey;

    private String pendingId;

    private TradeObject currentTradeObject;

    private List taxSystemList;

    private String currentGroup;

    private Long sessionExpireTime;

    private Timer receiptTimer;

    private Timer heartbeatTimer;

    /**
     * Receipt ids; a copy-on-write set lets the timer thread iterate while other threads add or
     * remove ids without ConcurrentModificationException.
     */
    private Set pendingReceipts;

    private Location lastLocation;


    public static synchronized Object getReceiptLock() {
        return cashierLock;
    }

    private static synchronized ExecutorService getExecutor(){
        if(threadPool==null){
            threadPool = Executors.newCachedThreadPool();
        }
        return threadPool;
    }


    /**
     * Returns the stored value and stores value plus one, so with the counter at "5" the call
     * returns 5 and leaves "6". Synchronization keeps two callers from getting the same number; a
     * missing or non-numeric value makes parseLong throw.
     */
    public static synchronized long nextReceiptNumber() {
        long counter = Long.parseLong(PreferenceAccessor.getString(StringPref.RECEIPT_COUNTER));
        PreferenceAccessor.setString(StringPref.RECEIPT_COUNTER, String.valueOf(counter + 1));
        return counter;
    }

    /**
     * Works like nextReceiptNumber; setCurrentTradeObject puts this counter back to 1.
     */
    public static synchronized long nextTicketNumber() {
        long counter = Long.parseLong(PreferenceAccessor.getString(StringPref.TICKET_COUNTER));
        PreferenceAccessor.setString(StringPref.TICKET_COUNTER, String.valueOf(counter + 1));
        return counter;
    }

    public static synchronized Object getUserLock() {
        return userLock;
    }

    public static synchronized Object getCashierLock() {
        return counterLock;
    }



    /**
     * Reloading goes through setCurrentTradeObject, so a restore also resets the ticket counter
     * and reopens the organization database.
     */
    public TradeObject getCurrentTradeObject() {
        if (currentTradeObject == null && PreferenceAccessor.getString(StringPref.CURRENT_TO) != null) {
            setCurrentTradeObject(new TradeObjectDao().findById(PreferenceAccessor.getString(StringPref.CURRENT_TO)));
        }
        return currentTradeObject;
    }

    public User getCurrentUser() {
        if (currentUser == null && PreferenceAccessor.getString(StringPref.CURRENT_USER_ID) != null) {
            setCurrentUser(new UserDao().findById(PreferenceAccessor.getString(StringPref.CURRENT_USER_ID)));
        }
        return currentUser;
    }

    /**
     * The stored setting "1" to "4" picks the format, and any other value gives an empty string.
     * For "2" with no position and an empty role, the result is the predefined cashier role name,
     * a space and the short name. trim drops the edge space when a part is empty, and every "ё"
     * becomes "е".
     */
    public String getCashierName() {
        StringBuilder result = new StringBuilder();
        OrganizationMemberLink organizationMemberLink = getOrganizationMemberLink();
        switch (PreferenceAccessor.getString(StringPref.TYPE_OF_CASHIER_NAME_IN_CASHDESK)) {
            case "1":
                result.append(organizationMemberLink.getFio());
                break;
            case "2":
                result.append(getCashierPosition() != null ? getCashierPosition() : getCashierRole()).append(" ").append(organizationMemberLink.getShortFio());
                break;
            case "3":
                result.append(getCashierPosition() != null ? getCashierPosition() : getCashierRole());
                break;
            case "4":
                result.append(organizationMemberLink.getShortFio());
                break;
        }
        return result.toString().trim().replaceAll("ё", "е");
    }

    private String getCashierPosition() {
        OrganizationMemberLink organizationMemberLink = getOrganizationMemberLink();
        if (organizationMemberLink == null)
            return null;
        return organizationMemberLink.getPosition();
    }

    /**
     * Falls back to the predefined cashier role when there is no link or its role is empty.
     */
    private String getCashierRole() {
        OrganizationMemberLink organizationMemberLink = getOrganizationMemberLink();
        return organizationMemberLink != null && CommonUtils.isNotEmpty(organizationMemberLink.getUserRole()) ? organizationMemberLink.getUserRole() : PredefinedRole.CASHIER.getRoleName();
    }

    public String getOrganizationInn() {
        OrganizationMemberLink organizationMemberLink = getOrganizationMemberLink();
        return organizationMemberLink.getInn();
    }

    /**
     * The existing storage is kept, but the pending set is replaced by an empty one, so ids added
     * earlier are dropped. New timers are started and the notifier is recreated with its
     * notification cancelled.
     */
    public void initialize() {
        Locale locale = new Locale("ru", "RU");
        Locale.setDefault(locale);
        if (storage == null) {
            storage = new MainDatabaseHelper(getApplicationContext());
        }
        pendingReceipts = new CopyOnWriteArraySet();
        startReceiptSync();
        startHeartbeat();
        kkmNotifier = new KkmNotifier();
        kkmNotifier.cancelNotification();
    }

    // Every second: closed receipts are handled, the rest go offline when there is no network
    private void startReceiptSync() {
        // Timer runs its task on its own background thread: first at once, then every 1000 ms at
        // fixed rate.
        receiptTimer = new Timer();
        receiptTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (!pendingReceipts.isEmpty()) {
                        // The iterator walks a snapshot, so ids added or removed during the loop
                        // do not affect this pass.
                        Iterator iterator = pendingReceipts.iterator();

                        while (iterator.hasNext()) {
                            String receiptId = (String) iterator.next();
                            Receipt receipt = new ReceiptDao().findById(receiptId);
                            // Closed receipts are printed synchronously on the timer thread and
                            // stay in the set here.
                            if (receipt.getStatus() == ReceiptStatus.CLOSED) {
                                new ReceiptPrintTask(receipt.getId()).doInBackground();
                            } else if (!getInstance().isNetworkAvailable()) {
                                // The id is removed before the task starts, so the next tick does
                                // not submit it again.
                                getInstance().removePendingReceipt(receiptId);
                                new PrintReceiptTask(receipt.getId()).execute();
                            }
                        }
                    }
                } catch (Exception e) {
                    // The exception is logged and swallowed, because an exception escaping a
                    // TimerTask ends the Timer thread and with it every later tick.
                    ServerLogger.instance.logThrowable(e);
                }

            }
        }, 0, 1000);
    }

    // Every 30 seconds while a trade object is selected
    private void startHeartbeat() {
        // Runs at once and then every 30000 ms. The sync runs directly on the timer thread, so a
        // slow sync delays later runs, which fixed-rate scheduling then fires in quick succession.
        heartbeatTimer = new Timer();
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // This getter may restore the trade object from preferences, and with it open
                    // the database on this thread.
                    if (getCurrentTradeObject() != null) {
                        new SyncReceiptsTask(App.this).doInBackground();
                    }
                } catch (Exception e) {
                    ServerLogger.instance.logThrowable(e);
                }

            }
        }, 0, 30000);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // True when any active network is reported, whether or not it actually reaches the server.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * clearSession stops the old timers first, so initialize does not leave two pairs running.
     */
    public void reset() {
        clearSession();
        initialize();
    }

    public void removePendingReceipt(String id) {
        pendingReceipts.remove(id);
    }

    public void setCurrentKey(String key) {
        currentKey = key;
        PreferenceAccessor.setString(StringPref.CURRENT_KEY, key);
    }

    public void setCurrentGroup(String group) {
        PreferenceAccessor.setString(StringPref.CURRENT_GROUP, group);
        currentGroup = group;
    }

    public void setSessionExpireTime(Long sessionExpireTime) {
        PreferenceAccessor.setString(StringPref.SESSION_EXPIRE_TIME, String.valueOf(sessionExpireTime));
        this.sessionExpireTime = sessionExpireTime;
    }

    /**
     * The ticket counter is reset on every call, null included. A non-null object loads its
     * organization's tax systems, closes the previous organization database, opens one for the new
     * organization and stores its id; null clears only the field.
     */
    public void setCurrentTradeObject(TradeObject to) {
        PreferenceAccessor.setString(StringPref.TICKET_COUNTER, String.valueOf(1));
        currentTradeObject = to;
        if (to != null) {
            Organization organization = new OrganizationTable().findById(to.getOrganizationId());
            taxSystemList = organization.getTaxSystemList();
            if (database != null) {
                database.close();
            }
            database = new UserDatabaseHelper(getApplicationContext(), to.getOrganizationId());
            PreferenceAccessor.setString(StringPref.CURRENT_TO, to.getId());
        }
    }

    /**
     * A null user clears only the field, and the stored id stays, so getCurrentUser reloads that
     * user on its next call.
     */
    public void setCurrentUser(User user) {
        if (user != null) {
            PreferenceAccessor.setString(StringPref.CURRENT_USER_ID, user.getId());
        }
        currentUser = user;
    }

    public void addPendingReceipt(String id) {
        pendingReceipts.add(id);
    }

    /**
     * The connection, the databases, the pending set and the session expiry are left as they are;
     * only the timers, the session fields and the stored values listed in clearPreferences are
     * reset.
     */
    public void clearSession() {
        currentKey = null;
        currentUser = null;
        pendingId = null;
        currentTradeObject = null;
        taxSystemList = null;
        currentGroup = null;
        lastLocation = null;
        if (receiptTimer != null) {
            receiptTimer.cancel();
            receiptTimer = null;
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        clearPreferences();
    }

    private void clearPreferences() {
        // The device token is cleared here too, although App keeps no field for it.
        PreferenceAccessor.setString(StringPref.CURRENT_USER_ID, null);
        PreferenceAccessor.setString(StringPref.CURRENT_DEVICE_TOKEN, null);
        PreferenceAccessor.setString(StringPref.CURRENT_TO, null);
        PreferenceAccessor.setString(StringPref.CURRENT_KEY, null);
        PreferenceAccessor.setString(StringPref.CURRENT_GROUP, null);
    }

    public synchronized String getCurrentKey() {
        if (currentKey == null && PreferenceAccessor.getString(StringPref.CURRENT_KEY) != null) {
            setCurrentKey(PreferenceAccessor.getString(StringPref.CURRENT_KEY));
        }
        return currentKey;
    }

    public String getCurrentGroup() {
        if (currentGroup == null && PreferenceAccessor.getString(StringPref.CURRENT_GROUP) != null) {
            setCurrentGroup(PreferenceAccessor.getString(StringPref.CURRENT_GROUP));
        }
        return currentGroup;
    }

    /**
     * When storage is missing, the whole of initialize runs, which also restarts the pending set
     * and both timers.
     */
    public synchronized MainDatabaseHelper getStorage() {
        if (storage == null) {
            initialize();
        }
        return storage;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The generated index has to be installed before anything gets the default EventBus, since
        // installDefaultEventBus fails once a default instance exists.
        EventBus.builder().addIndex(new EventBusIndex()).installDefaultEventBus();
        instance = this;
        BitmapCache.init();
        // Logs the stack trace, then passes the exception on to the platform default handler.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable throwable) {
                ServerLogger.instance.log(Log.getStackTraceString(throwable));
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * A location request is sent only when latitude or longitude differ from the cached fix. For
     * example, the same coordinates on the next call return the cached fix with no request, and
     * when no fix is known the cached one (possibly null) is returned.
     */
    public Location getCurrentLocation() {
        Location currentLocation = LocationUtils.getLastKnownLocation();
        if (currentLocation != null
                && (lastLocation == null ||
                currentLocation.getLatitude() != lastLocation.getLatitude() || currentLocation.getLongitude() != lastLocation.getLongitude())) {
            lastLocation = currentLocation;
            new LocationRequest(String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude())).executeQuietly();
            return lastLocation;
        }
        return lastLocation;
    }

    public OrganizationMemberLink getOrganizationMemberLink() {
        // Requires both a current user and a current trade object. Each call queries again through
        // a new DAO, and getCashierName can reach it up to three times.
        return new OrganizationMemberLinkDao().findByUserAndOrganization(getInstance().getCurrentUser().getId(), getInstance().getCurrentTradeObject().getOrganizationId());
    }

    /**
     * Opens the organization database lazily; it stays null while no trade object can be found.
     */
    public synchronized UserDatabaseHelper getDatabase() {
        if (database == null && getCurrentTradeObject() != null) {
            database = new UserDatabaseHelper(getApplicationContext(), getCurrentTradeObject().getOrganizationId());
        }
        return database;
    }

    public Long getSessionExpireTime() {
        if (sessionExpireTime == null && PreferenceAccessor.getString(StringPref.SESSION_EXPIRE_TIME) != null) {
            // Parses the stored text back into a Long, which throws if the text is not a number.
            setSessionExpireTime(Long.valueOf(PreferenceAccessor.getString(StringPref.SESSION_EXPIRE_TIME)));
        }
        return sessionExpireTime;
    }

    /**
     * Null until a non-null trade object has been set, and again after clearSession.
     */
    public List getTaxSystems() {
        return taxSystemList;
    }
}
