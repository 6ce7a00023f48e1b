// Stand-in for the service of the SmartSky acquiring application (package com.elnodex.smartskypos).
// It is ready at once and approves every payment, cancel, refund and reconciliation.
package com.elnodex.smartskypos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.elnodex.smartskyposlib.SmartSkyPosService;
import com.elnodex.smartskyposlib.State;
import com.elnodex.smartskyposlib.StateCallback;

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
            return new Receipt(0, "ИТОГИ СОВПАЛИ", "СВЕРКА ИТОГОВ\nИТОГИ СОВПАЛИ");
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
