// Stand-in for the Galtatra payment application (package ru.galtatra.basefinancialapp), which the
// Galtatra open SDK starts for result through its payment.entry URI. It answers each request as the
// terminal would: a sale is approved when its amount does not exceed the card's balance (else code
// 51), approved sales stay in the batch until a settlement closes it.
package galtatraapp;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The request comes as the extras of the intent the SDK started; the answer is the activity result
 * the application would set: RESULT_OK with command_type, response_code, response_message and
 * transaction_id.
 */
public class GaltatraPaymentApp {

    public static final String PACKAGE = "ru.galtatra.basefinancialapp";

    private final List<Long> batch = new ArrayList<>();
    private long cardBalance = Long.MAX_VALUE;
    private long sequence = 200000;

    /**
     * The balance, in minor units, of the card presented for the next sales.
     */
    public synchronized void setCardBalance(long minorUnits) {
        cardBalance = minorUnits;
    }

    /**
     * Amounts, in minor units, of the approved sales not yet settled.
     */
    public synchronized List<Long> getBatch() {
        return new ArrayList<>(batch);
    }

    public synchronized Instrumentation.ActivityResult answer(Intent request) {
        Bundle in = request.getExtras();
        int type = in.getInt("command_type");
        Bundle out = new Bundle();
        out.putInt("command_type", type);
        if (type == 2) {
            long amount = in.getLong("request_amount");
            if (amount > cardBalance) {
                out.putInt("response_code", 51);
                out.putString("response_message", "Недостаточно средств");
            } else {
                batch.add(amount);
                out.putInt("response_code", 0);
                out.putString("response_message", "Одобрено");
                out.putString("transaction_id", String.format(Locale.ROOT, "%012d", ++sequence));
            }
        } else if (type == 5) {
            long total = 0;
            for (long amount : batch) total += amount;
            out.putInt("response_code", 0);
            out.putString("response_message", String.format(Locale.ROOT, "Итоги совпали: %d на %d.%02d",
                    batch.size(), total / 100, total % 100));
            batch.clear();
        } else {
            out.putInt("response_code", 12);
            out.putString("response_message", "Операция не поддерживается");
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtras(out));
    }
}
