// Stand-in for pos.Receipt, the parcelable reconciliation receipt of the SmartSky POS client
// library.
package pos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a reconciliation (day close): resultCode 0 on success, the slip to print and a message
 * explaining a failure.
 */
public class Receipt implements Parcelable {

    private final int resultCode;
    private final String message;
    private final String slip;

    public Receipt(int resultCode, String message, String slip) {
        this.resultCode = resultCode;
        this.message = message;
        this.slip = slip;
    }

    protected Receipt(Parcel in) {
        resultCode = in.readInt();
        message = in.readString();
        slip = in.readString();
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public String getSlip() {
        return slip;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeString(message);
        dest.writeString(slip);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel in) {
            return new Receipt(in);
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };
}
