// Stands in for the ATOL fiscal register driver (com.atol.drivers.fptr.Fptr), which no Maven
// registry serves. Only the members this app calls are present.
package com.atol.drivers.fptr;

import android.content.Context;
import android.util.Log;

import com.atol.drivers.fptr.settings.DeviceSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An ATOL register simulated in memory. Properties are set with put_*, a command runs on them and
 * returns 0 on success or -1 on failure, after which get_ResultCode (negative) and
 * get_ResultDescription tell why; get_* read what the last command left. The register itself
 * (shift, counters, captions, values, cash) is one per process, so it outlives a driver instance
 * the way a device outlives a connection. Printed lines go to the log under the tag "Fptr", and
 * the driver's journal to drivers9/fptr_log.txt in the app's external files, where the real
 * driver keeps it. PrintCheck tells whether the check being opened is printed; text printed
 * outside a check always prints.
 */
public class Fptr {

    private static final String TAG = "Fptr";

    /**
     * Modes: 0 choice, 1 registration, 2 reports without closing, 3 reports with closing (Z),
     * 4 programming.
     */
    private static final class Device {
        final String serialNumber = "00106700001234";
        final String fnSerialNumber = "9999078900012345";
        final String machineNumber = "0000000001012345";
        final String inn = "7700000000";
        final String version = "3.0.8300";
        int mode;
        boolean sessionOpened;
        int session;
        int docNumber;
        int checkNumber;
        int fiscalDocNumber;
        long fiscalSign;
        int checkState;
        boolean checkPrinted;
        double checkTotal;
        double paid;
        double change;
        double earnings;
        double cash;
        int notSentOfd;
        Date firstNotSentDate;
        final Map<Integer, String> captions = new HashMap<>();
        final Map<Integer, Double> values = new HashMap<>();
        String settingsXml;

        Device() {
            for (int i = 89; i <= 116; i++) {
                captions.put(i, String.format("КАССИР %02d", i - 88));
            }
            captions.put(256, "");
            captions.put(257, "8.8.8.8");
            values.put(301, 7777d);
            values.put(302, 2d);
            values.put(314, 60d);
            values.put(367, 5d);
            DeviceSettings defaults = new DeviceSettings();
            defaults.set("Model", "67");
            defaults.set("Port", "USB");
            defaults.set("Protocol", "0");
            defaults.set("OfdPort", "NONE");
            defaults.set("BaudRate", "115200");
            defaults.set("UserPassword", "30");
            defaults.set("AccessPassword", "0");
            defaults.set("DeviceName", "");
            settingsXml = defaults.toXML();
        }
    }

    private static final Device device = new Device();

    private boolean created;
    private File journal;
    private boolean enabled;
    private String settings;

    private int resultCode;
    private String resultDescription = "Ошибок нет";

    private int mode;
    private String userPassword;
    private boolean testMode;
    private int checkType;
    private boolean printCheck = true;
    private int reportType;
    private double summ;
    private int typeClose;
    private int discountType;
    private String name;
    private double price;
    private double quantity;
    private double positionSum;
    private int taxNumber;
    private int positionType;
    private int positionPaymentType;
    private int alignment;
    private int textWrap;
    private String caption;
    private int captionPurpose;
    private double value;
    private int valuePurpose;
    private int registerNumber;
    private int fiscalPropertyNumber;
    private int fiscalPropertyType;
    private String fiscalPropertyValue;
    private boolean fiscalPropertyPrint;

    // What the last command left to read
    private String serialNumber;
    private int docNumber;
    private int session;
    private double registerSumm;
    private int count;
    private Date date;
    private Date time;

    public void create(Context context) {
        created = true;
        settings = device.settingsXml;
        journal = new File(context.getExternalFilesDir("drivers9"), "fptr_log.txt");
        journal("create");
    }

