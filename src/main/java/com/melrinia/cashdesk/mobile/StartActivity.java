/*
 * Launch screen that gathers permissions and then sends the user to the next screen. onCreate asks
 * for USB permission for supported devices that lack it and counts the requests down in a
 * receiver; when none are pending it moves to the runtime permission check. That check either
 * requests missing permissions, after an optional rationale dialog, or starts SessionCheckTask,
 * and the permission result callback also starts it. The task's sticky result arrives in
 * onInitialized, which starts location updates, picks login, enter or PIN entry from the result
 * and launch extras, and finishes this activity.
 */
package com.melrinia.cashdesk.mobile;

import app.task.SessionCheckTask;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.views.EnterActivity;
import com.melrinia.cashdesk.mobile.views.LoginActivity;
import com.melrinia.cashdesk.mobile.views.PinEnterActivity;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.AlertDialogs;
import app.util.AndroidUtils;
import app.util.CommonUtils;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.util.ThrowableFailureEvent;

import ui.BaseActivity;

import app.database2.UserDao;

import usb.SupportedUsbDevices;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Build.VERSION.SDK_INT;

public class StartActivity extends BaseActivity {

    /**
     * One action string shared by the intent filter and by every broadcast intent passed to
     * UsbManager, so the receiver only reacts to these requests.
     */
    private static final String USB_PERMISSION = "USB_PERMISSION";

