// Stands in for the MSPOS fiscal core service (package com.multisoft.drivers.fiscalcore), which
// runs as a separate app on MSPOS terminals and has no Maven artifact. A test binds this binder
// for the service intent (e.g. Robolectric's setComponentNameAndServiceForBindServiceForIntent).
package com.multisoft.drivers.fiscalcore;

import android.os.RemoteException;
import android.util.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A fiscal core simulated in memory: a fiscal drive in fiscal mode, a shift, one receipt at a
 * time, organization and OFD parameters. Failures go to the caller's error callback with the
 * failing method's name, as the real core does; the call then returns a neutral value. Printed
 * lines go to the log under the tag "FiscalCore".
 */
public class FiscalCoreEmulator extends IFiscalCore.Stub {

    private static final String TAG = "FiscalCore";

    // FN phases: 1 ready for fiscalization, 3 fiscal mode, 7 fiscal mode closed
    private int fnState = 3;
    private int registrations = 1;
    private final String serial = "0123456789012345";
    private final String fnNumber = "9999078900012345";
    private String regNum = "0000000001012345";
    private String taxId = "7700000000";
    private String registeredCashier = "Администратор";
    private int taxation = 1;
    private int agentTag;
    private int opMode;
    private boolean gambling;
    private boolean lottery;
    private boolean excisable;
    private final Map<Integer, String> tagAttributes = new HashMap<>();

    private boolean dayOpen;
    private int dayNumber;
    private int dayLastReceiptNumber;
    private int lastFdNumber = 1;
    private long lastFiscalSign;
    private Date lastDocDate = new Date();
    private String userName = "";
    private String cashierTaxId = "";
    private boolean autoPayOut;

    private Integer recType;
    private BigDecimal recTotal = BigDecimal.ZERO;
    private BigDecimal recPaid = BigDecimal.ZERO;
    private int taxationUsing;

    private final Map<String, String> parameters = new HashMap<>();
    private int ofdPort = 7777;

    public FiscalCoreEmulator() {
        parameters.put("orgName", "ООО \"Ромашка\"");
        parameters.put("orgAddress", "г. Москва, ул. Ленина, д. 1");
        parameters.put("physicalAddress", "г. Москва, ул. Ленина, д. 1");
        parameters.put("senderEmail", "noreply@example.com");
        parameters.put("fnsServerAddress", "www.nalog.gov.ru");
        parameters.put("vendingSerial", "");
        parameters.put("ofdName", "Первый ОФД");
        parameters.put("ofdTaxId", "7709364346");
        parameters.put("ofdHost", "k-server.1-ofd.ru");
    }

    /**
     * Unfiscalized, a core whose fiscal drive awaits fiscalization (a new terminal or a replaced
     * FN): no registration, no registration number, taxpayer or tax system yet.
     */
    public FiscalCoreEmulator(boolean fiscalized) {
        this();
        if (!fiscalized) {
            fnState = 1;
            registrations = 0;
            regNum = "";
            taxId = "";
            taxation = 0;
            registeredCashier = "";
        }
    }

    private void fail(IExceptionCallback callback, String method, int code, String message) {
        try {
            if (callback != null)
                callback.HandleException(code, message, 0, "FiscalCore." + method);
        } catch (RemoteException e) {
            Log.e(TAG, message, e);
        }
    }

    private void print(String line) {
        Log.i(TAG, line == null ? "" : line);
    }

    private boolean fiscalMode() {
        return fnState == 3;
    }

    @Override
    public synchronized boolean IsReady() {
        return true;
    }

    @Override
    public synchronized String DirectIO(int command, String data, IAuth auth, IExceptionCallback callback) {
        if (auth != null)
            auth.Result(0);
        return "";
    }

    @Override
    public synchronized String GetAppVersion(IExceptionCallback callback) {
        return "1.0.0";
    }

    @Override
    public synchronized String GetSerial(IExceptionCallback callback) {
        return serial;
    }

    @Override
    public synchronized String GetRegNum(IExceptionCallback callback) {
        return regNum;
    }

    @Override
    public synchronized String GetTaxId(IExceptionCallback callback) {
        return taxId;
    }

    @Override
    public synchronized int GetTaxation(IExceptionCallback callback) {
        return taxation;
    }

    @Override
    public synchronized int GetAgentTag(IExceptionCallback callback) {
        return agentTag;
    }

    @Override
    public synchronized int FNGetState(IExceptionCallback callback) {
        return fnState;
    }

