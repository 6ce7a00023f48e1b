// Stand-in for com.alnolix.service.batch.BatchCloseRequest, the parcelable settlement request of
// the Ingenico AAR batch service.
package com.alnolix.service.batch;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Closes the batches of the given types on one terminal id.
 */
public class BatchCloseRequest implements Parcelable {

    private String tid;
    private Set<String> types = new LinkedHashSet<>();

    public BatchCloseRequest() {
    }

    protected BatchCloseRequest(Parcel in) {
        tid = in.readString();
        List<String> list = new ArrayList<>();
        in.readStringList(list);
        types = new LinkedHashSet<>(list);
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public Set<String> getTypes() {
        return types;
    }

    public void setTypes(Set<String> types) {
        this.types = new LinkedHashSet<>(types);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tid);
        dest.writeStringList(new ArrayList<>(types));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BatchCloseRequest> CREATOR = new Creator<BatchCloseRequest>() {
        @Override
        public BatchCloseRequest createFromParcel(Parcel in) {
            return new BatchCloseRequest(in);
        }

        @Override
        public BatchCloseRequest[] newArray(int size) {
            return new BatchCloseRequest[size];
        }
    };
}
