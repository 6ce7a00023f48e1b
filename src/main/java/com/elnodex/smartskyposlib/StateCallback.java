/*
 * Defines the callback through which the payment service reports state changes, and the Binder
 * stub that receives those calls in this process and unpacks them into onStateChanged.
 */
package com.elnodex.smartskyposlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface StateCallback extends IInterface {


    void onStateChanged(int status, String msg);

    public abstract static class StateCallbackStub extends Binder implements StateCallback {

        public StateCallbackStub() {
            // Attaching under the descriptor lets a same-process queryLocalInterface return this
            // object directly.
            this.attachInterface(this, "com.elnodex.smartskyposlib.StateCallback");
        }



        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers descriptor queries with the callback's interface name.
                    reply.writeString("com.elnodex.smartskyposlib.StateCallback");
                    return true;
                case 1: {
                    // After checking the token, status and message are read in the order the
                    // caller wrote them; no reply data is written.
                    data.enforceInterface("com.elnodex.smartskyposlib.StateCallback");
                    int status = data.readInt();
                    String msg = data.readString();
                    this.onStateChanged(status, msg);
                    return true;
                }


                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }

        }


        @Override
        public IBinder asBinder() {
            return this;
        }
    }

}
