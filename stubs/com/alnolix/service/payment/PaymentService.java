// Stand-in for com.alnolix.service.payment.PaymentService (Ingenico AAR payment service).
// The AIDL contract of a bank application that is not available here; only the calls this app
// makes are declared.
package com.alnolix.service.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * Payment service of the com.alnolix.aecr application. pay only starts the transaction; the outcome
 * arrives through the registered OnTransactionResultListener.
 */
public interface PaymentService extends IInterface {

    String DESCRIPTOR = "com.alnolix.service.payment.PaymentService";

    List<TidInfo> getTids() throws RemoteException;

    void pay(TransactionRequest request) throws RemoteException;

    void addOnTransactionResultListener(OnTransactionResultListener listener) throws RemoteException;

    void removeOnTransactionResultListener(OnTransactionResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements PaymentService {

        static final int TRANSACTION_getTids = 1;
        static final int TRANSACTION_pay = 2;
        static final int TRANSACTION_addOnTransactionResultListener = 3;
        static final int TRANSACTION_removeOnTransactionResultListener = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, an object in this process is used directly, and a remote
         * binder is wrapped in a Proxy that marshals each call.
         */
        public static PaymentService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof PaymentService) {
                return (PaymentService) iin;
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
                case TRANSACTION_getTids: {
                    data.enforceInterface(DESCRIPTOR);
                    List<TidInfo> result = getTids();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_pay: {
                    data.enforceInterface(DESCRIPTOR);
                    pay((data.readInt() != 0 ? TransactionRequest.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addOnTransactionResultListener: {
                    data.enforceInterface(DESCRIPTOR);
                    addOnTransactionResultListener(OnTransactionResultListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeOnTransactionResultListener: {
                    data.enforceInterface(DESCRIPTOR);
                    removeOnTransactionResultListener(OnTransactionResultListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements PaymentService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public List<TidInfo> getTids() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getTids, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(TidInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pay(TransactionRequest request) throws RemoteException {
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
                    remote.transact(TRANSACTION_pay, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addOnTransactionResultListener(OnTransactionResultListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_addOnTransactionResultListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeOnTransactionResultListener(OnTransactionResultListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_removeOnTransactionResultListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
