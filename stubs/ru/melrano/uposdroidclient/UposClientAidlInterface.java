// Stand-in for ru.melrano.uposdroidclient.UposClientAidlInterface (Sberbank UPOS client service).
// The AIDL contract of a bank application that is not available here; only the calls this app
// makes are declared.
package ru.melrano.uposdroidclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service of the Sberbank UPOS application. A payment or reconciliation is started here and its
 * progress comes back through the registered UposClientCallbackListener.
 */
public interface UposClientAidlInterface extends IInterface {

    String DESCRIPTOR = "ru.melrano.uposdroidclient.UposClientAidlInterface";

    void startPayment(String amount, String currencyCode, boolean showUi) throws RemoteException;

    void startReconciliation(boolean showUi) throws RemoteException;

    void printCompleted(boolean printed) throws RemoteException;

    void registerUposClientCallbackListener(UposClientCallbackListener listener) throws RemoteException;

    void unregisterUposClientCallbackListener(UposClientCallbackListener listener) throws RemoteException;

    abstract class Stub extends Binder implements UposClientAidlInterface {

        static final int TRANSACTION_startPayment = 1;
        static final int TRANSACTION_startReconciliation = 2;
        static final int TRANSACTION_printCompleted = 3;
        static final int TRANSACTION_registerUposClientCallbackListener = 4;
        static final int TRANSACTION_unregisterUposClientCallbackListener = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, an object in this process is used directly, and a remote
         * binder is wrapped in a Proxy that marshals each call.
         */
        public static UposClientAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof UposClientAidlInterface) {
                return (UposClientAidlInterface) iin;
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
                case TRANSACTION_startPayment: {
                    data.enforceInterface(DESCRIPTOR);
                    startPayment(data.readString(), data.readString(), (data.readInt() != 0));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startReconciliation: {
                    data.enforceInterface(DESCRIPTOR);
                    startReconciliation((data.readInt() != 0));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_printCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    printCompleted((data.readInt() != 0));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerUposClientCallbackListener: {
                    data.enforceInterface(DESCRIPTOR);
                    registerUposClientCallbackListener(UposClientCallbackListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterUposClientCallbackListener: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterUposClientCallbackListener(UposClientCallbackListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements UposClientAidlInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void startPayment(String amount, String currencyCode, boolean showUi) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(amount);
                    data.writeString(currencyCode);
                    data.writeInt(showUi ? 1 : 0);
                    remote.transact(TRANSACTION_startPayment, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startReconciliation(boolean showUi) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(showUi ? 1 : 0);
                    remote.transact(TRANSACTION_startReconciliation, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void printCompleted(boolean printed) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(printed ? 1 : 0);
                    remote.transact(TRANSACTION_printCompleted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerUposClientCallbackListener(UposClientCallbackListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_registerUposClientCallbackListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterUposClientCallbackListener(UposClientCallbackListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_unregisterUposClientCallbackListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
