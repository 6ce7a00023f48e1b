// Stand-in for the service of the Sberbank UPOS application (ru.melrano.uposdroidclient). It
// behaves like a terminal that approves every payment: it hands the slip over for printing, waits
// for printCompleted and then reports the outcome.
package ru.melrano.uposdroidclient.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ru.melrano.uposdroidclient.UposClientAidlInterface;
import ru.melrano.uposdroidclient.UposClientCallbackListener;

/**
 * Each operation runs on its own thread, as the real application answers asynchronously. A slip
 * that is not printed within the wait ends the payment with an error.
 */
public class UposClientAidlService extends Service {

    private static final long PRINT_WAIT_SECONDS = 30;

    private final List<UposClientCallbackListener> listeners = new CopyOnWriteArrayList<>();
    private final SynchronousQueue<Boolean> printResults = new SynchronousQueue<>();
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 1000000L);

    private final UposClientAidlInterface.Stub binder = new UposClientAidlInterface.Stub() {
        @Override
        public void startPayment(String amount, String currencyCode, boolean showUi) {
            new Thread(() -> pay(amount, currencyCode)).start();
        }

        @Override
        public void startReconciliation(boolean showUi) {
            new Thread(() -> reconcile()).start();
        }

        @Override
        public void printCompleted(boolean printed) {
            printResults.offer(printed);
        }

        @Override
        public void registerUposClientCallbackListener(UposClientCallbackListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterUposClientCallbackListener(UposClientCallbackListener listener) {
            listeners.remove(listener);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void pay(String amount, String currencyCode) {
        long number = sequence.incrementAndGet();
        String pan = "************" + String.format(Locale.ROOT, "%04d", number % 10000L);
        String slip = "ОПЛАТА\nСУММА (коп.): " + amount + " " + currencyCode + "\nКАРТА: " + pan
                + "\nКОД АВТОРИЗАЦИИ: " + String.format(Locale.ROOT, "%06d", number % 1000000L) + "\nОДОБРЕНО";
        try {
            boolean printed = printAndWait(slip);
            for (UposClientCallbackListener listener : listeners) {
                if (printed) {
                    listener.onTransactionCompleted(pan);
                } else {
                    listener.onTransactionError(4, "Чек не напечатан");
                }
            }
        } catch (RemoteException | InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void reconcile() {
        try {
            printAndWait("СВЕРКА ИТОГОВ\nИТОГИ СОВПАЛИ");
            for (UposClientCallbackListener listener : listeners) {
                listener.onReconciliationCompleted();
            }
        } catch (RemoteException | InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean printAndWait(String slip) throws RemoteException, InterruptedException {
        for (UposClientCallbackListener listener : listeners) {
            listener.onPrintCheck(slip, 1);
        }
        Boolean printed = printResults.poll(PRINT_WAIT_SECONDS, TimeUnit.SECONDS);
        return printed != null && printed;
    }
}
