// Stands in for the AIDL interface com.multisoft.drivers.fiscalcore.IAuth of the MSPOS fiscal
// core service, whose SDK no Maven registry serves. Only the members this app calls are present.
package com.multisoft.drivers.fiscalcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Authorization callback the fiscal core calls back with the operating mode it granted.
 */
public interface IAuth extends IInterface {

    int Result(int result);

    String Exchange(String request);

    /**
     * In-process binder of the callback.
     */
    abstract class Stub extends Binder implements IAuth {

        private static final String DESCRIPTOR = "com.multisoft.drivers.fiscalcore.IAuth";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
