/*
 * Wraps a payment service in another app: the constructor binds to it at once, and the service's
 * status broadcasts are forwarded to a Listener. Listener.onConnected marks the point from which
 * pay, reconcile and getSettings can be called. Before that, or after the service disconnects, the
 * service field is null and those calls throw NullPointerException. The receiver and the binding
 * both live on the Activity passed in, and unbind releases them together; it should be called only
 * once.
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

public class AlphaBankClient {

    /**
     * Every callback arrives on the main thread; onOperationStatus receives null when a broadcast
     * lacks the "operation_status" extra.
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

    public AlphaBankClient(Activity context, Listener listener) {
        this.context = context;
        this.listener = listener;
        bind(context);
    }

    private class AlphaServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AlphaBankClient.this.service = PaymentService2.Stub.asInterface(service);
            listener.onOperationStatus("Приложение проинициализировано");
            listener.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AlphaBankClient.this.service = null;
            // The receiver registered in bind stays registered across reconnects; unbind
            // unregisters it.
        }
    }

    /**
     * Registers the status receiver before binding, so broadcasts sent while the connection is
     * being set up still reach the listener.
     */
    private void bind(final Activity context) {
        listener.onOperationStatus("Инициализация банковского приложения");

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                listener.onOperationStatus(intent.getStringExtra("operation_status"));
            }
        };

        IntentFilter f = new IntentFilter("com.dataphone.paylibservice.alphabank.action.OPERATION_STATUS_CHANGED");
        context.registerReceiver(statusReceiver, f);

        connection = new AlphaServiceConnection();
        Intent i = new Intent();
        i.setAction("com.dataphone.paylibservice.aidl.alphabank.IPaymentService");
        i.setPackage("com.dataphone.paylibservice.alphabank");
        context.bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // A second call throws, because the receiver and the connection are no longer registered.
        context.unregisterReceiver(statusReceiver);
        context.unbindService(connection);
    }

    /**
     * Posts a status text, then returns the map from the service's getLastTransaction.
     */
    public Map reconcile() throws RemoteException {
        listener.onOperationStatus("Сверка итогов");
        return service.getLastTransaction();
    }

    /**
     * Returns the service's result map unchanged; a RemoteException from the call propagates to
     * the caller.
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
