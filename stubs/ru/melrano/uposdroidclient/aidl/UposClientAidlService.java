// Stand-in for the service of the Sberbank UPOS application (ru.melrano.uposdroidclient). It
// behaves like a terminal with one card: a payment within the card's balance is approved, its slip
// handed over for printing and, once printCompleted says so, the payment reported; a larger one is
// declined. Approved payments stay in the batch until a reconciliation prints its totals.
package ru.melrano.uposdroidclient.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ru.melrano.uposdroidclient.UposClientAidlInterface;
import ru.melrano.uposdroidclient.UposClientCallbackListener;

/**
 * Each operation runs on its own thread, as the real application answers asynchronously. Amounts
 * are in minor units. A slip that is not printed within the wait ends the payment with an error.
 */
public class UposClientAidlService extends Service {

    private static final long PRINT_WAIT_SECONDS = 30;

    private final List<UposClientCallbackListener> listeners = new CopyOnWriteArrayList<>();
    // The client may answer printCompleted from inside onPrintCheck, before the wait begins.
    private final LinkedBlockingQueue<Boolean> printResults = new LinkedBlockingQueue<>();
    private final List<Long> batch = new ArrayList<>();
    private volatile long cardBalance = Long.MAX_VALUE;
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

    public void setCardBalance(long minorUnits) {
        cardBalance = minorUnits;
    }

    public synchronized List<Long> getBatch() {
        return new ArrayList<>(batch);
    }

    private void pay(String amount, String currencyCode) {
        long minorUnits = Long.parseLong(amount);
        try {
            if (minorUnits > cardBalance) {
                for (UposClientCallbackListener listener : listeners) {
                    listener.onTransactionError(51, "Отказ: недостаточно средств");
                }
                return;
            }
        } catch (RemoteException e) {
            return;
        }
        long number = sequence.incrementAndGet();
        String pan = "************" + String.format(Locale.ROOT, "%04d", number % 10000L);
        String slip = "ОПЛАТА\nСУММА (коп.): " + amount + " " + currencyCode + "\nКАРТА: " + pan
                + "\nКОД АВТОРИЗАЦИИ: " + String.format(Locale.ROOT, "%06d", number % 1000000L) + "\nОДОБРЕНО";
        try {
            boolean printed = printAndWait(slip);
            if (printed) {
                synchronized (this) {
                    batch.add(minorUnits);
                }
            }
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
            long total = 0;
            int count;
            synchronized (this) {
                for (long payment : batch) {
                    total += payment;
                }
                count = batch.size();
                batch.clear();
            }
            printAndWait("СВЕРКА ИТОГОВ\nОПЛАТ: " + count + "\nСУММА (коп.): " + total + "\nИТОГИ СОВПАЛИ");
            for (UposClientCallbackListener listener : listeners) {
                listener.onReconciliationCompleted();
            }
        } catch (RemoteException | InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean printAndWait(String slip) throws RemoteException, InterruptedException {
        printResults.clear();
        for (UposClientCallbackListener listener : listeners) {
            listener.onPrintCheck(slip, 1);
        }
        Boolean printed = printResults.poll(PRINT_WAIT_SECONDS, TimeUnit.SECONDS);
        return printed != null && printed;
    }
}
