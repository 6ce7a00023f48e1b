// Stand-in for com.alnolix.service.batch.OnBatchCloseResultListener.
// The AIDL contract of a bank application that is not available here; only the calls this app
// makes are declared.
package com.alnolix.service.batch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * Receives the outcome of a batch close: Activity.RESULT_OK (-1) on success, with one entry per
 * closed batch.
 */
public interface OnBatchCloseResultListener extends IInterface {

    String DESCRIPTOR = "com.alnolix.service.batch.OnBatchCloseResultListener";

    void onCompleted(int resultCode, List results) throws RemoteException;

    abstract class Stub extends Binder implements OnBatchCloseResultListener {

        static final int TRANSACTION_onCompleted = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, an object in this process is used directly, and a remote
         * binder is wrapped in a Proxy that marshals each call.
         */
        public static OnBatchCloseResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OnBatchCloseResultListener) {
                return (OnBatchCloseResultListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    onCompleted(data.readInt(), data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OnBatchCloseResultListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCompleted(int resultCode, List results) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    data.writeList(results);
                    remote.transact(TRANSACTION_onCompleted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
