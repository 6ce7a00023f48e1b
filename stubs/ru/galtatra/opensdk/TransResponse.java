// Stand-in for ru.galtatra.opensdk.TransResponse of the Galtatra open SDK: the common part of every
// response the payment application returns.
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * Response code 0 means approved; any other code comes with a message. The transaction id names
 * the operation at the payment application, for a later refund or cancel.
 */
public abstract class TransResponse implements Serializable {

    private int rspCode;
    private String rspMsg;
    private String transactionId;

    TransResponse() {
    }

    abstract boolean checkArgs();

    abstract int getType();

    protected void fromBundle(Bundle bundle) {
        rspCode = IntentUtil.getIntExtra(bundle, "response_code");
        rspMsg = IntentUtil.getStringExtra(bundle, "response_message");
        transactionId = IntentUtil.getStringExtra(bundle, "transaction_id");
    }

    @NonNull
    protected Bundle toBundle(@NonNull Bundle bundle) {
        bundle.putInt("command_type", getType());
        bundle.putInt("response_code", rspCode);
        bundle.putString("response_message", rspMsg);
        bundle.putString("transaction_id", transactionId);
        return bundle;
    }

    /**
     * Sets the code and message of a response the SDK builds itself, e.g. when the payment
     * application returned nothing.
     */
    void setResult(int rspCode, String rspMsg) {
        this.rspCode = rspCode;
        this.rspMsg = rspMsg;
    }

    public String toLog() {
        StringBuilder text = new StringBuilder();
        text.append(String.format("Command Type: %d", getType()));
        text.append(String.format("\nResponse Code: %d", getRspCode()));
        if (rspMsg != null && rspMsg.length() > 0) {
            text.append(String.format("\nResponse Message: %s", rspMsg));
        }
        if (transactionId != null && transactionId.length() > 0) {
            text.append(String.format("\nTransaction ID: %s", transactionId));
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return "command_type: " + getType() + "\n" +
                "response_code: " + rspCode + "\n" +
                "response_message: " + rspMsg + "\n" +
                "transaction_id: " + transactionId;
    }

    public int getRspCode() {
        return rspCode;
    }

    public String getRspMsg() {
        return rspMsg;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
