// Stand-in for the Mercurius acquiring application that answers prinetec://cashbox.emoney intents
// (actions login, purchase, fetchRevise, logout). It keeps one account: a purchase needs a login
// with its password and is approved when its amount does not exceed the card's balance (else code
// 51); approved purchases stay in the batch until a revise (settlement) closes it.
package emoneyapp;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each request is the intent the cash desk started; the answer is the activity result the
 * application would set (logout is started without a result and answers null).
 */
public class CashboxEmoneyApp {

    public static final String TERMINAL_ID = "10020030";
    private static final String MERCHANT = "000000123456";

    private final String login;
    private final String password;
    private final List<Long> batch = new ArrayList<>();
    private long cardBalance = Long.MAX_VALUE;
    private long sequence = 300000;
    private boolean loggedIn;

    public CashboxEmoneyApp(String login, String password) {
        this.login = login;
        this.password = password;
    }

    /**
     * The balance, in minor units, of the card presented for the next purchases.
     */
    public synchronized void setCardBalance(long minorUnits) {
        cardBalance = minorUnits;
    }

    /**
     * Amounts, in minor units, of the approved purchases not yet revised.
     */
    public synchronized List<Long> getBatch() {
        return new ArrayList<>(batch);
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    public synchronized Instrumentation.ActivityResult answer(Intent request) {
        String action = request.getStringExtra("action");
        if ("logout".equals(action)) {
            loggedIn = false;
            return null;
        }
        if ("login".equals(action)) {
            loggedIn = login.equals(request.getStringExtra("login"))
                    && password.equals(request.getStringExtra("password"));
            return loggedIn ? result(Activity.RESULT_OK, new Intent()) : error("401", "Неверный логин или пароль");
        }
        if (!loggedIn) {
            return error("401", "Требуется авторизация");
        }
        if ("purchase".equals(action)) {
            long amount = Long.parseLong(request.getStringExtra("amount"));
            if (amount > cardBalance) {
                return error("51", "Недостаточно средств");
            }
            batch.add(amount);
            String rrn = String.format(Locale.ROOT, "%012d", ++sequence);
            Map<String, String> receipt = new LinkedHashMap<>();
            receipt.put("bankAndMerchantName", "БАНК / ТЕРМИНАЛ " + TERMINAL_ID);
            receipt.put("operationType", "ОПЛАТА");
            receipt.put("terminalId", TERMINAL_ID);
            receipt.put("APN", "VISA");
            receipt.put("card", "************1234");
            receipt.put("totalAmount", money(amount));
            receipt.put("commission", "0.00");
            receipt.put("status", "Одобрено");
            receipt.put("verifyCode", String.format(Locale.ROOT, "%06d", sequence % 1000000L));
            receipt.put("rrn", rrn);
            receipt.put("AID", "A0000000031010");
            receipt.put("TVR", "0000000000");
            receipt.put("checkInvoice", "Чек " + sequence);
            return result(Activity.RESULT_OK, new Intent().putExtra("reference", rrn)
                    .putExtra("receipt", new JSONObject(receipt).toString()));
        }
        if ("fetchRevise".equals(action)) {
            long total = 0;
            for (long amount : batch) total += amount;
            Map<String, Object> revise = new LinkedHashMap<>();
            revise.put("terminalId", TERMINAL_ID);
            revise.put("merchantNo", MERCHANT);
            revise.put("responseCode", 0);
            revise.put("transactionAmount_2", money(total));
            revise.put("transactionAmount", money(total));
            batch.clear();
            return result(Activity.RESULT_OK, new Intent().putExtra("reviseData", new JSONObject(revise).toString()));
        }
        return error("12", "Неизвестная операция");
    }

    private static String money(long minorUnits) {
        return String.format(Locale.ROOT, "%d.%02d", minorUnits / 100, minorUnits % 100);
    }

    private static Instrumentation.ActivityResult error(String code, String message) {
        return result(Activity.RESULT_CANCELED, new Intent().putExtra("code", code).putExtra("message", message));
    }

    private static Instrumentation.ActivityResult result(int code, Intent data) {
        return new Instrumentation.ActivityResult(code, data);
    }
}
