/*
 * Declares the binder interface of the external payment service and a client proxy that turns each
 * call into a Parcel transaction. asInterface returns a same-process implementation when the
 * binder has one registered under the descriptor, and otherwise wraps the binder in the proxy.
 * Each proxy method writes the interface token and its arguments and calls transact with a fixed
 * method code that must match the service side. It then rethrows any exception the service wrote
 * and reads the reply. If transact returns false and a default implementation has been set, the
 * call goes to that implementation instead.
 */
package com.elnodex.smartskyposlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import pos.Receipt;
import pos.TransactionParams;
import pos.TransactionResult;

public interface SmartSkyPosService extends IInterface {
    TransactionResult cancel(TransactionParams params) throws RemoteException;

    int getState() throws RemoteException;

    void registerCallback(StateCallback callback) throws RemoteException;

    Receipt getReceipt() throws RemoteException;

    /**
     * Returns true when the service reports the abort as accepted.
     */
    boolean abort() throws RemoteException;

    TransactionResult pay(TransactionParams params) throws RemoteException;

    TransactionResult refund(TransactionParams params) throws RemoteException;


    void unregisterCallback(StateCallback callback) throws RemoteException;

    public abstract static class SmartSkyPosStub extends Binder implements SmartSkyPosService {

        /**
         * A null binder gives a null service.
         */
        public static SmartSkyPosService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.elnodex.smartskyposlib.ISmartSkyPos");
                // The instanceof check keeps a local interface of another type, registered under
                // the same descriptor, from being cast.
                return localInterface != null && localInterface instanceof SmartSkyPosService ? (SmartSkyPosService) localInterface : new SmartSkyPosProxy(binder);
            }
        }

        /**
         * Fallback used when transact returns false; it is the proxy's static field, null unless
         * something assigns it.
         */
        public static SmartSkyPosService getDefaultImpl() {
            return SmartSkyPosService.SmartSkyPosStub.SmartSkyPosProxy.defaultImpl;
        }

        private static class SmartSkyPosProxy implements SmartSkyPosService {

            /**
             * Shared by every proxy instance; null by default.
             */
            public static SmartSkyPosService defaultImpl;
            private IBinder remote;


            SmartSkyPosProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public Receipt getReceipt() throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, on exceptions too.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Receipt result;
                try {
                    data.writeInterfaceToken("com.elnodex.smartskyposlib.ISmartSkyPos");
                    // Method code 13; the service must dispatch the same number to getReceipt.
                    boolean success = remote.transact(13, data, reply, 0);
                    // A successful transact, or a failed one with no fallback set, goes on to read
                    // the reply; otherwise the fallback answers.
                    if (success || SmartSkyPosStub.getDefaultImpl() == null) {
                        reply.readException();
                        // A leading non-zero int marks a parcelled Receipt that follows; zero
                        // means the service returned null.
                        if (reply.readInt() != 0) {
                            result = Receipt.CREATOR.createFromParcel(reply);
                        } else {
                            result = null;
                        }
                        return result;
                    } else {
                        return SmartSkyPosStub.getDefaultImpl().getReceipt();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getState() throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken("com.elnodex.smartskyposlib.ISmartSkyPos");
                    boolean success = remote.transact(1, data, reply, 0);
                    if (success || SmartSkyPosStub.getDefaultImpl() == null) {
                        reply.readException();
                        // The state is returned as a raw int; callers compare it with State codes.
                        result = reply.readInt();
                        return result;
                    } else {
                        return SmartSkyPosStub.getDefaultImpl().getState();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean abort() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.elnodex.smartskyposlib.ISmartSkyPos");
                    boolean success = remote.transact(12, data, reply, 0);
                    if (success || SmartSkyPosStub.getDefaultImpl() == null) {
                        reply.readException();
                        // Any non-zero int reads as true.
                        result = reply.readInt() != 0;
                        return result;
                    } else {
                        return SmartSkyPosStub.getDefaultImpl().abort();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public TransactionResult cancel(TransactionParams transactionParams) throws RemoteException {
                TransactionResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.elnodex.smartskyposlib.ISmartSkyPos");
                    // A presence flag comes first: 1 followed by the parcelled params, or 0 alone
                    // for null, mirroring how results are read back.
                    if (transactionParams != null) {
                        data.writeInt(1);
                        transactionParams.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    boolean success = this.remote.transact(6, data, reply, 0);
                    // The fallback check comes first here, so with no fallback a failed transact
                    // still goes on to read the reply.
                    if (!success && SmartSkyPosStub.getDefaultImpl() != null) {
                        return SmartSkyPosStub.getDefaultImpl().cancel(transactionParams);
                    }

                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = TransactionResult.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void registerCallback(StateCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.elnodex.smartskyposlib.ISmartSkyPos");
                    // The callback is sent as a binder so the service can call it from its own
                    // process; null goes as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    boolean success = this.remote.transact(2, data, reply, 0);
                    if (success || SmartSkyPosStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        SmartSkyPosStub.getDefaultImpl().registerCallback(listener);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public TransactionResult pay(TransactionParams transactionParams) throws RemoteException {
                TransactionResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.elnodex.smartskyposlib.ISmartSkyPos");
                    if (transactionParams != null) {
                        data.writeInt(1);
                        transactionParams.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Code 5; pay, cancel and refund share this layout and differ only in method
                    // code and fallback call.
                    boolean success = this.remote.transact(5, data, reply, 0);
                    if (!success && SmartSkyPosStub.getDefaultImpl() != null) {
                        return SmartSkyPosStub.getDefaultImpl().pay(transactionParams);
                    }

                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = TransactionResult.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public TransactionResult refund(TransactionParams transactionParams) throws RemoteException {
                TransactionResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.elnodex.smartskyposlib.ISmartSkyPos");
                    if (transactionParams != null) {
                        data.writeInt(1);
                        transactionParams.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    boolean success = this.remote.transact(8, data, reply, 0);
                    if (!success && SmartSkyPosStub.getDefaultImpl() != null) {
                        return SmartSkyPosStub.getDefaultImpl().refund(transactionParams);
                    }

                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = TransactionResult.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void unregisterCallback(StateCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.elnodex.smartskyposlib.ISmartSkyPos");
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Code 3; the base activity passes the same stateCallback instance it
                    // registered, so the same binder is sent.
                    boolean success = this.remote.transact(3, data, reply, 0);
                    if (success || SmartSkyPosStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        SmartSkyPosStub.getDefaultImpl().unregisterCallback(listener);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
