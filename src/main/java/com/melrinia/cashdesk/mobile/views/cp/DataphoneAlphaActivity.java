/*
 * Makes a card payment or a settlement through AlphaBankClient. The client is created in onCreate
 * with this activity as its Listener and is unbound in onDestroy. Work starts in onConnected, a
 * Listener callback that the retry button also calls, and runs on a background executor. A payment
 * with result code "000" returns a slip text and the transactionId "reference/invoice". Failures
 * are logged and the retry button is shown. onOperationStatus routes status lines from the client
 * and from this class into the log view.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.AlphaBankClient;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.util.AsyncExecutor;

import app.resources.LayoutIds2;
import app.resources.StringIds2;
import app.resources.ViewIds;

import ui.BaseActivity;

import app.util.SnackbarUtils;

public class DataphoneAlphaActivity extends BaseActivity implements AlphaBankClient.Listener {
   /**
    * Set in onCreate and nulled in onDestroy; waitForConnection polls it for non-null.
    */
   private AlphaBankClient dataphone;
   private BigDecimal amount;
   private boolean isSettlement;

   private TextView logView;
   private ProgressBar progressBar;
   private Button retryButton;
   private Timer timeoutTimer;

   /**
    * synchronized together with cancelTimeout, so calls from the executor and the timer threads do
    * not interleave on timeoutTimer. The delay is 330000 ms, and on expiry only a status line is
    * posted.
    */
   private synchronized void startTimeout() {
      cancelTimeout();
      timeoutTimer = new Timer();
      timeoutTimer.schedule(new TimerTask() {
         @Override public void run() {
            onOperationStatus("Таймаут ожидания ответа от банковского приложения");
         }
      }, 5 * 60 * 1000 + 30000);
   }

   /**
    * Builds the plain-text slip. Fields wrapped in a null check appear only when present; the
    * others are always printed and show "null" when missing. Two signature lines close the slip.
    */
   private String buildSlip(Map params) {
      return "MASKED NUMBER: " + params.get("masked_number") + "\n" +
             "CARDHOLDER NAME: " + params.get("card_holder_name") + "\n" +
             "REFERENCE NUMBER: " + params.get("reference_number") + "\n" +
             "TRANSACTION NUMBER: " + params.get("transaction_number") + "\n" +
             (params.get("amount") != null ? "AMOUNT: " + params.get("amount") + "\n" : "") +
             (params.get("tid") != null ? "TID: " + params.get("tid") + "\n" : "") +
             (params.get("mid") != null ? "MID: " + params.get("mid") + "\n" : "") +
             "AID: " + params.get("aid") + "\n" +
             "TSI: " + params.get("tsi") + "\n" +
             "TVR: " + params.get("tvr") + "\n" +
             "CVM: " + params.get("cvm") + "\n" +
             "CVM RESULT: " + params.get("cvm_result") + " \n" +
             (params.get("merchant_name") != null ? "MERCHANT_NAME: " + params.get("merchant_name") + "\n" : "") +
             (params.get("merchant_address") != null ? "MERCHANT_ADDRESS: " + params.get("merchant_address") + "\n" : "") +
             (params.get("merchant_tax") != null ? "MERCHANT_TAX: " + params.get("merchant_tax") + "\n" : "") +
             (params.get("date") != null ? "DATE: " + params.get("date") + "\n" : "") +
             " \n" +
             " \n" +
             " \n" +
             "      ____________________      \n" +
             "        подпись клиента        \n" +
             " \n" +
             " \n" +
             "      ____________________      \n" +
             "        подпись кассира        \n";
   }

   private synchronized void cancelTimeout() {
      if(timeoutTimer != null) {
         timeoutTimer.cancel();
         timeoutTimer.purge();
         timeoutTimer = null;
      }
   }

   // waits up to 10 seconds for the acquiring client to be created
   private boolean waitForConnection() {
      // The deadline is 10000 ms from now, checked every 50 ms, which allows about 200 checks.
      long timeout =  System.currentTimeMillis() + 10 * 1000;
      while (System.currentTimeMillis() < timeout) {
         if(dataphone != null) return true;
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
      // On timeout a status line is logged and false is returned, so the caller stops.
      onOperationStatus("Таймаут подключения к приложению эквайринга");
      return false;
   }

   /**
    * Serves as both the Listener callback and this class's own status output; posting to the UI
    * thread lets any thread call it.
    */
   @Override public void onOperationStatus(final String text) {
      runOnUiThread(new Runnable() {
         @Override public void run() {
            logView.append(text + "\n");
         }
      });
   }

   @Override public void onConnected() {
      if(isSettlement) {
         App.executeAsync(new AsyncExecutor.RunnableEx() {
            @Override public void run() throws RemoteException {
               // Settlement calls getSettings before reconcile; the outcome only shows in a
               // snackbar, with no setResult and no retry button. A RemoteException propagates out
               // of run to the executor.
               if(!waitForConnection()) return;
               dataphone.getSettings();
               Map res = dataphone.reconcile();
               // Whether error_description is present decides which message appears.
               if(res.get("error_description") != null) {
                  SnackbarUtils.showShortSnackbar(DataphoneAlphaActivity.this, (String) res.get("error_description"));
               }
               else {
                  SnackbarUtils.showShortSnackbar(DataphoneAlphaActivity.this, App.getInstance().getString(StringIds2.settlement_completed));
               }
            }
         });
      }
      else {
         App.executeAsync(new AsyncExecutor.RunnableEx() {
            @Override public void run() {
               // The timer starts before the connection wait, so the wait counts toward the
               // timeout; a failed wait cancels it straight away.
               startTimeout();
               if(!waitForConnection()) {
                  cancelTimeout();
                  return;
               }
               try {
                  // The amount is passed as a double; all other arguments are null.
                  Map res = dataphone.pay(amount.doubleValue(), null, null, null, null, null, null, null, null, null);
                  String errorCode = (String) res.get("result_code");
                  // Only the exact code "000" counts as success; a null code or any other code is
                  // a failure.
                  if(errorCode != null && errorCode.equals("000")) {
                     runOnUiThread(new Runnable() {
                        @Override public void run() {
                           Intent data = new Intent();
                           data.putExtra("slip", buildSlip(res));
                           // Reference "123" with invoice "7" gives "123/7"; a missing part
                           // appears as "null".
                           data.putExtra("transactionId", res.get("reference_number") + "/" + res.get("invoice_number"));
                           setResult(RESULT_OK, data);
                           finish();
                        }
                     });
                  }
                  else {
                     // Same pattern as the result code: "code description", or the description
                     // alone when the code is null.
                     String error = errorCode != null ? errorCode + " " + res.get("error_description")
                                                      : (String) res.get("error_description");
                     onOperationStatus(error);
                     showRetry();
                  }
               }
               catch (RemoteException e) {
                  // A RemoteException logs its message and offers a retry, like a declined payment.
                  onOperationStatus(e.getMessage());
                  showRetry();
               }
               finally {
                  // Runs for every outcome, success included, so no timeout line appears after the
                  // answer.
                  cancelTimeout();
               }
            }
         });
      }
   }

   /**
    * Hides the progress and offers the retry button again, on the UI thread.
    */
   private void showRetry() {
      runOnUiThread(new Runnable() {
         @Override public void run() {
            progressBar.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
         }
      });
   }

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(LayoutIds2.ctrl_fragment);
      setupToolbarWithSubtitle(getString(StringIds2.dataphone_alpha_title), null, true);
      getLayoutInflater().inflate(LayoutIds2.dataphone_log, (ViewGroup) findViewById(ViewIds.fragment_container));
      // amount is read as a BigDecimal extra; settlement defaults to false.
      amount = (BigDecimal) getIntent().getExtras().get("amount");
      isSettlement  = getIntent().getExtras().getBoolean("settlement", false);
      logView = (TextView) findViewById(ViewIds.d_log);
      progressBar = (ProgressBar) findViewById(ViewIds.progress);
      retryButton = (Button) findViewById(ViewIds.d_retry);
      // Retry resets the UI and clears the log, then reruns onConnected with the same amount.
      retryButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            progressBar.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            logView.getEditableText().clear();
            onConnected();
         }
      });
      // Created after the views and extras are read; this activity is passed in as its Listener,
      // so status and connection callbacks arrive here.
      dataphone = new AlphaBankClient(this, this);
   }

   @Override public void onDestroy() {
      super.onDestroy();
      cancelTimeout();
      // The reference is nulled after unbind, so a task still polling in waitForConnection sees no
      // client.
      dataphone.unbind();
      dataphone = null;
   }
}
