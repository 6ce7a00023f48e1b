// Stands in for the SoftPOS app (package com.tap2go.softpos) that the iBox SDK drives by intents
// (app.payment2.PaymentServiceImpl): it takes the started payment intent, charges the phone-tapped
// card through the iBox processing (the iBox API stand-in) and answers with the broadcast the SDK
// listens for.
package com.tap2go.softpos;

import android.content.Context;
import android.content.Intent;

import iboxserver.IboxApiServer;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Pays for the account the intent names (Login). An intent that carries an AccessCode other than
 * the one this app was set up with is answered ERROR with code 401; one without an AccessCode is
 * not checked. A payment ("acceptpayment") is answered FINISHED with the transaction's id when the
 * processing approves it for that account, else ERROR with code 5.
 */
public class SoftPosApp {

    public static final String PACKAGE = "com.tap2go.softpos";

    private final IboxApiServer processing;
    private final String accessCode;

    public SoftPosApp(IboxApiServer processing, String accessCode) {
        this.processing = processing;
        this.accessCode = accessCode;
    }

    /** The card tapped on the phone pays for the started payment. */
    public void tap(Context context, Intent started, String pan) throws Exception {
        if (!(PACKAGE + ".acceptpayment").equals(started.getAction())) {
            throw new IllegalArgumentException("Not a payment: " + started.getAction());
        }
        Intent answer = new Intent(PACKAGE + ".payment.NOTIFICATION");
        String code = started.getStringExtra("AccessCode");
        if (code != null && !code.equals(accessCode)) {
            answer.putExtra("Notification", "ERROR").putExtra("Data", "Неверный код доступа").putExtra("ErrorCode", 401);
        } else {
            JSONObject transaction = processing.chargeCard(started.getStringExtra("Login"), BigDecimal.valueOf(started.getDoubleExtra("Amount", 0)), pan);
            if (transaction == null) {
                answer.putExtra("Notification", "ERROR").putExtra("Data", "Отказ эмитента").putExtra("ErrorCode", 5);
            } else {
                answer.putExtra("Notification", "FINISHED").putExtra("Data", transaction.getString("ID"));
            }
        }
        context.sendBroadcast(answer);
    }
}
