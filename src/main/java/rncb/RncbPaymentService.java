/*
 * Defines the binder contract of a payment service and both of its sides. Stub is the service
 * base: it unpacks each incoming transaction by its code and calls the matching method. Its Proxy
 * is the client: it packs the arguments into a parcel and sends them. Both sides must agree on the
 * descriptor token, the four transaction codes and the order in which arguments are written. Every
 * reply is a no-exception header followed by the result map. Clients get an implementation through
 * asInterface.
 */
package rncb;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder contract of the RNCB payment core (com.dataphone.paylibservice.rncb). Every result comes
 * back as an untyped map. Settings calls report a dead service unchecked, because the settings
 * screen runs them from plain background tasks.
 */
public interface RncbPaymentService extends IInterface {

    /**
     * Each Proxy request writes this as the interface token and the Stub checks it with
     * enforceInterface, so both sides must use the same string.
     */
    String DESCRIPTOR = "com.dataphone.paylibservice.rncb.IPaymentService";

    Map pay(double amount, String orderNumber, String merchantName, String merchantUrl,
            String merchantEmail, String merchantInnAddress, String paymentPurpose,
            String paymentOwner, String additionalSlipFooter, String foreignPayService)
            throws RemoteException;

    Map getReport() throws RemoteException;

    Map getSettings();

    Map updateSettings(String filial, String kassa);

    abstract class Stub extends Binder implements RncbPaymentService {

        /**
         * The Proxy sends these codes and onTransact switches on them; changing one on only one
         * side routes a call to the wrong method or to Binder's default handling.
         */
        static final int TRANSACTION_pay = 1;
        static final int TRANSACTION_getReport = 2;
        static final int TRANSACTION_getSettings = 3;
        static final int TRANSACTION_updateSettings = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a service in this process is returned directly, and any other
         * binder is wrapped in a Proxy that marshals the calls.
         */
        public static RncbPaymentService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof RncbPaymentService) {
                return (RncbPaymentService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the Binder framework's interface query with the descriptor instead of
            // dispatching it as a call.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            Map result;
            switch (code) {
                case TRANSACTION_pay:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the Proxy writes them, one double then nine
                    // strings; a mismatch shifts every value into the wrong parameter.
                    result = pay(data.readDouble(), data.readString(), data.readString(), data.readString(),
                            data.readString(), data.readString(), data.readString(), data.readString(),
                            data.readString(), data.readString());
                    break;
                case TRANSACTION_getReport:
                    data.enforceInterface(DESCRIPTOR);
                    result = getReport();
                    break;
                case TRANSACTION_getSettings:
                    data.enforceInterface(DESCRIPTOR);
                    result = getSettings();
                    break;
                case TRANSACTION_updateSettings:
                    data.enforceInterface(DESCRIPTOR);
                    result = updateSettings(data.readString(), data.readString());
                    break;
                default:
                    // Codes not listed here go to Binder's default handling instead of reaching a
                    // method.
                    return super.onTransact(code, data, reply, flags);
            }
            // The reply is the no-exception header, then the map; Proxy.call reads them in the
            // same order with readException and readHashMap.
            reply.writeNoException();
            reply.writeMap(result);
            return true;
        }

        private static class Proxy implements RncbPaymentService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends the prepared arguments under the given code and reads the map reply. Both
             * parcels are recycled even when the call fails.
             */
            private Map call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service side wrote into the reply; a normal reply
                    // only carries the no-exception header, which is skipped past.
                    reply.readException();
                    // The proxy's class loader is used to rebuild any custom values inside the
                    // map.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    // The request parcel is recycled here too, so a caller must not reuse a parcel
                    // it has passed to call.
                    data.recycle();
                }
            }

            private Parcel request() {
                Parcel data = Parcel.obtain();
                // Every request starts with the interface token, which the Stub's enforceInterface
                // checks before reading arguments.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public Map pay(double amount, String orderNumber, String merchantName, String merchantUrl,
                           String merchantEmail, String merchantInnAddress, String paymentPurpose,
                           String paymentOwner, String additionalSlipFooter, String foreignPayService)
                    throws RemoteException {
                Parcel data = request();
                // The write order is the wire format: one double, then the nine strings in
                // parameter order.
                data.writeDouble(amount);
                data.writeString(orderNumber);
                data.writeString(merchantName);
                data.writeString(merchantUrl);
                data.writeString(merchantEmail);
                data.writeString(merchantInnAddress);
                data.writeString(paymentPurpose);
                data.writeString(paymentOwner);
                data.writeString(additionalSlipFooter);
                data.writeString(foreignPayService);
                return call(TRANSACTION_pay, data);
            }

            @Override
            public Map getReport() throws RemoteException {
                return call(TRANSACTION_getReport, request());
            }

            @Override
            public Map getSettings() {
                try {
                    return call(TRANSACTION_getSettings, request());
                } catch (RemoteException e) {
                    // The IllegalStateException keeps the original RemoteException as its cause.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public Map updateSettings(String filial, String kassa) {
                Parcel data = request();
                // filial is written before kassa, matching the order in which the Stub reads the
                // two strings.
                data.writeString(filial);
                data.writeString(kassa);
                try {
                    return call(TRANSACTION_updateSettings, data);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
