// Stand-in for pos.TransactionResult, the parcelable result of the SmartSky POS client library.
package pos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of one SmartSky transaction. resultCode is the library's own code (0 when the
 * transaction ran), responseCode and bankResponseCode the host's answer ("00" approved); status is
 * 0 once the transaction has completed.
 */
public class TransactionResult implements Parcelable {

    private final int status;
    private final int resultCode;
    private final String responseCode;
    private final String bankResponseCode;
    private final String transactionId;
    private final String slip;

    public TransactionResult(int status, int resultCode, String responseCode, String bankResponseCode,
                             String transactionId, String slip) {
        this.status = status;
        this.resultCode = resultCode;
        this.responseCode = responseCode;
        this.bankResponseCode = bankResponseCode;
        this.transactionId = transactionId;
        this.slip = slip;
    }

    protected TransactionResult(Parcel in) {
        status = in.readInt();
        resultCode = in.readInt();
        responseCode = in.readString();
        bankResponseCode = in.readString();
        transactionId = in.readString();
        slip = in.readString();
    }

    public int getStatus() {
        return status;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getBankResponseCode() {
        return bankResponseCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getSlip() {
        return slip;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(resultCode);
        dest.writeString(responseCode);
        dest.writeString(bankResponseCode);
        dest.writeString(transactionId);
        dest.writeString(slip);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TransactionResult> CREATOR = new Creator<TransactionResult>() {
        @Override
        public TransactionResult createFromParcel(Parcel in) {
            return new TransactionResult(in);
        }

        @Override
        public TransactionResult[] newArray(int size) {
            return new TransactionResult[size];
        }
    };
}
