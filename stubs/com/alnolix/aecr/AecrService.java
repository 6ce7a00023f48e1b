// Stand-in for the services of the Ingenico AAR payment application (package com.alnolix.aecr). It
// behaves like a terminal with one terminal id: a purchase is approved when its amount does not
// exceed the card's balance (else code 51), approved purchases stay in the batch until it is closed.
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

import java.math.BigDecimal;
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
    private volatile BigDecimal cardBalance = null;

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

    /**
     * The balance of the card presented for the next purchases; null for no limit.
     */
    public void setCardBalance(BigDecimal balance) {
        cardBalance = balance;
    }

    /**
     * References of the approved purchases not yet closed.
     */
    public List<String> getBatch() {
        return new ArrayList<>(batch);
    }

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
     * A purchase on the known terminal id within the card's balance is approved (code 0); one over
     * the balance is declined with 51, anything else with 500.
     */
    private void completePayment(TransactionRequest request) {
        boolean approved = TID.equals(request.getTid())
                && "com.alnolix.payment.PURCHASE".equals(request.getAction());
        BigDecimal balance = cardBalance;
        boolean funded = balance == null || request.getAmount().compareTo(balance) <= 0;
        PaymentData data = null;
        if (approved && funded) {
            String reference = String.format(Locale.ROOT, "%012d", sequence.incrementAndGet());
            data = new PaymentData(reference, UUID.randomUUID().toString());
            batch.add(reference);
        }
        try {
            for (OnTransactionResultListener listener : paymentListeners) {
                listener.onComplete(!approved ? 500 : funded ? 0 : 51, data);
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
