/*
 * Carries out one payment-terminal request per launch: onCreate builds a PaymentFacade over
 * Bluetooth, registers this activity as its message listener, and runs handleIntent on a new
 * background thread. handleIntent chooses a facade call from the launching intent's action string
 * and copies the returned PaymentResult fields into a response intent, replacing null strings with
 * "". It always sets transaction_response_code and, when present, error_description. It then
 * unregisters, disconnects, returns RESULT_OK and finishes. Facade messages reach the screen
 * through onMessage, which updates the progress views on the UI thread.
 */
package com.wellelia.paymentlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public final class PLMainActivity extends Activity implements MessageListener {

    /**
     * Assigned in onCreate before the worker thread starts, so handleIntent can assume it is
     * non-null; it is read from that worker thread.
     */
    PaymentFacade paymentService;

    /**
     * Double.parseDouble also accepts forms such as "NaN", "1e3" or " 5 ", so these count as
     * numbers here. A null argument would throw NullPointerException rather than return false, so
     * callers test for null first.
     */
    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Can be called from the worker thread, so the view changes are posted to the UI thread;
     * touching views directly from another thread is not allowed on Android.
     */
    private void showProgress(final String message, final boolean visibility) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
                progressBar.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
                ((TextView) findViewById(ViewIds.statusText)).setText(message);
            }
        });
    }

    /**
     * Every facade message shows the spinner; nothing in this class hides it before the activity
     * finishes.
     */
    @Override
    public void onMessage(String text) {
        showProgress(text, true);
    }

    /**
     * Left empty so the user cannot close the screen while a request is still being processed; the
     * activity ends only through handleIntent.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every branch assigns result, so the shared tail after the if-chain can always read code and
     * message. Unknown or missing actions produce code -1 with a message instead of throwing.
     */
    void handleIntent(Intent payload) {
        PaymentResult result;
        Intent response = new Intent();
        String action = payload.getAction();
        if (action == null) {
            result = new PaymentResult();
            result.code = -1;
            result.message = "Intent has no action";
        } else if (action.equals("com.sccp.gpb.emv.UPDATE_TERMINAL_SETTINGS")) {
            String mid = payload.getStringExtra("MID");
            result = paymentService.confirmWithCode(mid);
        } else if (action.equals("com.sccp.gpb.emv.UPDATE_FIRMWARE")) {
            String service_action = payload.getStringExtra("command");
            // A command of "GET" in any letter case selects reconcile; any other value, or no
            // command, selects getDeviceInfo.
            if (service_action != null && service_action.toUpperCase().equals("GET")) {
                result = paymentService.reconcile();
            } else {
                result = paymentService.getDeviceInfo();
            }
            String app_version = result.appVersion;
            response.putExtra("app_version", app_version != null ? app_version : "");
            String fw_version = result.firmwareVersion;
            response.putExtra("fw_version", fw_version != null ? fw_version : "");
            String serial_number = result.serialNumber;
            response.putExtra("serial_number", serial_number != null ? serial_number : "");
        } else if (action.equals("com.sccp.gpb.emv.CUTOVER")) {
            result = paymentService.purchase();
        } else if (action.equals("com.sccp.gpb.emv.RECONCILIATION")) {
            String amount_str = payload.getStringExtra("amount");
            // A present but non-numeric amount is rejected without calling the facade. A missing
            // amount falls through to getBalance.
            if (amount_str != null && !isNumber(amount_str)) {
                result = new PaymentResult();
                result.code = -1;
                result.message = "Invalid amount";
            } else if (amount_str != null) {
                double amount = Double.parseDouble(amount_str);
                result = paymentService.preauthorize(amount);
            } else {
                result = paymentService.getBalance();
            }
            // The fixed "0.00" pattern with English symbols always uses a dot and two decimals,
            // whatever the device locale. For example, 1234.5 becomes "1234.50" and there is no
            // grouping separator.
            response.putExtra("reconciliation_summary_local", new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH)).format(result.terminalTotal));
            response.putExtra("reconciliation_summary_bank", new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH)).format(result.hostTotal));
            response.putExtra("reconciliation_summary_difference", new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH)).format(result.totalsDifference));
            String slip = result.slip;
            response.putExtra("slip", slip != null ? slip : "");
        } else if (action.equals("com.sccp.gpb.emv.SIGN_ON")) {
            result = paymentService.settle();
        } else if (action.equals("com.sccp.gpb.emv.MAKE_PAYMENT")) {

            String amount_str = payload.getStringExtra("amount");
            // hasExtra tests only whether the key exists, so an "_ne" key overrides the plain
            // value even when its value is null. The same applies to the ref_1_ne to ref_4_ne keys
            // below.
            if (payload.hasExtra("amount_ne"))
                amount_str = payload.getStringExtra("amount_ne");

            String order_info = payload.getStringExtra("ref_1");
            String ref_2 = payload.getStringExtra("ref_2");
            String ref_3 = payload.getStringExtra("ref_3");
            String ref_4 = payload.getStringExtra("ref_4");

            if (payload.hasExtra("ref_1_ne"))
                order_info = payload.getStringExtra("ref_1_ne");
            if (payload.hasExtra("ref_2_ne"))
                ref_2 = payload.getStringExtra("ref_2_ne");
            if (payload.hasExtra("ref_3_ne"))
                ref_3 = payload.getStringExtra("ref_3_ne");
            if (payload.hasExtra("ref_4_ne"))
                ref_4 = payload.getStringExtra("ref_4_ne");

            String customer_email = payload.getStringExtra("customer_email");
            String mobile = payload.getStringExtra("mobile");
            String source = payload.getStringExtra("source");
            String extra = payload.getStringExtra("extra");
            String url_for_amount = payload.getStringExtra("url_for_amount_recalculation");
            String command = payload.getStringExtra("command");
            String original_transaction_number = payload.getStringExtra("original_transaction_number");
            String original_transaction_ref = payload.getStringExtra("original_transaction_ref");

            // When both original-transaction extras are present, this branch wins and the amount
            // is not validated at all.
            if (original_transaction_number != null && original_transaction_ref != null) {
                result = paymentService.sendCredentials(original_transaction_ref, original_transaction_number);
            } else if (amount_str != null && !isNumber(amount_str)) {
                result = new PaymentResult();
                result.code = -1;
                result.message = "Invalid amount";
            } else if(command != null && command.toLowerCase().equals("refund")) {
                // A refund with no amount extra goes to authorize with 0.0.
                double amount = amount_str != null ? Double.parseDouble(amount_str) : 0.0;
                result = paymentService.authorize(amount);
            } else {
                double amount = amount_str != null ? Double.parseDouble(amount_str) : 0.0;
                result = paymentService.pay(amount, url_for_amount, order_info, ref_2, ref_3, ref_4, customer_email, mobile, source, extra, null);
            }

            response.putExtra("command", command != null ? command : "");
            String amount = result.amount;
            response.putExtra("amount", amount != null ? amount : "");
            // order_info is always returned empty, whatever ref_1 carried in the request.
            response.putExtra("order_info", "");
            String aid = result.aid;
            response.putExtra("AID", aid != null ? aid : "");
            String slip = result.slip;
            response.putExtra("slip", slip != null ? slip : "");
            String tid = result.terminalId;
            response.putExtra("TID", tid != null ? tid : "");
            String mid = result.merchantId;
            response.putExtra("MID", mid != null ? mid : "");
            String auth_code = result.authCode;
            response.putExtra("auth_code", auth_code != null ? auth_code : "");
            String card_type = result.appLabel;
            // When the result has no application label, the card type is derived from the AID via
            // ReceiptFormatter.getCardScheme.
            response.putExtra("card_type", card_type != null ? card_type : ReceiptFormatter.getCardScheme(result.aid));
            String cc_name = result.cardholderName;
            response.putExtra("cc_name", cc_name != null ? cc_name : "");
            String cc_number = result.maskedNumber;
            response.putExtra("cc_number", cc_number != null ? cc_number : "");
            // "643" is sent only when an auth code came back; otherwise currency is empty.
            response.putExtra("currency", result.authCode != null ? "643" : "");
            String retrieval_reference_number = result.mobile;
            response.putExtra("mobile", retrieval_reference_number != null ? retrieval_reference_number : "");
            String email = result.customerEmail;
            response.putExtra("customer_email", email != null ? email : "");
            Integer code = result.code;
            // This key is overwritten by the common response-code step after the if-chain, because
            // putExtra replaces an existing key.
            response.putExtra("transaction_response_code", code != null ? code : "");
            String invoice_id = result.transactionNumber;
            response.putExtra("transaction_number", invoice_id != null ? invoice_id : "");
            String transaction_id = result.referenceNumber;
            response.putExtra("transaction_ref", transaction_id != null ? transaction_id : "");
            String ref1 = result.ref1;
            response.putExtra("ref_1", ref1 != null ? ref1 : "");
            String ref2 = result.ref2;
            response.putExtra("ref_2", ref2 != null ? ref2 : "");
            String ref3 = result.ref3;
            response.putExtra("ref_3", ref3 != null ? ref3 : "");
            String ref4 = result.ref4;
            response.putExtra("ref_4", ref4 != null ? ref4 : "");

            // EMV secondary data
            String tsi = result.tsi;
            response.putExtra("TSI", tsi != null ? tsi : "");
            String tvr = result.tvr;
            response.putExtra("TVR", tvr != null ? tvr : "");
            String cvm_result = result.cvmResult;
            response.putExtra("CVMResult", cvm_result != null ? cvm_result : "");
            String extra_result = result.extra;
            response.putExtra("extra", extra_result != null ? extra_result : "");

        } else if (action.equals("com.sccp.gpb.emv.REQUEST_REMOTE_OPERATIONS") || action.equals("com.sccp.gpb.emv.REQUEST_LAST_REMOTE_OPERATION")) {

            // The last-operation action uses getTrimmedReport; the list action uses getReport.
            // Both are serialized the same way.
            result = action.equals("com.sccp.gpb.emv.REQUEST_LAST_REMOTE_OPERATION") ? paymentService.getTrimmedReport() : paymentService.getReport();
            // Dates come out in GMT with a numeric offset, for example "2020-01-31T09:05:00+0000".
            // The pattern is built with Locale.US so its digits do not depend on the device
            // locale.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            ArrayList<String> remote_operations = new ArrayList<String>();
            // A null operations list yields zero lines, and an empty remote_operations list is
            // still returned.
            int items = result.operations != null ? result.operations.size() : 0;
            for (int i = 0; i < items; i++) {
                HistoryEntry operation = (HistoryEntry) result.operations.get(i);
                // Each line joins fields with ";" in this order: id, type, rrn, cardNumber,
                // status, authCode, type, date. Null fields become empty strings, so every line
                // has eight fields.
                String line = "" + (operation.id != null ? operation.id : "") + ";" + (operation.type != null ? operation.type : "") + ";" + (operation.rrn != null ? operation.rrn : "") + ";" + (operation.cardNumber != null ? operation.cardNumber : "") + ";" + (operation.status != null ? operation.status : "") + ";" + (operation.authCode != null ? operation.authCode : "") + ";" + (operation.type != null ? operation.type : "") + ";" + (operation.date != null ? format.format(operation.date) : "");
                remote_operations.add(line);
            }
            response.putStringArrayListExtra("remote_operations", remote_operations);
            String slip = result.slip;
            response.putExtra("slip", slip != null ? slip : "");

        } else if (action.equals("com.sccp.gpb.emv.REQUEST_AVAILABLE_MERCHANT_IDS")) {

            result = paymentService.refund();
            ArrayList<String> merchants = result.pairs;
            // An empty list is sent instead of null, so the caller always finds the key.
            response.putStringArrayListExtra("available_merchant_ids", merchants != null ? merchants : new ArrayList<String>());

        } else {
            result = new PaymentResult();
            result.code = -1;
            result.message = "Intent has unknown action";
        }
        // Code mapping examples: null gives "-1", 0 gives "000", and 51 gives "51". This runs for
        // every action, replacing any earlier value under this key.
        Integer code = result.code;
        if (code == null) {
            response.putExtra("transaction_response_code", "-1");
        } else {
            response.putExtra("transaction_response_code", code != 0 ? String.valueOf(result.code) : "000");
        }
        String error_description = result.message;
        if (error_description != null)
            response.putExtra("error_description", error_description);

        // Cleanup runs on the worker thread after the response is complete. Failures are reported
        // through the extras, never through the result code, which is always RESULT_OK.
        paymentService.removeListener(this);
        paymentService.disconnect();
        // setResult must come before finish, or the caller would not receive the response intent.
        this.setResult(Activity.RESULT_OK, response);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityMain);

        // Created with the application context rather than the activity, and always with a
        // Bluetooth pinpad connection.
        paymentService = new PaymentFacade(this.getApplicationContext(), PLPinpadConnectionType.Bluetooth);
        // Registered before the worker thread starts, so messages sent during handleIntent reach
        // onMessage.
        paymentService.addListener(this);

        // handleIntent runs off the main thread; its only UI work goes through showProgress, which
        // posts back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handleIntent(getIntent());
            }
        }).start();
    }
}
