// Stand-in for the service of the Sberbank transport UPOS application (ru.melrano.transportupos).
// It behaves like a terminal that approves every payment and reconciliation.
package ru.melrano.transportupos.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import ru.melrano.transportupos.TransportUposAidlInterface;
import ru.melrano.transportupos.TransportUposCallbackListener;

/**
 * Results are reported on a separate thread: first the transaction data as JSON with the slip,
 * then the outcome SUCCESS/APPROVED. An aborted operation reports ERROR/ABORTED.
 */
public class TransportUposAidlService extends Service {

    private final List<TransportUposCallbackListener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 1000000L);
    private volatile boolean aborted;

    private final TransportUposAidlInterface.Stub binder = new TransportUposAidlInterface.Stub() {
        @Override
        public void abortOperation() {
            aborted = true;
        }

        @Override
        public void registerTransportUposCallbackListener(TransportUposCallbackListener listener) {
            listeners.add(listener);
        }

        @Override
        public void setUImode(boolean enabled) {
        }

        @Override
        public void startPayment(String message, String amount, String currencyCode, String orderNumber,
                                 String terminalId, String operationName) {
            aborted = false;
            new Thread(() -> pay(amount, currencyCode)).start();
        }

        @Override
        public void startReconciliation() {
            new Thread(() -> reconcile()).start();
        }

        @Override
        public void unregisterTransportUposCallbackListener(TransportUposCallbackListener listener) {
            listeners.remove(listener);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void pay(String amount, String currencyCode) {
        long number = sequence.incrementAndGet();
        String slip = "ОПЛАТА\\nСУММА: " + amount + " " + currencyCode + "\\nКОД АВТОРИЗАЦИИ: "
                + String.format(Locale.ROOT, "%06d", number % 1000000L) + "\\nОДОБРЕНО";
        try {
            for (TransportUposCallbackListener listener : listeners) {
                if (aborted) {
                    listener.onTransactionResult("ERROR", 2000, "ABORTED");
                } else {
                    listener.onTransactionData("{\"slip\":\"" + slip + "\"}");
                    listener.onTransactionResult("SUCCESS", 0, "APPROVED");
                }
            }
        } catch (RemoteException ignored) {
            // The client is gone; there is nobody left to tell.
        }
    }

    private void reconcile() {
        try {
            for (TransportUposCallbackListener listener : listeners) {
                listener.onReconciliationData("{\"result\":\"ИТОГИ СОВПАЛИ\"}");
                listener.onReconciliationResult("SUCCESS", 0, "APPROVED");
            }
        } catch (RemoteException ignored) {
            // The client is gone; there is nobody left to tell.
        }
    }
}
