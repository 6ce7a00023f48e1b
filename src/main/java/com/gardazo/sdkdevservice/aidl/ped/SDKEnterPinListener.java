/*
 * Carries calls to an eight-method callback contract between processes over Binder; the methods
 * are named for key presses, cancel, timeout, success, error, keyboard layout, key button updates
 * and messages. A caller gets a Stub.Proxy from Stub.asInterface, which writes the interface token
 * and arguments into a Parcel and sends them under a transaction code. In the receiving process,
 * Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * concrete implementation. Only onInitKeyboardLayout returns a value. A process-wide fallback, set
 * once through Stub.setDefaultImpl, runs a call locally when the remote transact returns false,
 * and Default is an empty implementation.
 */
package com.gardazo.sdkdevservice.aidl.ped;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface SDKEnterPinListener extends android.os.IInterface {
    public abstract static class Stub extends android.os.Binder implements com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener {
        /**
         * Every proxy call writes this string as the interface token, and enforceInterface checks
         * it on receipt, so both sides must carry the same value or the stub rejects the call. It
         * is also the key asInterface uses to find an object in the same process.
         */
        private static final java.lang.String DESCRIPTOR = "com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener";

        /**
         * Transaction codes shared by Proxy and onTransact; changing a value on only one side
         * routes calls to the wrong method. The codes run from 1 to 8 in the order the stub
         * switches on them, not in the order the interface methods are declared.
         */
        static final int TRANSACTION_onKeyDown = 1;
        static final int TRANSACTION_onCancel = 2;
        static final int TRANSACTION_onTimeout = 3;
        static final int TRANSACTION_onSuccess = 4;
        static final int TRANSACTION_onError = 5;
        static final int TRANSACTION_onInitKeyboardLayout = 6;
        static final int TRANSACTION_onUpdateKeyButton = 7;
        static final int TRANSACTION_onUpdateMessage = 8;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the object itself when the binder lives in this
         * process and implements the interface. Otherwise returns a new Proxy that forwards each
         * call over the binder.
         */
        public static com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener asInterface(android.os.IBinder binder) {
            if (binder == null) {
                return null;
            }
            android.os.IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener)) {
                return new com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener.Stub.Proxy(binder);
            }
            return ((com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener) localInterface);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            // INTERFACE_TRANSACTION ('_NTF')
            if (code == 1598968902) {
                reply.writeString(descriptor);
                return true;
            }
            // Each case checks the interface token first, then reads arguments in exactly the
            // order the matching proxy method wrote them. For example, onKeyDown(5, 2) arrives as
            // the ints 5 then 2, so swapping the reads would swap key and count.
            switch (code) {
                case TRANSACTION_onKeyDown /*1*/:
                    data.enforceInterface(descriptor);
                    onKeyDown(data.readInt(), data.readInt());
                    // Writes the no-exception marker that the proxy's readException consumes
                    // before it returns.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCancel /*2*/:
                    data.enforceInterface(descriptor);
                    onCancel();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onTimeout /*3*/:
                    data.enforceInterface(descriptor);
                    onTimeout();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSuccess /*4*/:
                    data.enforceInterface(descriptor);
                    // Reads two byte arrays in proxy order: data first, then extraData.
                    onSuccess(data.createByteArray(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError /*5*/:
                    data.enforceInterface(descriptor);
                    onError(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onInitKeyboardLayout /*6*/:
                    data.enforceInterface(descriptor);
                    // This is the only call with a result. The no-exception marker must come
                    // before the array, because the proxy reads them in that order.
                    byte[] layout = onInitKeyboardLayout();
                    reply.writeNoException();
                    reply.writeByteArray(layout);
                    return true;
                case TRANSACTION_onUpdateKeyButton /*7*/:
                    data.enforceInterface(descriptor);
                    onUpdateKeyButton(data.createByteArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onUpdateMessage /*8*/:
                    data.enforceInterface(descriptor);
                    onUpdateMessage(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder, which handles its own built-in codes and
                    // otherwise returns false. The proxy takes that false as the signal to use the
                    // default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side forwarder used when the binder belongs to another process. It holds only the
         * remote binder and sends each call as a synchronous transaction with flags 0.
         */
        private static class Proxy implements SDKEnterPinListener {
            /**
             * Process-wide fallback, read through Stub.getDefaultImpl and stored only by
             * setDefaultImpl.
             */
            public static SDKEnterPinListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
            public void onKeyDown(int key, int count) throws android.os.RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, reply before
                // data, so they are returned even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(key);
                    _data.writeInt(count);
                    // If transact returns true, or returns false with no fallback set,
                    // readException runs and rethrows any exception the remote side recorded. Only
                    // a false return with a fallback set runs the call on sDefaultImpl, with the
                    // same arguments.
                    if (this.mRemote.transact(Stub.TRANSACTION_onKeyDown, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onKeyDown(key, count);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
            public void onCancel() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_onCancel, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        // The fallback gets the call in this process, synchronously, with no
                        // parcel involved.
                        Stub.getDefaultImpl().onCancel();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
            public void onTimeout() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_onTimeout, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onTimeout();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
            public void onSuccess(byte[] data, byte[] extraData) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray accepts null, and the stub's createByteArray returns null for
                    // it, so a null argument arrives as null.
                    _data.writeByteArray(data);
                    _data.writeByteArray(extraData);
                    if (this.mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onSuccess(data, extraData);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
            public void onError(int code, String message) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    // Writes code then message, matching the stub's readInt then readString.
                    _data.writeString(message);
                    if (this.mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onError(code, message);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
            public byte[] onInitKeyboardLayout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The inverted test makes the same choice as the void methods: it falls back
                    // only when transact returns false and a default exists. Otherwise it reads
                    // the exception marker and then the array, in the order the stub wrote them.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onInitKeyboardLayout, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().onInitKeyboardLayout();
                    }
                    _reply.readException();
                    _result = _reply.createByteArray();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
            public void onUpdateKeyButton(byte[] keys) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(keys);
                    if (this.mRemote.transact(Stub.TRANSACTION_onUpdateKeyButton, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onUpdateKeyButton(keys);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
            public void onUpdateMessage(String title, String message, String detail) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes three strings in a fixed order. With title "A", message "B" and
                    // detail "C", the stub reads "A", "B", "C" back into the same parameters, so
                    // reordering on one side only would swap the texts.
                    _data.writeString(title);
                    _data.writeString(message);
                    _data.writeString(detail);
                    if (this.mRemote.transact(Stub.TRANSACTION_onUpdateMessage, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onUpdateMessage(title, message, detail);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Returns the fallback shared by every proxy in this process, or null when none has been
         * set.
         */
        public static SDKEnterPinListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Once a non-null value is stored, a second call throws IllegalStateException. A null
         * argument stores nothing and returns false, so a later call can still set the fallback.
         */
        public static boolean setDefaultImpl(com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }
    }

    /**
     * Each method declares RemoteException because a proxy call can fail in transport; a
     * same-process implementation is called directly, without marshalling.
     */
    void onCancel() throws android.os.RemoteException;

    void onError(int code, java.lang.String message) throws android.os.RemoteException;

    byte[] onInitKeyboardLayout() throws android.os.RemoteException;

    void onKeyDown(int key, int count) throws android.os.RemoteException;

    void onSuccess(byte[] data, byte[] extraData) throws android.os.RemoteException;

    void onTimeout() throws android.os.RemoteException;

    void onUpdateKeyButton(byte[] keys) throws android.os.RemoteException;

    void onUpdateMessage(java.lang.String title, java.lang.String message, java.lang.String detail) throws android.os.RemoteException;

    /**
     * No-op implementation: the void methods do nothing, while onInitKeyboardLayout and asBinder
     * return null, so it has no binder of its own. It can be passed to setDefaultImpl, which only
     * needs a non-null object.
     */
    public static class Default implements com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener {
        @Override // android.os.IInterface
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
        public void onError(int code, java.lang.String message) {
        }

        @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
        public byte[] onInitKeyboardLayout() {
            return null;
        }

        @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
        public void onKeyDown(int key, int count) {
        }

        @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
        public void onSuccess(byte[] data, byte[] extraData) {
        }

        @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
        public void onCancel() {
        }

        @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
        public void onTimeout() {
        }

        @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
        public void onUpdateKeyButton(byte[] keys) {
        }

        @Override // com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener
        public void onUpdateMessage(java.lang.String title, java.lang.String message, java.lang.String detail) {
        }
    }
}