    private void journal(String line) {
        try (FileWriter out = new FileWriter(journal, true)) {
            out.write(new Date() + " " + line + "\n");
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    public void destroy() {
        created = false;
        enabled = false;
    }

    // ---- results

    private int ok() {
        resultCode = 0;
        resultDescription = "Ошибок нет";
        return 0;
    }

    private int fail(int code, String description) {
        resultCode = code;
        resultDescription = description;
        return -1;
    }

    private boolean ready() {
        return created && enabled;
    }

    public int get_ResultCode() {
        return resultCode;
    }

    public String get_ResultDescription() {
        return resultDescription;
    }

    /**
     * Always an empty string in this stub, whereas the ATOL driver describes the parameter that
     * made the last command fail.
     */
    public String get_BadParamDescription() {
        return "";
    }

    // ---- connection

    public String get_DeviceSettings() {
        return settings;
    }

    public int put_DeviceSettings(String xml) {
        try {
            new DeviceSettings().fromXML(xml);
        } catch (IllegalArgumentException e) {
            return fail(-6, "Неверные настройки драйвера");
        }
        settings = xml;
        return ok();
    }

    public int put_DeviceEnabled(boolean enabled) {
        if (!created)
            return fail(-1, "Нет связи");
        this.enabled = enabled;
        if (enabled)
            device.settingsXml = settings;
        return ok();
    }

    // ---- properties

    public int put_Mode(int mode) {
        this.mode = mode;
        return ok();
    }

    public int put_UserPassword(String userPassword) {
        this.userPassword = userPassword;
        return ok();
    }

    public int put_TestMode(boolean testMode) {
        this.testMode = testMode;
        return ok();
    }

    public int put_CheckType(int checkType) {
        this.checkType = checkType;
        return ok();
    }

    public int put_PrintCheck(boolean printCheck) {
        this.printCheck = printCheck;
        return ok();
    }

    public int put_ReportType(int reportType) {
        this.reportType = reportType;
        return ok();
    }

    public int put_Summ(double summ) {
        this.summ = summ;
        return ok();
    }

    public int put_TypeClose(int typeClose) {
        this.typeClose = typeClose;
        return ok();
    }

    public int put_DiscountType(int discountType) {
        this.discountType = discountType;
        return ok();
    }

    public int put_Name(String name) {
        this.name = name;
        return ok();
    }

    public int put_Price(double price) {
        this.price = price;
        return ok();
    }

    public int put_Quantity(double quantity) {
        this.quantity = quantity;
        return ok();
    }

    public int put_PositionSum(double positionSum) {
        this.positionSum = positionSum;
        return ok();
    }

    public int put_TaxNumber(int taxNumber) {
        this.taxNumber = taxNumber;
        return ok();
    }

    public int put_PositionType(int positionType) {
        this.positionType = positionType;
        return ok();
    }

    public int put_PositionPaymentType(int positionPaymentType) {
        this.positionPaymentType = positionPaymentType;
        return ok();
    }

    public int put_EnableCheckSumm(boolean enableCheckSumm) {
        // The flag is ignored here, so nothing later depends on it; in the ATOL driver
        // EnableCheckSumm is a real driver property that it keeps.
        return ok();
    }

    public int put_Alignment(int alignment) {
        this.alignment = alignment;
        return ok();
    }

    public int put_TextWrap(int textWrap) {
        this.textWrap = textWrap;
        return ok();
    }

    public int put_Caption(String caption) {
        this.caption = caption;
        return ok();
    }

    public int put_CaptionPurpose(int captionPurpose) {
        this.captionPurpose = captionPurpose;
        return ok();
    }

    public int put_Value(double value) {
        this.value = value;
        return ok();
    }

    public int put_ValuePurpose(int valuePurpose) {
        this.valuePurpose = valuePurpose;
        return ok();
    }

    public int put_RegisterNumber(int registerNumber) {
        this.registerNumber = registerNumber;
        return ok();
    }

    public int put_FiscalPropertyNumber(int fiscalPropertyNumber) {
        this.fiscalPropertyNumber = fiscalPropertyNumber;
        return ok();
    }

    public int put_FiscalPropertyType(int fiscalPropertyType) {
        this.fiscalPropertyType = fiscalPropertyType;
        return ok();
    }

    public int put_FiscalPropertyValue(String fiscalPropertyValue) {
        this.fiscalPropertyValue = fiscalPropertyValue;
        return ok();
    }

    public int put_FiscalPropertyPrint(boolean fiscalPropertyPrint) {
        this.fiscalPropertyPrint = fiscalPropertyPrint;
        return ok();
    }

    public int put_FiscalPropertyUser(boolean fiscalPropertyUser) {
        // Ignored in this stub, like EnableCheckSumm; the ATOL driver keeps FiscalPropertyUser as
        // a property.
        return ok();
    }

    // ---- commands

    public int SetMode() {
        if (!ready())
            return fail(-1, "Нет связи");
        if (userPassword == null || userPassword.isEmpty())
            return fail(-3826, "Неверный пароль");
        if (device.checkState != 0 && mode != 1)
            return fail(-3801, "Чек открыт - операция невозможна");
        device.mode = mode;
        return ok();
    }

    public int GetStatus() {
        if (!ready())
            return fail(-1, "Нет связи");
        serialNumber = device.serialNumber;
        docNumber = device.docNumber;
        session = device.session;
        date = new Date();
        time = date;
        return ok();
    }

    public int OpenSession() {
        if (!ready())
            return fail(-1, "Нет связи");
        if (device.mode != 1)
            return fail(-3803, "Неверный режим");
        if (device.sessionOpened)
            return fail(-3822, "Смена открыта - операция невозможна");
        openSession();
        print(caption);
        return ok();
    }

    private void openSession() {
        device.sessionOpened = true;
        device.checkNumber = 0;
        device.docNumber++;
        device.fiscalDocNumber++;
    }

    public int OpenCheck() {
        if (!ready())
            return fail(-1, "Нет связи");
        if (device.mode != 1)
            return fail(-3803, "Неверный режим");
        if (device.checkState != 0)
            return fail(-3801, "Чек уже открыт");
        // The register opens the shift itself with the first receipt.
        if (!device.sessionOpened)
            openSession();
        device.checkState = checkType;
        device.checkPrinted = printCheck;
        device.checkTotal = 0;
        device.paid = 0;
        device.change = 0;
        return ok();
    }

    private int registerPosition() {
        if (!ready())
            return fail(-1, "Нет связи");
        if (device.checkState == 0)
            return fail(-3800, "Чек закрыт - операция невозможна");
        double sum = positionSum != 0 ? positionSum : price * quantity;
        device.checkTotal += sum;
        print(String.format("%s %s x %s = %.2f", name, price, quantity, sum));
        return ok();
    }

    public int Registration() {
        return registerPosition();
    }

    public int Return() {
        return registerPosition();
    }

    public int Buy() {
        return registerPosition();
    }

    public int BuyReturn() {
        return registerPosition();
    }

    public int Discount() {
        // Discount, Payment, CloseCheck and CancelCheck skip the ready() test in this stub, so
        // they still act on the shared register after destroy() or put_DeviceEnabled(false); the
        // ATOL driver fails a command when the device is not connected.
        if (device.checkState == 0)
            return fail(-3800, "Чек закрыт - операция невозможна");
        if (summ > device.checkTotal)
            return fail(-3816, "Скидка превышает сумму чека");
        device.checkTotal -= summ;
        print(String.format("СКИДКА %.2f", summ));
        return ok();
    }

    public int Payment() {
        if (device.checkState == 0)
            return fail(-3800, "Чек закрыт - операция невозможна");
        device.paid += summ;
        if (typeClose == 0)
            device.cash += summ;
        device.change = Math.max(0, device.paid - device.checkTotal);
        print(String.format("ОПЛАТА %d: %.2f", typeClose, summ));
        return ok();
    }

    public int CloseCheck() {
        if (device.checkState == 0)
            return fail(-3800, "Чек закрыт - операция невозможна");
        if (device.paid + 0.005 < device.checkTotal)
            return fail(-3835, "Вносимая сумма меньше суммы чека");
        device.cash -= device.change;
        device.earnings += device.checkTotal;
        print(String.format("ИТОГ %.2f", device.checkTotal));
        device.checkState = 0;
        device.checkNumber++;
        device.docNumber++;
        device.fiscalDocNumber++;
        device.fiscalSign = Math.abs((device.fnSerialNumber + device.fiscalDocNumber).hashCode());
        device.notSentOfd++;
        if (device.firstNotSentDate == null)
            device.firstNotSentDate = new Date();
        return ok();
    }

    public int CancelCheck() {
        if (device.checkState == 0)
            return fail(-3800, "Чек закрыт - операция невозможна");
        print("ЧЕК АННУЛИРОВАН");
        device.checkState = 0;
        device.checkTotal = 0;
        device.paid = 0;
        return ok();
    }

    public int WriteFiscalProperty() {
        if (!ready())
            return fail(-1, "Нет связи");
        if (fiscalPropertyPrint)
            print(String.format("%d: %s", fiscalPropertyNumber, fiscalPropertyValue));
        return ok();
    }

    public int Report() {
        if (!ready())
            return fail(-1, "Нет связи");
        if (reportType == 1) {
            if (device.mode != 3)
                return fail(-3803, "Неверный режим");
            if (!device.sessionOpened)
                return fail(-3824, "Смена закрыта - операция невозможна");
            device.sessionOpened = false;
            device.session++;
            device.docNumber++;
            device.fiscalDocNumber++;
            device.cash = 0;
            print("ОТЧЁТ О ЗАКРЫТИИ СМЕНЫ");
        } else {
            print("ОТЧЁТ " + reportType);
        }
        return ok();
    }

    public int PrintString() {
        if (!ready())
            return fail(-1, "Нет связи");
        print(caption);
        return ok();
    }

    public int PrintFormattedText() {
        return PrintString();
    }

    public int GetCaption() {
        if (!ready())
            return fail(-1, "Нет связи");
        if (!device.captions.containsKey(captionPurpose))
            return fail(-6, "Неверный номер реквизита");
        caption = device.captions.get(captionPurpose);
        return ok();
    }

    public int SetCaption() {
        if (!ready())
            return fail(-1, "Нет связи");
        if (device.mode != 4)
            return fail(-3803, "Неверный режим");
        device.captions.put(captionPurpose, caption);
        return ok();
    }

    public int GetValue() {
        if (!ready())
            return fail(-1, "Нет связи");
        Double stored = device.values.get(valuePurpose);
        value = stored == null ? 0 : stored;
        return ok();
    }

    public int SetValue() {
        if (!ready())
            return fail(-1, "Нет связи");
        if (device.mode != 4)
            return fail(-3803, "Неверный режим");
        device.values.put(valuePurpose, value);
        return ok();
    }

    /**
     * Loads one register into the read properties: 10 cash in the drawer, 11 shift revenue,
     * 21 shift number, 27 INN, 38 power, 43 OFD error, 44 documents not sent to the OFD, 45 date of
     * the first of them, 47 FN serial number, 51 last fiscal document number and sign, 52 last
     * fiscal document number.
     */
    public int GetRegister() {
        if (!ready())
            return fail(-1, "Нет связи");
        switch (registerNumber) {
            case 10:
                registerSumm = device.cash;
                break;
            case 11:
                registerSumm = device.earnings;
                break;
            case 21:
                session = device.session;
                break;
            // These three registers succeed without loading anything in this stub, so get_INN,
            // get_PowerSupplyValue and get_OFDError keep returning their fixed values; the ATOL
            // driver reads them from the device.
            case 27:
            case 38:
            case 43:
                break;
            case 44:
                count = device.notSentOfd;
                break;
            case 45:
                date = device.firstNotSentDate != null ? device.firstNotSentDate : new Date();
                time = date;
                break;
            case 47:
                serialNumber = device.fnSerialNumber;
                break;
            case 51:
                docNumber = device.fiscalDocNumber;
                value = device.fiscalSign;
                break;
            case 52:
                docNumber = device.fiscalDocNumber;
                break;
            default:
                return fail(-6, "Неверный номер регистра");
        }
        return ok();
    }

    private void print(String line) {
        if ((device.checkState == 0 || device.checkPrinted) && !testMode) {
            Log.i(TAG, line == null ? "" : line);
            journal("print " + line);
        }
    }

    // ---- read properties

    public boolean get_Fiscal() {
        // A fixed value in this stub, whatever the register reports; the ATOL driver takes it from
        // the device's status.
        return true;
    }

    public String get_SerialNumber() {
        return serialNumber;
    }

    public int get_Mode() {
        return device.mode;
    }

    public int get_AdvancedMode() {
        return 0;
    }

    public boolean get_SessionOpened() {
        return device.sessionOpened;
    }

    /**
     * The paper sensors always report paper here, and the drawer, cover and battery getters below
     * are fixed too, while the ATOL driver reports what the device last sent.
     */
    public boolean get_CheckPaperPresent() {
        return true;
    }

    public boolean get_ControlPaperPresent() {
        return true;
    }

    public int get_DocNumber() {
        return docNumber;
    }

    public int get_Operator() {
        return 1;
    }

    public String get_MachineNumber() {
        return device.machineNumber;
    }

    public Date get_Date() {
        return date != null ? date : new Date();
    }

    public Date get_Time() {
        return time != null ? time : new Date();
    }

    public boolean get_DrawerOpened() {
        return false;
    }

    public boolean get_CoverOpened() {
        return false;
    }

    public boolean get_BatteryLow() {
        return false;
    }

    public String get_Version() {
        return device.version;
    }

    public int get_LogicalNumber() {
        return 1;
    }

    public String get_INN() {
        return device.inn;
    }

    public double get_Summ() {
        return registerSumm;
    }

    public int get_Session() {
        return session;
    }

    public int get_OFDError() {
        return 0;
    }

    public int get_Count() {
        return count;
    }

    /**
     * Power readings are fixed in this stub (12.0, full charge, normal state); the ATOL driver
     * fills them from the device when register 38 is read.
     */
    public double get_PowerSupplyValue() {
        return 12.0;
    }

    public int get_BatteryCharge() {
        return 100;
    }

    public int get_PowerSupplyState() {
        return 0;
    }

    public double get_Change() {
        return device.change;
    }

    public int get_CheckNumber() {
        return device.checkNumber + 1;
    }

    public int get_CheckState() {
        return device.checkState;
    }

    public String get_Caption() {
        return caption;
    }

    public double get_Value() {
        return value;
    }
}