    @Override
    public synchronized String FNGetNumber(IExceptionCallback callback) {
        return fnNumber;
    }

    @Override
    public synchronized int FNGetLastFDNum(IExceptionCallback callback) {
        return lastFdNumber;
    }

    @Override
    public synchronized long FNGetLastFiscalSign(IExceptionCallback callback) {
        return lastFiscalSign;
    }

    @Override
    public synchronized String FNGetLastDocDateTime(IExceptionCallback callback) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(lastDocDate);
    }

    @Override
    public synchronized int FNGetRegistrationsMade(IExceptionCallback callback) {
        return registrations;
    }

    @Override
    public synchronized int FNGetOpModeByNum(int registration, IExceptionCallback callback) {
        return opMode;
    }

    @Override
    public synchronized int GetCurrentFfdVersion(IExceptionCallback callback) {
        return 2;
    }

    /**
     * Tags of the active registration: 1021 cashier, 1126 lottery, 1193 gambling, 1207 excise.
     */
    @Override
    public synchronized String GetRegistrationParameter(int registration, int tag, IExceptionCallback callback) {
        switch (tag) {
            case 1021:
                return registeredCashier;
            case 1126:
                return lottery ? "1" : "0";
            case 1193:
                return gambling ? "1" : "0";
            case 1207:
                return excisable ? "1" : "0";
            default:
                fail(callback, "GetRegistrationParameter", 2, "Параметр не найден");
                return "";
        }
    }

    private void applyRegistration(String cashier, String taxId, String regNum, int taxation, int opMode,
                                   boolean gambling, boolean lottery, int agentTag) {
        this.registeredCashier = cashier;
        this.taxId = taxId;
        this.regNum = regNum;
        this.taxation = taxation;
        this.opMode = opMode;
        this.gambling = gambling;
        this.lottery = lottery;
        this.agentTag = agentTag;
        this.excisable = "1".equals(tagAttributes.get(1207));
        registrations++;
        lastFdNumber++;
        lastDocDate = new Date();
        print("ОТЧЁТ О РЕГИСТРАЦИИ");
    }

    @Override
    public synchronized void Register(String cashier, String taxId, String regNum, int taxation, int opMode,
                                      boolean gambling, boolean lottery, int agentTag, IExceptionCallback callback) {
        if (fnState != 1) {
            fail(callback, "Register", 3, "ФН не готов к фискализации");
            return;
        }
        registrations = 0;
        applyRegistration(cashier, taxId, regNum, taxation, opMode, gambling, lottery, agentTag);
        fnState = 3;
    }

    @Override
    public synchronized void CorrectRegistration(int reason, String cashier, String taxId, String regNum,
                                                 int taxation, int opMode, boolean gambling, boolean lottery,
                                                 int agentTag, IExceptionCallback callback) {
        if (!fiscalMode()) {
            fail(callback, "CorrectRegistration", 3, "ФН не в фискальном режиме");
            return;
        }
        if (dayOpen) {
            fail(callback, "CorrectRegistration", 4, "Смена открыта");
            return;
        }
        applyRegistration(cashier, taxId, regNum, taxation, opMode, gambling, lottery, agentTag);
    }

    @Override
    public synchronized void CloseFiscalMode(IExceptionCallback callback) {
        if (dayOpen) {
            fail(callback, "CloseFiscalMode", 4, "Смена открыта");
            return;
        }
        fnState = 7;
        lastFdNumber++;
        lastDocDate = new Date();
        print("ОТЧЁТ О ЗАКРЫТИИ ФН");
    }

    @Override
    public synchronized int GetDayState(IExceptionCallback callback) {
        return dayOpen ? 1 : 0;
    }

    @Override
    public synchronized int GetDayNumber(IExceptionCallback callback) {
        return dayNumber;
    }

    @Override
    public synchronized int GetDayLastReceiptNumber(IExceptionCallback callback) {
        return dayLastReceiptNumber;
    }

    @Override
    public synchronized void SetUserName(String name, IExceptionCallback callback) {
        userName = name;
    }

    @Override
    public synchronized void SetCashierTaxId(String taxId, IExceptionCallback callback) {
        cashierTaxId = taxId;
    }

    @Override
    public synchronized String GetCashierTaxId(IExceptionCallback callback) {
        return cashierTaxId;
    }

    @Override
    public synchronized void SetDayCloseAutoPayOut(boolean autoPayOut, IExceptionCallback callback) {
        this.autoPayOut = autoPayOut;
    }

    private void openDay(String cashier) {
        dayOpen = true;
        dayNumber++;
        dayLastReceiptNumber = 0;
        lastFdNumber++;
        lastDocDate = new Date();
        print("ОТЧЁТ ОБ ОТКРЫТИИ СМЕНЫ " + dayNumber + " " + cashier);
    }

    @Override
    public synchronized void OpenDay(String cashier, IExceptionCallback callback) {
        if (!fiscalMode()) {
            fail(callback, "OpenDay", 3, "ФН не в фискальном режиме");
            return;
        }
        if (dayOpen) {
            fail(callback, "OpenDay", 4, "Смена уже открыта");
            return;
        }
        openDay(cashier);
    }

    @Override
    public synchronized void CloseDay(String cashier, IExceptionCallback callback) {
        if (!dayOpen) {
            fail(callback, "CloseDay", 5, "Смена не открыта");
            return;
        }
        if (recType != null) {
            fail(callback, "CloseDay", 6, "Документ открыт");
            return;
        }
        dayOpen = false;
        lastFdNumber++;
        lastDocDate = new Date();
        print("ОТЧЁТ О ЗАКРЫТИИ СМЕНЫ " + dayNumber + " " + cashier + (autoPayOut ? ", ИНКАССАЦИЯ" : ""));
    }

    @Override
    public synchronized void PrintXReport(IExceptionCallback callback) {
        print("X-ОТЧЁТ, СМЕНА " + dayNumber + ", " + userName);
    }

    @Override
    public synchronized void SetTaxationUsing(int taxation, IExceptionCallback callback) {
        taxationUsing = taxation;
    }

    /**
     * Type 0 is a non-fiscal document; any other type is a fiscal receipt, which opens the shift
     * when it is closed.
     */
    @Override
    public synchronized void OpenRec(int type, IExceptionCallback callback) {
        if (recType != null) {
            fail(callback, "OpenRec", 6, "Документ уже открыт");
            return;
        }
        if (type != 0) {
            if (!fiscalMode()) {
                fail(callback, "OpenRec", 3, "ФН не в фискальном режиме");
                return;
            }
            if (!dayOpen)
                openDay(userName);
        }
        recType = type;
        recTotal = BigDecimal.ZERO;
        recPaid = BigDecimal.ZERO;
    }

    private boolean checkOpen(IExceptionCallback callback, String method) {
        if (recType == null) {
            fail(callback, method, 7, "Документ не открыт");
            return false;
        }
        return true;
    }

    @Override
    public synchronized void SendClientAddress(String address, IExceptionCallback callback) {
        if (checkOpen(callback, "SendClientAddress"))
            print("АДРЕС ПОКУПАТЕЛЯ: " + address);
    }

    @Override
    public synchronized void SetTagAttribute(int tag, String value, IExceptionCallback callback) {
        tagAttributes.put(tag, value);
    }

    @Override
    public synchronized void SetItemTaxes(int taxCode, IExceptionCallback callback) {
    }

    @Override
    public synchronized void SetShowTaxes(boolean show, IExceptionCallback callback) {
    }

    @Override
    public synchronized void PrintRecItem(String quantity, String price, String name, String article,
                                          IExceptionCallback callback) {
        if (!checkOpen(callback, "PrintRecItem"))
            return;
        try {
            BigDecimal sum = new BigDecimal(quantity).multiply(new BigDecimal(price));
            recTotal = recTotal.add(sum);
            print(name + " " + quantity + " x " + price + " = " + sum.setScale(2, BigDecimal.ROUND_HALF_UP));
        } catch (NumberFormatException e) {
            fail(callback, "PrintRecItem", 8, "Неверное значение количества или цены");
        }
    }

    @Override
    public synchronized void PrintRecTotal(IExceptionCallback callback) {
        if (checkOpen(callback, "PrintRecTotal"))
            print("ИТОГ " + recTotal.setScale(2, BigDecimal.ROUND_HALF_UP));
    }

    @Override
    public synchronized void PrintRecItemPay(int payType, String amount, String label, IExceptionCallback callback) {
        if (!checkOpen(callback, "PrintRecItemPay"))
            return;
        try {
            recPaid = recPaid.add(new BigDecimal(amount));
            print(label + " " + amount);
        } catch (NumberFormatException e) {
            fail(callback, "PrintRecItemPay", 8, "Неверная сумма оплаты");
        }
    }

    @Override
    public synchronized void FNMakeCorrectionRec(int type, String cash, String card, String prepayment,
                                                 String postpayment, String other, int taxCode, int reason,
                                                 String reasonText, String docDate, String docNumber,
                                                 IExceptionCallback callback) {
        if (!checkOpen(callback, "FNMakeCorrectionRec"))
            return;
        recTotal = new BigDecimal(cash).add(new BigDecimal(card));
        recPaid = recTotal;
        print("ЧЕК КОРРЕКЦИИ " + type + " " + recTotal + " " + reasonText + " " + docDate + " " + docNumber);
    }

    @Override
    public synchronized void CloseRec(IExceptionCallback callback) {
        if (!checkOpen(callback, "CloseRec"))
            return;
        if (recType != 0) {
            if (recPaid.compareTo(recTotal) < 0) {
                fail(callback, "CloseRec", 9, "Недостаточно оплаты");
                return;
            }
            dayLastReceiptNumber++;
            lastFdNumber++;
            lastDocDate = new Date();
            // A real fiscal drive computes the fiscal sign with its own cryptographic key. Here it
            // is only the absolute hash of the drive number joined with the new document number,
            // so it is repeatable but means nothing outside this stub.
            lastFiscalSign = Math.abs((fnNumber + lastFdNumber).hashCode());
        }
        recType = null;
    }

    @Override
    public synchronized void RecVoid(IExceptionCallback callback) {
        if (recType != null) {
            recType = null;
            print("ДОКУМЕНТ АННУЛИРОВАН");
        }
    }

    @Override
    public synchronized void PrintLine(int align, String line, IExceptionCallback callback) {
        print(line);
    }

    @Override
    public synchronized void OpenDrawer(IExceptionCallback callback) {
    }

    @Override
    public synchronized String GetOrgName(IExceptionCallback callback) {
        return parameters.get("orgName");
    }

    @Override
    public synchronized void SetOrgName(String value, IExceptionCallback callback) {
        parameters.put("orgName", value);
    }

    @Override
    public synchronized String GetOrgAddress(IExceptionCallback callback) {
        return parameters.get("orgAddress");
    }

    @Override
    public synchronized void SetOrgAddress(String value, IExceptionCallback callback) {
        parameters.put("orgAddress", value);
    }

    @Override
    public synchronized String GetPhysicalAddress(IExceptionCallback callback) {
        return parameters.get("physicalAddress");
    }

    @Override
    public synchronized void SetPhysicalAddress(String value, IExceptionCallback callback) {
        parameters.put("physicalAddress", value);
    }

    @Override
    public synchronized String GetSenderEmail(IExceptionCallback callback) {
        return parameters.get("senderEmail");
    }

    @Override
    public synchronized void SetSenderEmail(String value, IExceptionCallback callback) {
        parameters.put("senderEmail", value);
    }

    @Override
    public synchronized String GetFNSServerAddress(IExceptionCallback callback) {
        return parameters.get("fnsServerAddress");
    }

    @Override
    public synchronized void SetFnsServerAddress(String value, IExceptionCallback callback) {
        parameters.put("fnsServerAddress", value);
    }

    @Override
    public synchronized String GetVendingSerial(IExceptionCallback callback) {
        return parameters.get("vendingSerial");
    }

    @Override
    public synchronized void SetVendingSerial(String value, IExceptionCallback callback) {
        parameters.put("vendingSerial", value);
    }

    @Override
    public synchronized String GetOfdName(IExceptionCallback callback) {
        return parameters.get("ofdName");
    }

    @Override
    public synchronized void SetOfdName(String value, IExceptionCallback callback) {
        parameters.put("ofdName", value);
    }

    @Override
    public synchronized String GetOfdTaxId(IExceptionCallback callback) {
        return parameters.get("ofdTaxId");
    }

    @Override
    public synchronized void SetOfdTaxId(String value, IExceptionCallback callback) {
        parameters.put("ofdTaxId", value);
    }

    @Override
    public synchronized String GetOfdHost(IExceptionCallback callback) {
        return parameters.get("ofdHost");
    }

    @Override
    public synchronized void SetOfdHost(String value, IExceptionCallback callback) {
        parameters.put("ofdHost", value);
    }

    @Override
    public synchronized int GetOfdPort(IExceptionCallback callback) {
        return ofdPort;
    }

    @Override
    public synchronized void SetOfdPort(int value, IExceptionCallback callback) {
        ofdPort = value;
    }
}
