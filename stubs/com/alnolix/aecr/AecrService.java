// Stand-in for the services of the Ingenico AAR payment application (package com.alnolix.aecr). It
// behaves like a terminal with one terminal id that approves every purchase and batch close.
package com.alnolix.aecr;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.alnolix.service.batch.BatchCloseRequest;
import com.alnolix.service.batch.BatchService;
import com.alnolix.service.batch.OnBatchCloseResultListener;
import com.alnolix.service.payment.OnTransactionResultListener;
import com.alnolix.service.payment.PaymentData;
import com.alnolix.service.payment.PaymentService;
import com.alnolix.service.payment.TidInfo;
import com.alnolix.service.payment.TransactionRequest;
import com.alnolix.service.transactions.TransactionLogService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One service answers the payment, batch and transaction log actions; the bind action picks the
 * binder. Outcomes are reported to the registered listeners on a separate thread.
 */
public class AecrService extends Service {

    private static final String TID = "00000001";

    private final List<OnTransactionResultListener> paymentListeners = new CopyOnWriteArrayList<>();
    private final List<OnBatchCloseResultListener> batchListeners = new CopyOnWriteArrayList<>();
    private final List<String> batch = new CopyOnWriteArrayList<>();
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 1000000L);

    private final PaymentService.Stub paymentBinder = new PaymentService.Stub() {
        @Override
        public List<TidInfo> getTids() {
            return Collections.singletonList(new TidInfo(TID));
        }

        @Override
        public void pay(TransactionRequest request) {
            new Thread(() -> completePayment(request)).start();
        }

        @Override
        public void addOnTransactionResultListener(OnTransactionResultListener listener) {
            paymentListeners.add(listener);
        }

        @Override
        public void removeOnTransactionResultListener(OnTransactionResultListener listener) {
            paymentListeners.remove(listener);
        }
    };

    private final BatchService.Stub batchBinder = new BatchService.Stub() {
        @Override
        public void closeBatch(BatchCloseRequest request) {
            new Thread(() -> completeBatchClose(request)).start();
        }

        @Override
        public void addBatchCloseListener(OnBatchCloseResultListener listener) {
            batchListeners.add(listener);
        }
    };

    private final TransactionLogService.Stub transactionLogBinder = new TransactionLogService.Stub() {
    };

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if ("com.alnolix.service.batch.BATCH_SERVICE".equals(action)) {
            return batchBinder;
        }
        if ("com.alnolix.service.transactions.TRANSACTION_LOG_SERVICE".equals(action)) {
            return transactionLogBinder;
        }
        return paymentBinder;
    }

    /**
     * A purchase on the known terminal id is approved (code 0); anything else is declined.
     */
    private void completePayment(TransactionRequest request) {
        boolean approved = TID.equals(request.getTid())
                && "com.alnolix.payment.PURCHASE".equals(request.getAction());
        PaymentData data = null;
        if (approved) {
            String reference = String.format(Locale.ROOT, "%012d", sequence.incrementAndGet());
            data = new PaymentData(reference, UUID.randomUUID().toString());
            batch.add(reference);
        }
        try {
            for (OnTransactionResultListener listener : paymentListeners) {
                listener.onComplete(approved ? 0 : 500, data);
            }
        } catch (RemoteException ignored) {
            // The client is gone; there is nobody left to tell.
        }
    }

    private void completeBatchClose(BatchCloseRequest request) {
        List<String> closed = new ArrayList<>(batch);
        batch.clear();
        int resultCode = TID.equals(request.getTid()) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        try {
            for (OnBatchCloseResultListener listener : batchListeners) {
                listener.onCompleted(resultCode, closed);
            }
        } catch (RemoteException ignored) {
            // The client is gone; there is nobody left to tell.
        }
    }
}
