// Stand-in for com.alnolix.service.batch.BatchService (Ingenico AAR batch service).
// The AIDL contract of a bank application that is not available here; only the calls this app
// makes are declared.
package com.alnolix.service.batch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Batch (settlement) service of the com.alnolix.aecr application. closeBatch only starts the close;
 * the outcome arrives through the registered OnBatchCloseResultListener.
 */
public interface BatchService extends IInterface {

    String DESCRIPTOR = "com.alnolix.service.batch.BatchService";

    void closeBatch(BatchCloseRequest request) throws RemoteException;

    void addBatchCloseListener(OnBatchCloseResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements BatchService {

        static final int TRANSACTION_closeBatch = 1;
        static final int TRANSACTION_addBatchCloseListener = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, an object in this process is used directly, and a remote
         * binder is wrapped in a Proxy that marshals each call.
         */
        public static BatchService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof BatchService) {
                return (BatchService) iin;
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
                case TRANSACTION_closeBatch: {
                    data.enforceInterface(DESCRIPTOR);
                    closeBatch((data.readInt() != 0 ? BatchCloseRequest.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addBatchCloseListener: {
                    data.enforceInterface(DESCRIPTOR);
                    addBatchCloseListener(OnBatchCloseResultListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements BatchService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void closeBatch(BatchCloseRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_closeBatch, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addBatchCloseListener(OnBatchCloseResultListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_addBatchCloseListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
