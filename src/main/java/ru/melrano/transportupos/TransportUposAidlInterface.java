/*
 * Defines a Binder IPC contract for starting payments and reconciliations, aborting an operation,
 * toggling a UI mode and registering callback listeners, plus the client and service code that
 * carries it. A client turns an IBinder into this interface with Stub.asInterface, which yields
 * the local Stub in the same process or a Proxy otherwise. Each Proxy call writes the interface
 * token and its arguments into a Parcel and sends them under a fixed transaction code.
 * Stub.onTransact on the service side checks the token, reads the arguments in the same order and
 * calls the matching abstract method.
 */
package ru.melrano.transportupos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TransportUposAidlInterface extends IInterface {
    /**
     * Must equal the token written by every Proxy method and enforced in onTransact, or the calls
     * are rejected.
     */
    String DESCRIPTOR = "ru.melrano.transportupos.TransportUposAidlInterface";

    void abortOperation() throws RemoteException;

    void registerTransportUposCallbackListener(ru.melrano.transportupos.TransportUposCallbackListener transportUposCallbackListener) throws RemoteException;

    void setUImode(boolean enabled) throws RemoteException;

    void startPayment(String message, String amount, String currencyCode, String orderNumber, String terminalId, String operationName) throws RemoteException;

    void startReconciliation() throws RemoteException;

    void unregisterTransportUposCallbackListener(ru.melrano.transportupos.TransportUposCallbackListener transportUposCallbackListener) throws RemoteException;

    abstract class Stub extends Binder implements TransportUposAidlInterface {
        /**
         * Each code must match the literal passed to transact in Proxy and the branch in
         * onTransact; changing one side alone routes a call to the wrong method.
         */
        static final int TRANSACTION_abortOperation = 3;
        static final int TRANSACTION_registerTransportUposCallbackListener = 5;
        static final int TRANSACTION_setUImode = 1;
        static final int TRANSACTION_startPayment = 2;
        static final int TRANSACTION_startReconciliation = 4;
        static final int TRANSACTION_unregisterTransportUposCallbackListener = 6;

        /**
         * Used when the binder lives in another process; every call passes flags 0, so it is
         * synchronous and blocks until the service replies.
         */
        private static class Proxy implements TransportUposAidlInterface {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // ru.melrano.transportupos.TransportUposAidlInterface
            public void abortOperation() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ru.melrano.transportupos.TransportUposAidlInterface");
                    // Code 3 is TRANSACTION_abortOperation; readException rethrows any exception
                    // the service wrote into the reply.
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "ru.melrano.transportupos.TransportUposAidlInterface";
            }

            @Override // ru.melrano.transportupos.TransportUposAidlInterface
            public void registerTransportUposCallbackListener(ru.melrano.transportupos.TransportUposCallbackListener transportUposCallbackListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ru.melrano.transportupos.TransportUposAidlInterface");
                    // Sends the listener's binder so the service can call back into this process;
                    // onTransact wraps it again through the listener's Stub.asInterface.
                    data.writeStrongInterface(transportUposCallbackListener);
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // ru.melrano.transportupos.TransportUposAidlInterface
            public void setUImode(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ru.melrano.transportupos.TransportUposAidlInterface");
                    // Booleans travel as ints, true as 1 and false as 0; the service reads any
                    // non-zero value as true.
                    data.writeInt(enabled ? 1 : 0);
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // ru.melrano.transportupos.TransportUposAidlInterface
            public void startPayment(String message, String amount, String currencyCode, String orderNumber, String terminalId, String operationName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ru.melrano.transportupos.TransportUposAidlInterface");
                    // onTransact reads the six strings back in this exact order, so reordering
                    // these writes shifts every argument, for example amount would arrive as
                    // message.
                    data.writeString(message);
                    data.writeString(amount);
                    data.writeString(currencyCode);
                    data.writeString(orderNumber);
                    data.writeString(terminalId);
                    data.writeString(operationName);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // ru.melrano.transportupos.TransportUposAidlInterface
            public void startReconciliation() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ru.melrano.transportupos.TransportUposAidlInterface");
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // ru.melrano.transportupos.TransportUposAidlInterface
            public void unregisterTransportUposCallbackListener(ru.melrano.transportupos.TransportUposCallbackListener transportUposCallbackListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ru.melrano.transportupos.TransportUposAidlInterface");
                    data.writeStrongInterface(transportUposCallbackListener);
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
         * same-process callers skip the Parcel path.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ru.melrano.transportupos.TransportUposAidlInterface asInterface(IBinder iBinder) {
            // A null binder yields null rather than a Proxy.
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local object of the right type is returned as is; otherwise calls go through a new
            // Proxy over the binder.
            return (localInterface == null || !(localInterface instanceof ru.melrano.transportupos.TransportUposAidlInterface)) ? new Proxy(iBinder) : (ru.melrano.transportupos.TransportUposAidlInterface) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Codes 1 to 16777215 are the user call range, FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION, and for them enforceInterface throws unless the caller's
            // token equals DESCRIPTOR.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(descriptor);
            }
            // This is IBinder.INTERFACE_TRANSACTION, answered with the descriptor so a caller can
            // ask which interface the binder serves.
            if (code == 1598968902) {
                reply.writeString(descriptor);
                return true;
            } else if (code == 1) {
                setUImode(data.readInt() != 0);
                // Marks success in the reply, so the Proxy's readException returns normally.
                reply.writeNoException();
                return true;
            } else if (code == 2) {
                startPayment(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            } else if (code == 3) {
                abortOperation();
                reply.writeNoException();
                return true;
            } else if (code == 4) {
                startReconciliation();
                reply.writeNoException();
                return true;
            } else if (code == 5) {
                registerTransportUposCallbackListener(ru.melrano.transportupos.TransportUposCallbackListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            } else if (code != 6) {
                return super.onTransact(code, data, reply, flags);
            } else {
                unregisterTransportUposCallbackListener(ru.melrano.transportupos.TransportUposCallbackListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
        }
    }

    /**
     * No-op implementation in which every method does nothing and asBinder returns null, so it has
     * no binder to pass to another process.
     */
    class Default implements TransportUposAidlInterface{

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void abortOperation() {
        }

        @Override
        public void registerTransportUposCallbackListener(ru.melrano.transportupos.TransportUposCallbackListener listener) {

        }

        @Override
        public void setUImode(boolean isUIModeEnabled) {
        }

        @Override
        public void startPayment(String sessionid, String amount, String currency, String description, String payType, String typeCode) {
        }

        @Override
        public void startReconciliation() {
        }

        @Override
        public void unregisterTransportUposCallbackListener(ru.melrano.transportupos.TransportUposCallbackListener listener) {

        }
    }
}
