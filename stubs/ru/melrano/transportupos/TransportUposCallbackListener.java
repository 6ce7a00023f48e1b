// Stand-in for ru.melrano.transportupos.TransportUposCallbackListener (Sberbank transport UPOS callbacks).
// The AIDL contract of a bank application that is not available here; only the calls this app
// makes are declared.
package ru.melrano.transportupos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callbacks of the Sberbank transport UPOS service: the outcome of a payment or reconciliation,
 * its data as JSON, and intermediate operation statuses.
 */
public interface TransportUposCallbackListener extends IInterface {

    String DESCRIPTOR = "ru.melrano.transportupos.TransportUposCallbackListener";

    void onTransactionResult(String result, int responseCode, String description) throws RemoteException;

    void onTransactionData(String json) throws RemoteException;

    void onReconciliationResult(String result, int responseCode, String description) throws RemoteException;

    void onReconciliationData(String reconciliationData) throws RemoteException;

    void onOperationStatus(int status) throws RemoteException;

    abstract class Stub extends Binder implements TransportUposCallbackListener {

        static final int TRANSACTION_onTransactionResult = 1;
        static final int TRANSACTION_onTransactionData = 2;
        static final int TRANSACTION_onReconciliationResult = 3;
        static final int TRANSACTION_onReconciliationData = 4;
        static final int TRANSACTION_onOperationStatus = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, an object in this process is used directly, and a remote
         * binder is wrapped in a Proxy that marshals each call.
         */
        public static TransportUposCallbackListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof TransportUposCallbackListener) {
                return (TransportUposCallbackListener) iin;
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
                case TRANSACTION_onTransactionResult: {
                    data.enforceInterface(DESCRIPTOR);
                    onTransactionResult(data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onTransactionData: {
                    data.enforceInterface(DESCRIPTOR);
                    onTransactionData(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onReconciliationResult: {
                    data.enforceInterface(DESCRIPTOR);
                    onReconciliationResult(data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onReconciliationData: {
                    data.enforceInterface(DESCRIPTOR);
                    onReconciliationData(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onOperationStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    onOperationStatus(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements TransportUposCallbackListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onTransactionResult(String result, int responseCode, String description) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(result);
                    data.writeInt(responseCode);
                    data.writeString(description);
                    remote.transact(TRANSACTION_onTransactionResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTransactionData(String json) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(json);
                    remote.transact(TRANSACTION_onTransactionData, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onReconciliationResult(String result, int responseCode, String description) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(result);
                    data.writeInt(responseCode);
                    data.writeString(description);
                    remote.transact(TRANSACTION_onReconciliationResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onReconciliationData(String reconciliationData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(reconciliationData);
                    remote.transact(TRANSACTION_onReconciliationData, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onOperationStatus(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    remote.transact(TRANSACTION_onOperationStatus, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
