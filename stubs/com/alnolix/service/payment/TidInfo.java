// Stand-in for com.alnolix.service.payment.TidInfo, the parcelable terminal id entry of the
// Ingenico AAR payment service.
package com.alnolix.service.payment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One terminal id (TID) the payment application is configured for.
 */
public class TidInfo implements Parcelable {

    private String tid;

    public TidInfo(String tid) {
        this.tid = tid;
    }

    protected TidInfo(Parcel in) {
        tid = in.readString();
    }

    public String getTid() {
        return tid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TidInfo> CREATOR = new Creator<TidInfo>() {
        @Override
        public TidInfo createFromParcel(Parcel in) {
            return new TidInfo(in);
        }

        @Override
        public TidInfo[] newArray(int size) {
            return new TidInfo[size];
        }
    };
}
