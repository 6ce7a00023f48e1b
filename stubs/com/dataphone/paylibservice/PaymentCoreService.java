// Stand-in for the Dataphone payment core applications (RNCB, VTB, GPB and Alfa-Bank builds of
// com.dataphone...paylibservice). It behaves like a terminal with one card: a payment within the
// card's balance is approved and kept in the batch, a larger one declined ("051"); the RNCB report
// gives the batch's totals and closes it. Results are the maps those applications return, "000"
// meaning success.
package com.dataphone.paylibservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import app.payment.PaymentService2;
import rncb.RncbPaymentService;

/**
 * The RNCB build is bound with an action naming "rncb" and speaks RncbPaymentService; the other
 * builds speak PaymentService2. Both answer from the same simulated terminal.
 */
public class PaymentCoreService extends Service {

    private static final String PAYMENT_SERVICE2_DESCRIPTOR = "com.dataphone.paylibservice.vtb.IPaymentService";

    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 1000000L);
    private final Map<String, String> settings = new HashMap<>();
    private final List<Long> batch = new ArrayList<>();
    private volatile long cardBalance = Long.MAX_VALUE;

    private final RncbPaymentService.Stub rncbBinder = new RncbPaymentService.Stub() {
        @Override
        public Map pay(double amount, String orderNumber, String merchantName, String merchantUrl,
                       String merchantEmail, String merchantInnAddress, String paymentPurpose,
                       String paymentOwner, String additionalSlipFooter, String foreignPayService) {
            return payment(amount);
        }

        @Override
        public Map getReport() {
            Map<String, String> result = success();
            long total = 0;
            synchronized (batch) {
                for (long payment : batch) {
                    total += payment;
                }
                result.put("count", String.valueOf(batch.size()));
                batch.clear();
            }
            result.put("amount", String.format(Locale.ROOT, "%d.%02d", total / 100, total % 100));
            return result;
        }

        @Override
        public Map getSettings() {
            Map<String, String> result = success();
            result.putAll(settings);
            return result;
        }

        @Override
        public Map updateSettings(String filial, String kassa) {
            settings.put("filial", filial);
            settings.put("kassa", kassa);
            return success();
        }
    };

    private final PaymentService2Binder paymentService2Binder = new PaymentService2Binder();

    /**
     * In-process binder for PaymentService2, whose contract has no Stub of its own.
     */
    private class PaymentService2Binder extends Binder implements PaymentService2 {

        private Map lastTransaction;

        PaymentService2Binder() {
            attachInterface(this, PAYMENT_SERVICE2_DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Map getTerminalInfo() {
            Map<String, String> result = success();
            // Terminal and merchant ids are fixed values here, where a real payment application
            // reports the ones it was set up with.
            result.put("tid", "00000001");
            result.put("mid", "000000000000001");
            return result;
        }

        @Override
        public Map processPayment(double amount, String currency, String ref, String additionalData,
                                  String additionalData1, String additionalData2, String additionalData3,
                                  String additionalData4, String additionalData5, String additionalData6) {
            lastTransaction = payment(amount);
            return lastTransaction;
        }

        @Override
        public Map getLastTransaction() {
            return lastTransaction != null ? lastTransaction : success();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.contains("rncb")) {
            return rncbBinder;
        }
        return paymentService2Binder;
    }

    public void setCardBalance(long minorUnits) {
        cardBalance = minorUnits;
    }

    public List<Long> getBatch() {
        synchronized (batch) {
            return new ArrayList<>(batch);
        }
    }

    private Map<String, String> success() {
        Map<String, String> result = new HashMap<>();
        result.put("result_code", "000");
        return result;
    }

    private Map<String, String> payment(double amount) {
        long minorUnits = Math.round(amount * 100);
        if (minorUnits > cardBalance) {
            Map<String, String> declined = new HashMap<>();
            declined.put("result_code", "051");
            declined.put("error_description", "ОТКАЗ: НЕДОСТАТОЧНО СРЕДСТВ");
            return declined;
        }
        synchronized (batch) {
            batch.add(minorUnits);
        }
        long number = sequence.incrementAndGet();
        Map<String, String> result = success();
        // The masked number and cardholder name are made up from the sequence counter, where a
        // real terminal reports those of the card it read.
        result.put("masked_number", "************" + String.format(Locale.ROOT, "%04d", number % 10000L));
        result.put("card_holder_name", "CARDHOLDER");
        result.put("reference_number", String.format(Locale.ROOT, "%012d", number));
        result.put("transaction_number", String.valueOf(number));
        result.put("invoice_number", String.format(Locale.ROOT, "%06d", number % 1000000L));
        result.put("amount", String.format(Locale.ROOT, "%.2f", amount));
        result.put("tid", "00000001");
        result.put("mid", "000000000000001");
        result.put("aid", "A0000006581010");
        result.put("tsi", "E800");
        result.put("tvr", "0000000000");
        result.put("cvm", "NO CVM");
        result.put("cvm_result", "000000");
        result.put("date", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(new Date()));
        return result;
    }
}
