// Stands in for the AIDL interface com.multisoft.drivers.fiscalcore.IFiscalCore of the MSPOS
// fiscal core service, whose SDK no Maven registry serves. Only the members this app calls are
// present; FiscalCoreEmulator implements them.
package com.multisoft.drivers.fiscalcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Commands of the MSPOS fiscal core. Every call but IsReady takes an error callback; a failing
 * call reports through it and returns a neutral value. Amounts and quantities are decimal
 * strings.
 */
public interface IFiscalCore extends IInterface {

    /**
     * No method here declares RemoteException, unlike the methods of an AIDL-generated interface,
     * which all do, so callers of this stub compile without catching it.
     */
    boolean IsReady();

    String DirectIO(int command, String data, IAuth auth, IExceptionCallback callback);

    // Device identification

    String GetAppVersion(IExceptionCallback callback);

    String GetSerial(IExceptionCallback callback);

    String GetRegNum(IExceptionCallback callback);

    String GetTaxId(IExceptionCallback callback);

    int GetTaxation(IExceptionCallback callback);

    int GetAgentTag(IExceptionCallback callback);

    // Fiscal drive

    int FNGetState(IExceptionCallback callback);

    String FNGetNumber(IExceptionCallback callback);

    int FNGetLastFDNum(IExceptionCallback callback);

    long FNGetLastFiscalSign(IExceptionCallback callback);

    String FNGetLastDocDateTime(IExceptionCallback callback);

    int FNGetRegistrationsMade(IExceptionCallback callback);

    int FNGetOpModeByNum(int registration, IExceptionCallback callback);

    int GetCurrentFfdVersion(IExceptionCallback callback);

    String GetRegistrationParameter(int registration, int tag, IExceptionCallback callback);

    void Register(String cashier, String taxId, String regNum, int taxation, int opMode, boolean gambling,
                  boolean lottery, int agentTag, IExceptionCallback callback);

    void CorrectRegistration(int reason, String cashier, String taxId, String regNum, int taxation, int opMode,
                             boolean gambling, boolean lottery, int agentTag, IExceptionCallback callback);

    void CloseFiscalMode(IExceptionCallback callback);

    // Shift

    int GetDayState(IExceptionCallback callback);

    int GetDayNumber(IExceptionCallback callback);

    int GetDayLastReceiptNumber(IExceptionCallback callback);

    void SetUserName(String name, IExceptionCallback callback);

    void SetCashierTaxId(String taxId, IExceptionCallback callback);

    String GetCashierTaxId(IExceptionCallback callback);

    void SetDayCloseAutoPayOut(boolean autoPayOut, IExceptionCallback callback);

    void OpenDay(String cashier, IExceptionCallback callback);

    void CloseDay(String cashier, IExceptionCallback callback);

    void PrintXReport(IExceptionCallback callback);

    // Receipts

    void SetTaxationUsing(int taxation, IExceptionCallback callback);

    void OpenRec(int type, IExceptionCallback callback);

    void SendClientAddress(String address, IExceptionCallback callback);

    void SetTagAttribute(int tag, String value, IExceptionCallback callback);

    void SetItemTaxes(int taxCode, IExceptionCallback callback);

    void SetShowTaxes(boolean show, IExceptionCallback callback);

    void PrintRecItem(String quantity, String price, String name, String article, IExceptionCallback callback);

    void PrintRecTotal(IExceptionCallback callback);

    void PrintRecItemPay(int payType, String amount, String label, IExceptionCallback callback);

    void FNMakeCorrectionRec(int type, String cash, String card, String prepayment, String postpayment,
                             String other, int taxCode, int reason, String reasonText, String docDate,
                             String docNumber, IExceptionCallback callback);

    void CloseRec(IExceptionCallback callback);

    void RecVoid(IExceptionCallback callback);

    void PrintLine(int align, String line, IExceptionCallback callback);

    void OpenDrawer(IExceptionCallback callback);

    // Organization parameters

    String GetOrgName(IExceptionCallback callback);

    void SetOrgName(String value, IExceptionCallback callback);

    String GetOrgAddress(IExceptionCallback callback);

    void SetOrgAddress(String value, IExceptionCallback callback);

    String GetPhysicalAddress(IExceptionCallback callback);

    void SetPhysicalAddress(String value, IExceptionCallback callback);

    String GetSenderEmail(IExceptionCallback callback);

    void SetSenderEmail(String value, IExceptionCallback callback);

    String GetFNSServerAddress(IExceptionCallback callback);

    void SetFnsServerAddress(String value, IExceptionCallback callback);

    String GetVendingSerial(IExceptionCallback callback);

    void SetVendingSerial(String value, IExceptionCallback callback);

    // OFD

    String GetOfdName(IExceptionCallback callback);

    void SetOfdName(String value, IExceptionCallback callback);

    String GetOfdTaxId(IExceptionCallback callback);

    void SetOfdTaxId(String value, IExceptionCallback callback);

    String GetOfdHost(IExceptionCallback callback);

    void SetOfdHost(String value, IExceptionCallback callback);

    int GetOfdPort(IExceptionCallback callback);

    void SetOfdPort(int value, IExceptionCallback callback);

    /**
     * In-process binder of the core; the service returns one from onBind.
     */
    abstract class Stub extends Binder implements IFiscalCore {

        private static final String DESCRIPTOR = "com.multisoft.drivers.fiscalcore.IFiscalCore";

        /**
         * This Stub has no onTransact, unlike an AIDL-generated one, so transactions sent to it
         * from another process never reach these methods.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The core behind a binder handed to onServiceConnected; null for any other binder.
         */
        public static IFiscalCore asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder whose local interface is not an IFiscalCore gives null in this stub, unlike
            // an AIDL-generated asInterface, which wraps such a remote binder in a Proxy.
            return local instanceof IFiscalCore ? (IFiscalCore) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
