/*
 * Carries out one card operation with a terminal reached at the host and port from
 * AzurPosSettings. onCreate reads the amount, the settlement flag and the settings JSON from the
 * extras, then calls onConnected. On a background executor, onConnected sends either an SRV
 * settlement request or a PUR purchase, and for a purchase reads packets until one carries
 * "approve". An approval returns the rrn as transactionId with RESULT_OK. A decline logs the error
 * and shows the retry button, which clears the log and runs onConnected again over the same
 * connection.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import azur.AzurConnection;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.AzurPosSettings;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.logging.ServerLogger;

import org.greenrobot.eventbus.util.AsyncExecutor;

import app.resources.LayoutIds2;
import app.resources.StringIds2;
import app.resources.ViewIds;

import ui.BaseActivity;

import app.util.MoneyMath;

public class AzurPOSActivity extends BaseActivity {
   private AzurPosSettings settings;
   private BigDecimal amount;
   private boolean isSettlement;
   /**
    * Opened by the first connect call and kept for the life of the activity, so retries reuse it;
    * closed in onDestroy.
    */
   private AzurConnection connection;

   private TextView logView;
   private ProgressBar progressBar;
   private Button retryButton;
   private Timer timeoutTimer;

   /**
    * Opens a connection only when none exists, so a second attempt goes over the one already open.
    */
   private void connect() {
      if(connection == null) {
         connection = new AzurConnection(settings.getHost(), settings.getPort());
         connection.connect();
      }
   }

   /**
    * Any earlier timer is cancelled first. The delay is 5*60*1000+30000 = 330000 ms, that is 5 min
    * 30 s; on expiry it only appends a log line and does not stop the read loop.
    */
   private void startTimeoutTimer() {
      cancelTimeoutTimer();
      timeoutTimer = new Timer();
      timeoutTimer.schedule(new TimerTask() {
         @Override public void run() {
            appendLog("Таймаут ожидания ответа от банковского приложения");
         }
      }, 5 * 60 * 1000 + 30000);
   }

   /**
    * REORDER_TO_FRONT brings the existing instance of this activity to the front and does not add
    * a new copy; called from the background worker once an operation ends.
    */
   private void restartActivity() {
      Intent intent = new Intent(this, getClass());
      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
   }

   private void cancelTimeoutTimer() {
      if(timeoutTimer != null) {
         timeoutTimer.cancel();
         // purge removes the cancelled tasks from the timer's queue.
         timeoutTimer.purge();
         timeoutTimer = null;
      }
   }

   public void onConnected() {
      // Settlement sends one request and reads one reply, whose content is ignored; the activity
      // is brought to the front after success and after failure alike.
      if(isSettlement) {
         App.executeAsync(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() {
               try {
                  connect();
                  Map packet = new HashMap();
                  packet.put("message_id", "SRV");
                  packet.put("ecr", "1");
                  packet.put("ern", 1);
                  packet.put("srv_subfunction", "2");
                  connection.send(packet);
                  connection.receive();
                  restartActivity();
               }
               catch (Throwable e) {
                  ServerLogger.instance.log(e);
                  restartActivity();
               }
            }
         });
      }
      else {
         App.executeAsync(new AsyncExecutor.RunnableEx() {
            @Override public void run() {
               try {
                  startTimeoutTimer();
                  connect();
                  // random 24-bit reference number of the purchase request
                  int ern = (new Random().nextInt() & 0x00FFFFFF);
                  Map packet = new HashMap();
                  packet.put("message_id", "PUR");
                  packet.put("ecr", "1");
                  packet.put("ern", ern);
                  packet.put("transaction_amount", MoneyMath.toMinorUnits(amount));
                  connection.send(packet);
                  // read terminal messages until the final approve/decline answer arrives
                  while (true) {
                     packet = connection.receive();
                     // Intermediate packets with a response_code are only logged; the loop goes on
                     // until an approve field arrives.
                     if(packet.containsKey("response_code")) {
                        Object responseCode = packet.get("response_code");
                        appendLog("Код ответа: " + responseCode);
                        appendLog("Сообщение: " + packet.get("visual_host_response"));
                     }
                     if(packet.containsKey("approve")) {
                        cancelTimeoutTimer();
                        // Only the exact string "Y" approves; any other value counts as a decline.
                        if("Y".equals(packet.get("approve"))) {
                           Intent data = new Intent();
                           // The rrn is cast to String and returned to the caller as the
                           // transactionId extra.
                           data.putExtra("transactionId", (String) packet.get("rrn"));
                           setResult(RESULT_OK, data);
                           finish();
                        }
                        else {
                           // The error reads "result_code error_description", or the description
                           // alone when there is no result_code; code "05" with description "X"
                           // gives "05 X".
                           String error = (String) packet.get("result_code");
                           if(error != null) {
                              error += " " + packet.get("error_description");
                           }
                           else {
                              error = (String) packet.get("error_description");
                           }
                           appendLog(error);
                           runOnUiThread(new Runnable() {
                              @Override public void run() {
                                 progressBar.setVisibility(View.GONE);
                                 retryButton.setVisibility(View.VISIBLE);
                              }
                           });
                        }
                        break;
                     }
                     // Every non-final packet restarts the 330000 ms timer, so the timeout
                     // measures silence between packets, not the length of the whole operation.
                     startTimeoutTimer();
                  }
                  // Reached after the final answer, for approvals and declines alike.
                  restartActivity();
               } catch (Throwable e) {
                  // On any failure the timer is stopped and the error is logged both to the server
                  // and on screen.
                  cancelTimeoutTimer();
                  ServerLogger.instance.log(e);
                  appendLog("Ошибка " + e.getMessage());
                  restartActivity();
               }
            }
         });
      }
   }

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(LayoutIds2.ctrl_fragment);
      setupToolbarWithSubtitle(getString(StringIds2.azur_pos_title), null, true);
      getLayoutInflater().inflate(LayoutIds2.code_log, (ViewGroup) findViewById(ViewIds.fragment_container));
      logView = (TextView) findViewById(ViewIds.d_log);
      progressBar = (ProgressBar) findViewById(ViewIds.progress);
      retryButton = (Button) findViewById(ViewIds.d_retry);
      Bundle args = getIntent().getExtras();
      // amount is read as a BigDecimal extra and settings as a JSON string; isSettlement defaults
      // to false.
      amount = (BigDecimal) args.get("amount");
      isSettlement  = args.getBoolean("settlement", false);
      settings = AzurPosSettings.fromJson(args.getString("settings"));
      // Retry resets the progress bar, button and log, then repeats the whole operation with the
      // same amount.
      retryButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            progressBar.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            logView.getEditableText().clear();
            onConnected();
         }
      });
      onConnected();
   }

   @Override public void onDestroy() {
      super.onDestroy();
      cancelTimeoutTimer();
      // Errors while closing are only logged, so the rest of teardown goes on.
      try {
         if(connection != null) {
            connection.close();
         }
      }
      catch (Throwable e) {
         ServerLogger.instance.log(e);
      }
   }

   /**
    * Can be called from any thread; the append is posted to the UI thread.
    */
   public void appendLog(final String text) {
      runOnUiThread(new Runnable() {
         @Override public void run() {
            logView.append(text + "\n");
         }
      });
   }
}
