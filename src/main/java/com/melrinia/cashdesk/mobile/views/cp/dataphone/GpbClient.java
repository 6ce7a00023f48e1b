/*
 * Binds at construction to a payment service in another app and relays that service's status
 * broadcasts to a Listener. pay, reconcile and getSettings use the service field, which is set in
 * onServiceConnected and cleared on disconnect. Callers must therefore wait for
 * Listener.onConnected, or they get a NullPointerException. unbind releases both the binding and
 * the receiver registered on the Activity passed to the constructor, and it may run only once.
 */
package com.melrinia.cashdesk.mobile.views.cp.dataphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Map;

import app.payment.PaymentService2;

public class GpbClient {

    /**
     * Both methods are called on the main thread; the status text is null if a broadcast carries
     * no "operation_status" extra.
     */
    public interface Listener {
        void onOperationStatus(String text);
        void onConnected();
    }

    private Listener listener;

    private Context context;
    private ServiceConnection connection;
    private BroadcastReceiver statusReceiver;
    private PaymentService2 service;

    public GpbClient(Activity context, Listener listener) {
        this.context = context;
        this.listener = listener;
        bind(context);
    }

    private class GpbServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GpbClient.this.service = PaymentService2.Stub.asInterface(service);
            listener.onOperationStatus("Приложение проинициализировано");
            listener.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            GpbClient.this.service = null;
            // The status receiver stays registered until unbind, so statuses still arrive after the
            // system rebinds.
        }
    }

    /**
     * The receiver is registered first, so status broadcasts sent while the bind is in progress
     * still reach the listener.
     */
    private void bind(final Activity context) {
        listener.onOperationStatus("Инициализация банковского приложения");

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                listener.onOperationStatus(intent.getStringExtra("operation_status"));
            }
        };

        IntentFilter f = new IntentFilter("com.dataphone.paylibservice.gpb.action.OPERATION_STATUS_CHANGED");
        context.registerReceiver(statusReceiver, f);

        connection = new GpbServiceConnection();
        Intent i = new Intent();
        i.setAction("com.dataphone.paylibservice.aidl.gpb.IPaymentService");
        i.setPackage("com.dataphone.paylibservice");
        context.bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds first, then unregisters the receiver; a repeated call throws because neither is
     * registered any longer.
     */
    public void unbind() {
        context.unbindService(connection);
        context.unregisterReceiver(statusReceiver);
    }

    /**
     * Posts a status text, then returns whatever getLastTransaction gives back.
     */
    public Map reconcile() throws RemoteException {
        listener.onOperationStatus("Сверка итогов");
        return service.getLastTransaction();
    }

    /**
     * The service's map is returned as is; a RemoteException propagates to the caller.
     */
    public Map pay(double amount,
            String orderNumber,
            String merchantName,
            String merchantUrl,
            String merchantEmail,
            String merchantInnAddress,
            String paymentPurpose,
            String paymentOwner,
            String additionalSlipFooter,
            String foreignPayService
    ) throws RemoteException {
        return service.processPayment(amount,null,null,null,null,null,null,null,null,null);
    }

    /**
     * Posts a status text, then returns the service's terminal info map.
     */
    public Map getSettings() throws RemoteException {
        listener.onOperationStatus("Обновление настроек");
        return service.getTerminalInfo();
    }

}
