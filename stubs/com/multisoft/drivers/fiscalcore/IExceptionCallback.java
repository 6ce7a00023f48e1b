// Stands in for the AIDL interface com.multisoft.drivers.fiscalcore.IExceptionCallback of the
// MSPOS fiscal core service, whose SDK no Maven registry serves. Only the members this app calls
// are present.
package com.multisoft.drivers.fiscalcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Error callback passed with every fiscal core call: a failing call reports its error code, text,
 * an extra code and the name of the failing method here instead of returning it.
 */
public interface IExceptionCallback extends IInterface {

    void HandleException(int code, String message, int extraCode, String classMethod) throws RemoteException;

    /**
     * In-process binder of the callback.
     */
    abstract class Stub extends Binder implements IExceptionCallback {

        private static final String DESCRIPTOR = "com.multisoft.drivers.fiscalcore.IExceptionCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
