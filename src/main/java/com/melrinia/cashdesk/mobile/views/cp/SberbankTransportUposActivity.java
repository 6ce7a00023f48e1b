/*
 * Runs a card payment or a reconciliation through an external service reached over AIDL. onCreate
 * reads the amount and the settlement flag and binds to the service by explicit component. Once
 * connected, a callback stub is registered and either a payment for the amount in minor units or a
 * reconciliation is started. The callbacks then set the activity's result, bring its task to the
 * front and finish it; onDestroy unregisters the callback and unbinds.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.ViewGroup;

import com.melrinia.cashdesk.mobile.application.App;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import java.math.BigDecimal;

import json.JsonUtils;
import model.TransactionData;
import app.util.MoneyMath;

import ui.BaseActivity;

import ru.melrano.transportupos.TransportUposAidlInterface;
import ru.melrano.transportupos.TransportUposCallbackListener;

public class SberbankTransportUposActivity extends BaseActivity {

    private ServiceConnection serviceConnection;
    private TransportUposAidlInterface aidlService;
    private BigDecimal amount;
    private TransportUposCallbackListener callbackListener;
    /**
     * Slip text from the latest onTransactionData call, returned with an approved payment.
     */
    private String slip;
    /**
     * True when the extra asks for a reconciliation instead of a payment.
     */
    private boolean settlement;

    /**
     * Must run after aidlService is set, since the stub is registered on it right away;
     * onServiceConnected calls it before starting any operation.
     */
    private void registerCallback() {
        try {
            callbackListener = new TransportUposCallbackListener.Stub() {
                @Override
                public void onTransactionResult(String result, int responseCode, String description) {

                    // Only SUCCESS with APPROVED returns RESULT_OK with the slip. ERROR with
                    // ABORTED finishes without setting a result, which leaves the default
                    // RESULT_CANCELED. Any other pair leaves the activity open.
                    if (result.equals("SUCCESS") && description.equals("APPROVED")) {
                        Intent intent = new Intent();
                        intent.putExtra("slip", slip);
                        setResult(Activity.RESULT_OK, intent);
                        bringToFront();
                        finish();
                    } else if (result.equals("ERROR") && description.equals("ABORTED")) {
                        bringToFront();
                        finish();
                    }
                }

                @Override
                public void onTransactionData(String json) {
                    // Keeps the slip for the result sent when the transaction is approved.
                    slip = JsonUtils.fromJson(json, TransactionData.class).getSlip();
                }

                @Override
                public void onReconciliationResult(String result, int responseCode, String description) {
                    // An ERROR reconciliation returns RESULT_OK carrying the error text in
                    // SETTLEMENT_MESSAGE; every other outcome finishes with no result set.
                    if (result.equals("ERROR")) {
                        Intent intent = new Intent();
                        intent.putExtra("SETTLEMENT_MESSAGE", getString(ResourceIds.settlementError));
                        setResult(Activity.RESULT_OK, intent);
                    }
                    bringToFront();
                    finish();
                }

                @Override
                public void onReconciliationData(String data) {
                }

                @Override
                public void onOperationStatus(int status) {
                }
            };
            aidlService.registerTransportUposCallbackListener(callbackListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void bringToFront() {
        // даем фокус нашему приложению, после завершения операции
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
    }


    private void bindUposService(Activity activity) {
        serviceConnection = new SberbankTransportUposActivity.ServiceConn();
        // The action and an explicit component target exactly that service class, and
        // BIND_AUTO_CREATE starts the service if it is not running.
        Intent intent = new Intent("ru.melrano.transportupos.TransportUposAidlInterface");
        intent.setComponent(new ComponentName("ru.melrano.transportupos",
            "ru.melrano.transportupos.aidl.TransportUposAidlService"));
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityBase);
        setupToolbarWithSubtitle(getString(ResourceIds.sberbankUposTitle), null, true);
        getLayoutInflater().inflate(
            LayoutIds.sberbankUposContent,
            (ViewGroup) findViewById(ViewIds.contentContainer)
        );
        Bundle extras = getIntent().getExtras();
        amount = (BigDecimal) extras.get("amount");
        // A payment is run when the extra is absent.
        settlement = extras.getBoolean("settlement", false);
        bindUposService(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // aidlService is null after a disconnect, so unregistering is skipped then.
            // Unregistering and unbinding share one try, so a failure in either is only printed.
            if (aidlService != null) {
                aidlService.unregisterTransportUposCallbackListener(callbackListener);
            }
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ServiceConn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            aidlService = TransportUposAidlInterface.Stub.asInterface(boundService);
            registerCallback();
            try {
                aidlService.setUImode(true);

                if (!settlement) {
                    // The amount is sent as a string of minor units together with the trade
                    // object's name; the other arguments are left null.
                    aidlService.startPayment(
                        String.valueOf(MoneyMath.toMinorUnits(amount)), // сумма
                        null,
                        App.getInstance().getCurrentTradeObject().getName(),
                        null,
                        null,
                        null
                    );
                } else {
                    aidlService.startReconciliation();
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so onDestroy skips the unregister call on a disconnected service.
            aidlService = null;
        }
    }

}
