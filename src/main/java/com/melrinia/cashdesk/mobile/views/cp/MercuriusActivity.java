/*
 * Runs a card payment or a settlement report through an external cashbox app, reached by
 * ACTION_VIEW intents and chained with startActivityForResult. Creation reads the amount, the
 * settlement flag and the JSON settings from the launching intent, then asks for a login at once.
 * handleResult switches on the request code: a successful login leads to either a purchase or a
 * reconciliation fetch, depending on reviseMode. A successful purchase returns a formatted slip
 * and the RRN to the caller, while a reconciliation result is printed and the activity closes. The
 * start button reruns the chain after a failed purchase, and destruction always sends a logout
 * request.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.MercuriusSettings;

import app.logging.ServerLogger;

import app.resources.ViewIds;
import app.resources.StringIds;
import app.resources.LayoutIds;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import app.printer.ReceiptBuilder;

import print.jobs.TextPrintTask;

import app.util.DateFormats;
import app.util.MoneyMath;
import app.util.SnackbarUtils;

import json.JsonUtils;

import ui.BaseActivity;

public class MercuriusActivity extends BaseActivity {
	
	private ProgressBar progressBar;
	private Button startButton;
	private TextView logView;
	/**
	 * Supplies the login and password for every startLogin call, so it must be parsed before the
	 * first call at the end of onCreate.
	 */
	private MercuriusSettings settings;
	
	private BigDecimal amount;
	/**
	 * Set only when the launching intent has settlement=true; after a successful login it picks
	 * fetchRevise (1005) over purchase (1001).
	 */
	private boolean reviseMode;
	private boolean settlement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_mercurius);
		setupToolbarWithSubtitle(getString(StringIds.title_activity_mercurius), null, true);
		
		getLayoutInflater().inflate(LayoutIds.activity_choose_cashpayment_info, (ViewGroup)findViewById(ViewIds.mainWrapper));

		logView = (TextView)findViewById(ViewIds.logText);
		
		progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
		
		
		startButton = (Button) findViewById(ViewIds.startButton);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App app = App.getInstance();
				
				// The network check runs before any UI change, so without a connection the button
				// stays visible and can be pressed again after the snackbar.
				if(!app.isNetworkAvailable()){
					SnackbarUtils.showIndefiniteSnackbar(
							MercuriusActivity.this, 
							getString(StringIds.select_operation_error_no_network));
					return;
				}
				
				// Hiding the button while the progress bar shows keeps a second chain from
				// starting; the log is cleared so only this attempt's messages remain.
				progressBar.setVisibility(View.VISIBLE);
				startButton.setVisibility(View.GONE);
				logView.getEditableText().clear();
				
				startLogin();
			}
		});
		
		Bundle extras = getIntent().getExtras();
		// The amount arrives as a BigDecimal extra and is used only on the purchase path.
		amount = (BigDecimal) extras.get("amount");
		settlement = extras.getBoolean("settlement", false);
		settings = MercuriusSettings.fromJson(extras.getString("settings"));

		if(!settlement){
			ServerLogger.instance.write("MERCIRIUS start payment " + amount);
		} else {
			ServerLogger.instance.write("MERCIRIUS start printZReport");
			reviseMode = true;
		}
		
		appendLog("Авторизация ...");
		
		startLogin();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes from 1001 upward go to handleResult, which acts only on 1001, 1004 and 1005; lower
		// codes go to the base class.
		if(requestCode>=1001)
			handleResult(requestCode, resultCode, data);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onDestroy () {
        super.onDestroy();
        ServerLogger.instance.write("MERCIRIUS logout");
        // Each destruction, including after a finished purchase or print, launches a logout
        // request without waiting for a result.
        Intent intent = createCashboxIntent();
        intent.putExtra("action", "logout");
        startActivity(intent);
    }
	
    private Intent createCashboxIntent() {
    	Uri uri = Uri.parse("prinetec://cashbox.emoney");
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private void startLogin() {
    	ServerLogger.instance.write("MERCIRIUS login");
    	Intent intent = createCashboxIntent();
        intent.putExtra("action", "login");
        intent.putExtra("login", settings.getLogin());
        intent.putExtra("password", settings.getPassword());
        // Code 1004 marks the login step; handleResult starts the next step only on RESULT_OK.
        startActivityForResult(intent, 1004);
    }
    
    private void appendLog(String line) {
		logView.append(line + "\n");
	}

    // Request codes: 1004 - login, 1001 - purchase, 1005 - revise (settlement)
    public void handleResult(int reqCode, int resCode, final Intent data) {
    	
    	ServerLogger.instance.write("MERCIRIUS response reqC=" + reqCode + " resC=" + resCode);
		
    	if(reqCode==1001) {
    		if (resCode == RESULT_OK) {
				// The receipt is a JSON object of string values; its rrn becomes the caller's
				// transactionId and the whole map feeds buildSlip.
				String reference = data.getStringExtra("reference");
				String receipt = data.getStringExtra("receipt");
				
				ServerLogger.instance.write("MERCIRIUS receipt " + receipt);
				ServerLogger.instance.write("MERCIRIUS reference " + reference);
				
				Map<String, String> resp = JsonUtils.parseMap(receipt, String.class, String.class);
	
				Intent intent = new Intent();
				intent.putExtra("slip",buildSlip(resp));
				intent.putExtra("transactionId",resp.get("rrn"));
				setResult(RESULT_OK, intent);
				finish();
				
			} else {
				// On any non-OK purchase result the code and message are logged and the button
				// comes back, so pressing it restarts from login, not from the purchase.
				String message = data.getStringExtra("message");
				String code = data.getStringExtra("code");
				
				appendLog(code + ": " + message);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						startButton.setVisibility(View.VISIBLE);
					}
				});
			}
    	} 
    	else if (reqCode==1005){
    		if (resCode == RESULT_OK) {
	    		String reviseData = data.getStringExtra("reviseData");
	    		
	    		ServerLogger.instance.write("MERCIRIUS reviseData " + reviseData);
	    		
				// Values stay as Object because the types are mixed: responseCode goes through
				// String.valueOf, while terminalId and merchantNo are cast and must be strings.
				Map<String,Object> map = JsonUtils.parseMap(reviseData, String.class, Object.class);
				
				ReceiptBuilder receiptBuilder = new ReceiptBuilder(32);
				receiptBuilder.addCenteredLine("Сверка итогов");
				receiptBuilder.addCenteredLine(DateFormats.dottedDateFormat().format(new Date()));
				receiptBuilder.addCenteredLine(DateFormats.timeFormat().format(new Date()));
				receiptBuilder.addNewLines(1);
				receiptBuilder.addLeftRight("Терминал:",(String)map.get("terminalId"));
				receiptBuilder.addLeftRight("Продавец:",(String)map.get("merchantNo"));
				receiptBuilder.addLeftRight("RC:",String.valueOf(map.get("responseCode")));
				receiptBuilder.addLeftRight("ПРОДАНО:",map.get("transactionAmount_2") + " RUR");
				receiptBuilder.addLeftRight("ИТОГО:",map.get("transactionAmount") + " RUR");
				
				ServerLogger.instance.write("MERCIRIUS reviseData " + receiptBuilder.build());
				
				// The same text that was just logged is printed, and finish is called right after
				// execute.
				TextPrintTask t = new TextPrintTask(receiptBuilder.build());
					t.execute();
					
				finish();
    		}
		}
    	else if(reqCode==1004) {
    		if (resCode == RESULT_OK) {
	    		appendLog("Авторизация прошла успешно");
	    		
	    		Intent intent = createCashboxIntent();
	    	
	    		// The login result itself carries nothing; the next step depends only on the flag
	    		// set in onCreate.
	    		if(reviseMode) {
	    			ServerLogger.instance.write("MERCIRIUS fetchRevise");
					intent.putExtra("action", "fetchRevise");
					startActivityForResult(intent, 1005);
		    	} 
		    	else {
		    		ServerLogger.instance.write("MERCIRIUS purchase");
		    		intent.putExtra("action", "purchase");
			        // The amount is sent as a decimal string of MoneyMath's minor units, not as
			        // the BigDecimal.
			        intent.putExtra("amount", Long.toString(MoneyMath.toMinorUnits(amount)));
			        startActivityForResult(intent, 1001);
		    	}
    		}
    	}
    }
    
	
	/**
	 * Lays out the customer slip in a fixed order. Only dateTime and status are checked with
	 * containsKey, because replace and toUpperCase would throw on null; other missing keys go
	 * straight to the builder.
	 */
	private String buildSlip(Map<String, String> resp) {
		
		ReceiptBuilder receiptBuilder = new ReceiptBuilder(32);
		receiptBuilder.addCenteredLine(resp.get("bankAndMerchantName"));
		receiptBuilder.addNewLines(1);
		if(resp.containsKey("dateTime"))
			receiptBuilder.addCenteredLine(resp.get("dateTime").replace("T", ""));
		receiptBuilder.addCenteredLine("ЧЕК");
		receiptBuilder.addCenteredLine(resp.get("operationType"));
		receiptBuilder.addLeftRight("Терминал:",resp.get("terminalId"));
		receiptBuilder.addLeftRight("Карта:",resp.get("APN"));
		receiptBuilder.addRightAlignedLine(resp.get("card"));
		receiptBuilder.addNewLines(1);
		receiptBuilder.addLine("Сумма (Руб):");
		receiptBuilder.addCenteredLine(resp.get("totalAmount"));

		receiptBuilder.addLeftRight("Комиссия за операцию (Руб):",resp.get("commission"));
		
		if(resp.containsKey("status"))
			receiptBuilder.addCenteredLine(resp.get("status").toUpperCase());
		
		receiptBuilder.addLeftRight("Код проверки:",resp.get("verifyCode"));
		
		receiptBuilder.addLeftRight("RRN:",resp.get("rrn"));
		receiptBuilder.addLeftRight("AID:",resp.get("AID"));
		receiptBuilder.addLeftRight("TVR:",resp.get("TVR"));
		receiptBuilder.addNewLines(2);
		receiptBuilder.addLineFilledWith("_");
		receiptBuilder.addCenteredLine("подпись клиента");
		receiptBuilder.addNewLines(2);
		receiptBuilder.addLineFilledWith("_");
		receiptBuilder.addCenteredLine("подпись кассира (контролера)");
		
		// The checkInvoice value is printed last, below both signature lines.
		receiptBuilder.addCenteredLine(resp.get("checkInvoice"));
		
		
		return receiptBuilder.build();
	}   
}
