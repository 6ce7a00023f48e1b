/*
 * Binder client contract for a remote payment service with three calls: terminal info, a payment,
 * and the last transaction, each returning a Map read from the reply. Stub.asInterface turns an
 * IBinder into a PaymentService2. It returns the local object when the service runs in the same
 * process and otherwise wraps the binder in Proxy. Proxy packs each call into a Parcel under a
 * fixed interface descriptor and transaction code, and both must match what the remote service
 * expects.
 */
package app.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface PaymentService2 extends IInterface {
    Map getTerminalInfo() throws RemoteException;

    /**
     * Arguments are written in declaration order, amount as a double and the rest as strings, so
     * this order is part of the wire format.
     */
    Map processPayment(double amount, String currency, String ref, String additionalData,
                           String additionalData1, String additionalData2, String additionalData3,
                           String additionalData4, String additionalData5, String additionalData6)
            throws RemoteException;

    Map getLastTransaction() throws RemoteException;


    abstract class Stub extends Binder implements PaymentService2 {
        public static PaymentService2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the object registered under this descriptor when caller and service share a
            // process; the instanceof check rejects an object of another type.
            IInterface iin = obj.queryLocalInterface("com.dataphone.paylibservice.vtb.IPaymentService");
            if (iin != null && iin instanceof PaymentService2) {
                return (PaymentService2) iin;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements PaymentService2 {
            /**
             * The binder every call is sent through; asBinder hands it back.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }


            @Override
            public Map getTerminalInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dataphone.paylibservice.vtb.IPaymentService");
                    // Code 1 selects getTerminalInfo on the remote side; flags 0 make the call
                    // block until the reply arrives.
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply, before the map is
                    // read.
                    reply.readException();
                    // The proxy's class loader is used to rebuild any non-platform classes among
                    // the map values.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    // Both parcels go back to the pool on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map processPayment(double amount, String currency, String ref, String additionalData,
                                      String additionalData1, String additionalData2, String additionalData3,
                                      String additionalData4, String additionalData5, String additionalData6) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dataphone.paylibservice.vtb.IPaymentService");
                    data.writeDouble(amount);
                    data.writeString(currency);
                    data.writeString(ref);
                    data.writeString(additionalData);
                    data.writeString(additionalData1);
                    data.writeString(additionalData2);
                    data.writeString(additionalData3);
                    data.writeString(additionalData4);
                    data.writeString(additionalData5);
                    data.writeString(additionalData6);
                    // Code 6 identifies processPayment.
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map getLastTransaction() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dataphone.paylibservice.vtb.IPaymentService");
                    // Code 2 identifies getLastTransaction; the reply is read the same way as in
                    // getTerminalInfo.
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
