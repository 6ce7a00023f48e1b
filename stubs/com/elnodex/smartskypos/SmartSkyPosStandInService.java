// Stand-in for the service of the SmartSky acquiring application (package com.elnodex.smartskypos).
// It is ready at once. A payment is approved when its amount does not exceed the card's balance
// (else bank code 51) and goes into the batch; a cancel takes a paid amount back out of it, a
// refund puts the amount in negated; the reconciliation receipt gives the batch's totals and
// closes it.
package com.elnodex.smartskypos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.elnodex.smartskyposlib.SmartSkyPosService;
import com.elnodex.smartskyposlib.State;
import com.elnodex.smartskyposlib.StateCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import pos.Receipt;
import pos.TransactionParams;
import pos.TransactionResult;

/**
 * Calls block until the simulated host answers, like the real service. Registered callbacks hear
 * the state changes of each transaction.
 */
public class SmartSkyPosStandInService extends Service {

    private static final String DESCRIPTOR = "com.elnodex.smartskyposlib.ISmartSkyPos";

    private final List<StateCallback> callbacks = new CopyOnWriteArrayList<>();
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 1000000L);
    private volatile boolean aborted;
    private volatile BigDecimal cardBalance;
    private final List<BigDecimal> batch = new CopyOnWriteArrayList<>();

    private final SmartSkyPosService.SmartSkyPosStub binder = new SmartSkyPosService.SmartSkyPosStub() {
        {
            // The library's stub registers no local interface, so an in-process client finds
            // this object through the descriptor it asks for.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int getState() {
            return State.READY.getCode();
        }

        @Override
        public void registerCallback(StateCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void unregisterCallback(StateCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public Receipt getReceipt() {
            BigDecimal total = BigDecimal.ZERO;
            for (BigDecimal amount : batch) total = total.add(amount);
            String slip = "СВЕРКА ИТОГОВ\nОПЕРАЦИЙ: " + batch.size() + "\nИТОГО: " + total.toPlainString()
                    + " RUB\nИТОГИ СОВПАЛИ";
            batch.clear();
            return new Receipt(0, "ИТОГИ СОВПАЛИ", slip);
        }

        @Override
        public boolean abort() {
            aborted = true;
            return true;
        }

        @Override
        public TransactionResult pay(TransactionParams params) {
            return run("ОПЛАТА", params);
        }

        @Override
        public TransactionResult cancel(TransactionParams params) {
            return run("ОТМЕНА", params);
        }

        @Override
        public TransactionResult refund(TransactionParams params) {
            return run("ВОЗВРАТ", params);
        }
    };

    /**
     * The balance of the card presented for the next payments; null for no limit.
     */
    public void setCardBalance(BigDecimal balance) {
        cardBalance = balance;
    }

    /**
     * Amounts of the operations since the last reconciliation.
     */
    public List<BigDecimal> getBatch() {
        return new ArrayList<>(batch);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private TransactionResult run(String operation, TransactionParams params) {
        aborted = false;
        notifyState(State.CONNECTING, "Соединение с банком");
        notifyState(State.DATA_EXCHANGE, "Обмен данными");
        notifyState(State.READY, "Готов");
        long number = sequence.incrementAndGet();
        if (aborted) {
            return new TransactionResult(0, 110, "17", "17", null, null);
        }
        BigDecimal amount = params.getAmount();
        BigDecimal balance = cardBalance;
        if ("ОПЛАТА".equals(operation) && balance != null && amount.compareTo(balance) > 0) {
            return new TransactionResult(0, 0, "51", "51", null, null);
        }
        if ("ОТМЕНА".equals(operation) && !batch.remove(amount)) {
            return new TransactionResult(0, 112, "12", "12", null, null);
        }
        if (!"ОТМЕНА".equals(operation)) {
            batch.add("ВОЗВРАТ".equals(operation) ? amount.negate() : amount);
        }
        String slip = operation + "\nСУММА: " + params.getAmount().toPlainString() + " RUB\nКОД АВТОРИЗАЦИИ: "
                + String.format(Locale.ROOT, "%06d", number % 1000000L) + "\nОДОБРЕНО";
        return new TransactionResult(0, 0, "00", "00", String.valueOf(number), slip);
    }

    private void notifyState(State state, String message) {
        for (StateCallback callback : callbacks) {
            callback.onStateChanged(state.getCode(), message);
        }
    }
}
