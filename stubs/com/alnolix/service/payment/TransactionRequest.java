// Stand-in for com.alnolix.service.payment.TransactionRequest, the parcelable payment request of
// the Ingenico AAR payment service.
package com.alnolix.service.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * A payment to run on one terminal id. The action is one of the TransactionAction strings, the
 * amount is in major units of the currency.
 */
public class TransactionRequest implements Parcelable {

    private String action;
    private BigDecimal amount;
    private String tid;
    private Currency currency;

    public TransactionRequest() {
    }

    protected TransactionRequest(Parcel in) {
        action = in.readString();
        String value = in.readString();
        amount = value != null ? new BigDecimal(value) : null;
        tid = in.readString();
        String code = in.readString();
        currency = code != null ? Currency.getInstance(code) : null;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(amount != null ? amount.toPlainString() : null);
        dest.writeString(tid);
        dest.writeString(currency != null ? currency.getCurrencyCode() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TransactionRequest> CREATOR = new Creator<TransactionRequest>() {
        @Override
        public TransactionRequest createFromParcel(Parcel in) {
            return new TransactionRequest(in);
        }

        @Override
        public TransactionRequest[] newArray(int size) {
            return new TransactionRequest[size];
        }
    };
}
