// Stand-in for ru.melrano.uposdroidclient.UposClientCallbackListener (Sberbank UPOS callbacks).
// The AIDL contract of a bank application that is not available here; only the calls this app
// makes are declared.
package ru.melrano.uposdroidclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callbacks of the Sberbank UPOS service. onPrintCheck asks the client to print a slip the given
 * number of times and to answer with printCompleted.
 */
public interface UposClientCallbackListener extends IInterface {

    String DESCRIPTOR = "ru.melrano.uposdroidclient.UposClientCallbackListener";

    void onTransactionCompleted(String pan) throws RemoteException;

    void onTransactionError(int code, String description) throws RemoteException;

    void onReconciliationCompleted() throws RemoteException;

    void onPrintCheck(String text, int copies) throws RemoteException;

    abstract class Stub extends Binder implements UposClientCallbackListener {

        static final int TRANSACTION_onTransactionCompleted = 1;
        static final int TRANSACTION_onTransactionError = 2;
        static final int TRANSACTION_onReconciliationCompleted = 3;
        static final int TRANSACTION_onPrintCheck = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, an object in this process is used directly, and a remote
         * binder is wrapped in a Proxy that marshals each call.
         */
        public static UposClientCallbackListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof UposClientCallbackListener) {
                return (UposClientCallbackListener) iin;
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
                case TRANSACTION_onTransactionCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    onTransactionCompleted(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onTransactionError: {
                    data.enforceInterface(DESCRIPTOR);
                    onTransactionError(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onReconciliationCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    onReconciliationCompleted();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPrintCheck: {
                    data.enforceInterface(DESCRIPTOR);
                    onPrintCheck(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements UposClientCallbackListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onTransactionCompleted(String pan) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pan);
                    remote.transact(TRANSACTION_onTransactionCompleted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTransactionError(int code, String description) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(description);
                    remote.transact(TRANSACTION_onTransactionError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onReconciliationCompleted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onReconciliationCompleted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPrintCheck(String text, int copies) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(text);
                    data.writeInt(copies);
                    remote.transact(TRANSACTION_onPrintCheck, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
