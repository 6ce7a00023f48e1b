/*
 * Binds at construction to a payment service in another app and forwards the service's status
 * broadcasts to a Listener. Unlike the other clients, it passes every pay argument through, and it
 * offers isConnected so callers can check for the service before a call. The service is set in
 * onServiceConnected and cleared on disconnect; any call while it is null throws
 * NullPointerException. unbind unregisters the receiver, then unbinds, and must be called once.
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

import rncb.RncbPaymentService;

public class PaylibRncbClient {

    /**
     * Called on the main thread; onOperationStatus gets null when a broadcast has no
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
    private RncbPaymentService service;

    public PaylibRncbClient(Activity context, Listener listener) {
        this.context = context;
        this.listener = listener;
        bind(context);
    }

    private class RncbServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PaylibRncbClient.this.service = RncbPaymentService.Stub.asInterface(service);
            listener.onOperationStatus("Приложение проинициализировано");
            listener.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            PaylibRncbClient.this.service = null;
            // The status receiver stays registered across reconnects; unbind unregisters it.
        }
    }

    /**
     * The status receiver is registered before binding, so statuses sent during connection setup
     * are not lost.
     */
    private void bind(final Activity context) {
        listener.onOperationStatus("Инициализация банковского приложения");

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                listener.onOperationStatus(intent.getStringExtra("operation_status"));
            }
        };

        IntentFilter f = new IntentFilter("com.dataphone.com.dataphone.paylibservice.rncb.action.OPERATION_STATUS_CHANGED");
        context.registerReceiver(statusReceiver, f);

        connection = new RncbServiceConnection();

        Intent i = new Intent();
        i.setAction("com.dataphone.com.dataphone.paylibservice.aidl.rncb.IPaymentService");
        i.setPackage("com.dataphone.com.dataphone.paylibservice.rncb");
        context.bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        context.unregisterReceiver(statusReceiver);
        context.unbindService(connection);
    }

    /**
     * True between onServiceConnected and onServiceDisconnected; checking it before other calls
     * avoids the null service.
     */
    public boolean isConnected() {
        return service != null;
    }

    /**
     * Declared without RemoteException, so the service's updateSettings throws no checked
     * exception; the filial and kassa values go through unchanged.
     */
    public Map updateSettings(String filial, String kassa) {
        listener.onOperationStatus("Обновление настроек БМС");
        return service.updateSettings(filial, kassa);
    }

    /**
     * Forwards all ten arguments unchanged and in the same order, and returns the service's map; a
     * RemoteException propagates.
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
        return service.pay(amount, orderNumber, merchantName, merchantUrl, merchantEmail,
                merchantInnAddress, paymentPurpose, paymentOwner, additionalSlipFooter, foreignPayService);
    }

    /**
     * Returns the service's report map directly, with no status text.
     */
    public Map getReport() throws RemoteException {
        return service.getReport();
    }

    /**
     * Posts a status text, then returns the service's settings map; like updateSettings, it
     * declares no RemoteException.
     */
    public Map getSettings() {
        listener.onOperationStatus("Обновление настроек");
        return service.getSettings();
    }

}
