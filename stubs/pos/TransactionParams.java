// Stand-in for pos.TransactionParams, the parcelable request of the SmartSky POS client library.
package pos;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Parameters of one SmartSky transaction: the amount in roubles.
 */
public class TransactionParams implements Parcelable {

    private final BigDecimal amount;

    public TransactionParams(BigDecimal amount) {
        this.amount = amount;
    }

    protected TransactionParams(Parcel in) {
        String value = in.readString();
        amount = value != null ? new BigDecimal(value) : null;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount != null ? amount.toPlainString() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TransactionParams> CREATOR = new Creator<TransactionParams>() {
        @Override
        public TransactionParams createFromParcel(Parcel in) {
            return new TransactionParams(in);
        }

        @Override
        public TransactionParams[] newArray(int size) {
            return new TransactionParams[size];
        }
    };
}
