/*
 * Binds at construction to a payment service in another app and passes the service's status
 * broadcasts to a Listener. The service field is filled in onServiceConnected and cleared on
 * disconnect. pay, reconcile and getSettings therefore need Listener.onConnected to have fired, or
 * they throw NullPointerException. unbind undoes both the binding and the receiver registration on
 * the constructor's Activity, and it may run only once.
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

public class VtbClient {

    /**
     * Invoked on the main thread; onOperationStatus receives null for a broadcast without the
     * "operation_status" extra.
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

    public VtbClient(Activity context, Listener listener) {
        this.context = context;
        this.listener = listener;
        bind(context);
    }

    private class VtbServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VtbClient.this.service = PaymentService2.Stub.asInterface(service);
            listener.onOperationStatus("Приложение проинициализировано");
            listener.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            VtbClient.this.service = null;
            // The status receiver stays registered across reconnects; unbind unregisters it.
        }
    }

    /**
     * Registers the status receiver before binding, so broadcasts sent while connecting still
     * reach the listener.
     */
    private void bind(final Activity context) {
        listener.onOperationStatus("Инициализация банковского приложения");

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                listener.onOperationStatus(intent.getStringExtra("operation_status"));
            }
        };

        IntentFilter f = new IntentFilter("com.dataphone.com.dataphone.paylibservice.vtb.action.OPERATION_STATUS_CHANGED");
        context.registerReceiver(statusReceiver, f);

        connection = new VtbServiceConnection();
        Intent i = new Intent();
        i.setAction("com.dataphone.com.dataphone.paylibservice.aidl.vtb.IPaymentService");
        i.setPackage("com.dataphone.com.dataphone.paylibservice.vtb");
        context.bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds, then unregisters the receiver; calling it again throws because both are already
     * released.
     */
    public void unbind() {
        context.unbindService(connection);
        context.unregisterReceiver(statusReceiver);
    }

    /**
     * Posts a status text, then returns the map from getLastTransaction.
     */
    public Map reconcile() throws RemoteException {
        listener.onOperationStatus("Сверка итогов");
        return service.getLastTransaction();
    }

    /**
     * Returns the service's result map unchanged, and RemoteException reaches the caller.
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
     * Posts a status text, then returns the terminal info map from the service.
     */
    public Map getSettings() throws RemoteException {
        listener.onOperationStatus("Обновление настроек");
        return service.getTerminalInfo();
    }

}
