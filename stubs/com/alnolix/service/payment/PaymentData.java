// Stand-in for com.alnolix.service.payment.PaymentData, the parcelable result of an Ingenico AAR
// payment. Only the fields this app reads are carried.
package com.alnolix.service.payment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies a completed payment: the host's transaction reference and the terminal's own uuid.
 */
public class PaymentData implements Parcelable {

    private String transactionReference;
    private String uuid;

    public PaymentData(String transactionReference, String uuid) {
        this.transactionReference = transactionReference;
        this.uuid = uuid;
    }

    protected PaymentData(Parcel in) {
        transactionReference = in.readString();
        uuid = in.readString();
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionReference);
        dest.writeString(uuid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PaymentData> CREATOR = new Creator<PaymentData>() {
        @Override
        public PaymentData createFromParcel(Parcel in) {
            return new PaymentData(in);
        }

        @Override
        public PaymentData[] newArray(int size) {
            return new PaymentData[size];
        }
    };
}
