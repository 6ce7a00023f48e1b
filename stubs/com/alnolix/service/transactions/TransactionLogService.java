// Stand-in for com.alnolix.service.transactions.TransactionLogService (Ingenico AAR transaction
// log): the AIDL contract of a bank application that is not available here. The app only binds.
package com.alnolix.service.transactions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Transaction log service of the com.alnolix.aecr application. The app binds to it alongside the
 * payment and batch services but makes no calls on it.
 */
public interface TransactionLogService extends IInterface {

    String DESCRIPTOR = "com.alnolix.service.transactions.TransactionLogService";

    abstract class Stub extends Binder implements TransactionLogService {


        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, an object in this process is used directly, and a remote
         * binder is wrapped in a Proxy that marshals each call.
         */
        public static TransactionLogService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof TransactionLogService) {
                return (TransactionLogService) iin;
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
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements TransactionLogService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

        }
    }
}
