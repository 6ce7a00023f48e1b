// Stand-in for the service of the Sberbank transport UPOS application (ru.melrano.transportupos).
// It behaves like a terminal with one card: a payment within the card's balance is approved and
// kept in the batch, a larger one declined; a reconciliation reports the batch's totals and
// closes it, or fails while the bank's host is out of reach.
package ru.melrano.transportupos.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import ru.melrano.transportupos.TransportUposAidlInterface;
import ru.melrano.transportupos.TransportUposCallbackListener;

/**
 * Results are reported on a separate thread: first the transaction data as JSON with the slip,
 * then the outcome SUCCESS/APPROVED; a declined payment reports ERROR/DECLINED and an aborted one
 * ERROR/ABORTED. The amount, in minor units, is the first argument of startPayment, where the
 * app puts it.
 */
public class TransportUposAidlService extends Service {

    private final List<TransportUposCallbackListener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 1000000L);
    private volatile boolean aborted;
    private volatile long cardBalance = Long.MAX_VALUE;
    private volatile boolean hostReachable = true;
    private final List<Long> batch = new ArrayList<>();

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
        public void startPayment(String amount, String currencyCode, String description, String orderNumber,
                                 String terminalId, String operationName) {
            aborted = false;
            new Thread(() -> pay(amount, description)).start();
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

    public void setCardBalance(long minorUnits) {
        cardBalance = minorUnits;
    }

    public void setHostReachable(boolean reachable) {
        hostReachable = reachable;
    }

    public synchronized List<Long> getBatch() {
        return new ArrayList<>(batch);
    }

    private void pay(String amount, String description) {
        long number = sequence.incrementAndGet();
        long minorUnits = Long.parseLong(amount);
        String slip = description + "\\nОПЛАТА\\nСУММА (коп.): " + amount + "\\nКОД АВТОРИЗАЦИИ: "
                + String.format(Locale.ROOT, "%06d", number % 1000000L) + "\\nОДОБРЕНО";
        boolean approved = !aborted && minorUnits <= cardBalance;
        if (approved) {
            synchronized (this) {
                batch.add(minorUnits);
            }
        }
        try {
            for (TransportUposCallbackListener listener : listeners) {
                if (aborted) {
                    listener.onTransactionResult("ERROR", 2000, "ABORTED");
                } else if (!approved) {
                    listener.onTransactionResult("ERROR", 51, "DECLINED");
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
        if (!hostReachable) {
            try {
                for (TransportUposCallbackListener listener : listeners) {
                    listener.onReconciliationResult("ERROR", 2001, "NO CONNECTION");
                }
            } catch (RemoteException ignored) {
                // The client is gone; there is nobody left to tell.
            }
            return;
        }
        long total = 0;
        int count;
        synchronized (this) {
            for (long payment : batch) {
                total += payment;
            }
            count = batch.size();
            batch.clear();
        }
        try {
            for (TransportUposCallbackListener listener : listeners) {
                listener.onReconciliationData("{\"count\":" + count + ",\"total\":" + total + "}");
                listener.onReconciliationResult("SUCCESS", 0, "APPROVED");
            }
        } catch (RemoteException ignored) {
            // The client is gone; there is nobody left to tell.
        }
    }
}