    /**
     * Set only when the receiver is registered, so onDestroy unregisters it only then;
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private boolean usbPermissionRequested;
    /**
     * Created only in requestUsbPermissions with the count of devices asked for, before any
     * broadcast can arrive.
     */
    private AtomicInteger pendingUsbRequests;
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (USB_PERMISSION.equals(intent.getAction())) {
                // Each USB_PERMISSION broadcast counts one down whether or not the permission was
                // granted. Example: two devices give 2, then 1, then 0, and only the broadcast
                // that reaches 0 moves on to checkPermissions.
                int remainingRequests = pendingUsbRequests.decrementAndGet();
                if (remainingRequests == 0) checkPermissions();
            }
        }
    };


    /**
     * Проверяет доступность хранилища
     * <p>
     * если они недоступны, то запрашивает их
     */
    private void checkPermissions() {
        // Only storage and location decide this branch; if both are granted, missing camera or
        // Bluetooth permissions are not requested here and the session check runs.
        if (!AndroidUtils.hasStoragePermission() || !AndroidUtils.hasLocationPermission()) {
            // Starts empty and each reason is appended after a newline, so an empty string
            // afterwards means no rationale is due.
            String rationale = "";

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION)) {
                rationale += "\n" + getString(StringIds.rationaleLocation);
            }

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                rationale += "\n" + getString(StringIds.rationaleStorage);
            }

            if (AndroidUtils.hasCamera() && ActivityCompat.shouldShowRequestPermissionRationale(this, CAMERA)) {
                rationale += "\n" + getString(StringIds.rationaleCamera);
            }

            if (SDK_INT >= 31 && !AndroidUtils.hasBluetoothPermissions()) {
                // The Bluetooth reason is added only when the rationale is due for both CONNECT
                // and SCAN.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, BLUETOOTH_CONNECT) && ActivityCompat.shouldShowRequestPermissionRationale(this, BLUETOOTH_SCAN)) {
                    rationale += "\n" + getString(StringIds.rationaleBluetooth);
                }
            }

            if (CommonUtils.isNotEmpty(rationale)) {
                // With a rationale, the request waits until the user presses the dialog button;
                // without one, it is made at once.
                AlertDialogs.showMessage(this, rationale, (dialog, which) -> requestMissingPermissions());
            } else requestMissingPermissions();

        } else {
            new SessionCheckTask().runAsync();
        }
    }

    private void requestUsbPermissions() {

        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        // With no supported device lacking permission, the flow goes straight to the runtime
        // permission check and no receiver is registered.
        List<UsbDevice> pendingPermissions = SupportedUsbDevices.getDevicesWithoutPermission(usbManager);

        if (pendingPermissions.isEmpty()) {
            checkPermissions();
        } else {
            IntentFilter usbPermissionFilter = new IntentFilter(USB_PERMISSION);
            registerReceiver(usbPermissionReceiver, usbPermissionFilter);
            usbPermissionRequested = true;
            pendingUsbRequests = new AtomicInteger(pendingPermissions.size());
            for (UsbDevice device : pendingPermissions) {
                // The broadcasts use request code 0 and flags 0 with the USB_PERMISSION action,
                // matching the filter registered above.
                usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0,
                        new Intent(USB_PERMISSION), 0));
            }
        }
    }

    // location updates are received but not processed
    private static void handleLocation(Location location) {
    }

    /**
     * Запрашивает отсутствующие разрешения
     */
    private void requestMissingPermissions() {

        // Only permissions not yet granted are added, so an empty list means everything needed is
        // in place.
        List<String> permissions = new ArrayList<>();

        if (!AndroidUtils.hasLocationPermission()) {
            permissions.add(ACCESS_FINE_LOCATION);
        }
        if (AndroidUtils.hasCamera() && !AndroidUtils.hasCameraPermission()) {
            permissions.add(CAMERA);
        }
        if (!AndroidUtils.hasStoragePermission()) {
            permissions.add(WRITE_EXTERNAL_STORAGE);
        }
        // On API 31 and above both Bluetooth permissions are requested together when either is
        // missing.
        if (SDK_INT >= 31 && !AndroidUtils.hasBluetoothPermissions()) {
            permissions.add(BLUETOOTH_CONNECT);
            permissions.add(BLUETOOTH_SCAN);
        }

        if (!permissions.isEmpty()) {
            // Request code 1 is the value onRequestPermissionsResult tests for.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
        } else {
            new SessionCheckTask().runAsync();
        }
    }

    private void startLocationUpdates() {
        // Updates are started only on devices accepted by this CommonUtils check; on other devices
        // nothing happens.
        if (CommonUtils.isWizarposDevice()) {

            // Returns without requesting updates when neither fine nor coarse location is granted.
            if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }

            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Uses the GPS provider with a 10000 ms minimum interval and a 200 m minimum distance,
            // passing each fix to handleLocation.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 200, StartActivity::handleLocation);
        }
    }

    /**
     * Runs on the main thread and shows the failure's localized message in the init error view.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleFailureEvent(ThrowableFailureEvent event) {
        TextView tvInitError = findViewById(ViewIds.tvInitError);
        tvInitError.setText(event.getThrowable().getLocalizedMessage());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_start);
        // Starts the permission chain; the session check only runs after USB and runtime
        // permission steps end.
        requestUsbPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters only if requestUsbPermissions registered the receiver.
        if (usbPermissionRequested) {
            unregisterReceiver(usbPermissionReceiver);
        }
    }

    /**
     * Sticky delivery lets a result posted before this subscriber registered still arrive;
     * removing it stops a later subscriber from getting the same result again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onInitialized(SessionCheckTask.BoolResult result) {
        EventBus.getDefault().removeStickyEvent(result);
        startLocationUpdates();

        // если пользователь залогинен отправляем на экран входа в приложение,
        // иначе на экран авторизации

        Intent nextActivity = null;

        if (result.value) {

            // The PIN route needs app integration enabled and all three extras pin, token and
            // receipt_bundle; missing any one leads to EnterActivity.
            if (PreferenceAccessor.getBool(BoolPref.ENABLE_APP_INTEGRATION) && getIntent() != null && getIntent().hasExtra("pin") && getIntent().hasExtra("token") && getIntent().hasExtra("receipt_bundle")) {
                try {
                    // The token is split on ':' into user id and trade object. Example: "12:shop"
                    // gives user id "12" and trade object "shop"; a token with no ':' makes
                    // token[1] throw, which the catch turns into EnterActivity.
                    String[] token = getIntent().getStringExtra("token").split(":");
                    User user = new UserDao().findById(token[0]);

                    // A user id not found in the database leads to EnterActivity instead of PIN
                    // entry.
                    if (user != null) {
                        nextActivity = new Intent(this, PinEnterActivity.class);
                        nextActivity.putExtra("KEY_USER_ID", user.getId());
                        nextActivity
                                .putExtra("KEY_USER_NAME", String.format("%s %s", user.getFirstName(), user.getLastName()));
                        nextActivity.putExtra("KEY_PIN", getIntent().getStringExtra("pin"));
                        nextActivity.putExtra("KEY_TRADE_OBJECT", token[1]);
                        nextActivity.putExtra("KEY_EXTERNAL_RECEIPT", getIntent().getStringExtra("receipt_bundle"));
                    } else nextActivity = new Intent(this, EnterActivity.class);

                } catch (Throwable th) {
                    Logger.logThrowable(th);
                    nextActivity = new Intent(this, EnterActivity.class);
                }
            } else nextActivity = new Intent(this, EnterActivity.class);

        } else {
            nextActivity = new Intent(this, LoginActivity.class);
        }

        // Unregisters from the event bus before finishing so no more events reach this activity.
        if (useEventBus()) {
            EventBus.getDefault().unregister(this);
        }

        // NEW_TASK with CLEAR_TASK starts the next screen in a fresh task, so going back does not
        // return to this launch screen.
        nextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(nextActivity);
        finish();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for request code 1 starts the session check, whether the permissions were
        // granted or denied.
        if (requestCode == 1) //тип операции
        {
            new SessionCheckTask().runAsync();
        }
    }
}
