/*
 * Drives a fiscal cash register through the Fptr driver object. It turns stored connection
 * settings into device settings XML, connects in the constructor, and writes the cashier name into
 * a caption slot. Every checked driver call goes through checkResult, which turns a negative
 * result into an exception that is thrown without being declared. Each group of operations first
 * selects a device mode with a password: mode 1 for receipts and opening a shift, 2 for the X
 * report, 3 for Z and shift closing, 4 for reading and writing captions and values, and 0 for
 * status. The fptr, operatorPassword and cashier fields are shared between calls; setCashier and
 * cutReceipt clear the last two, so the next receipt or shift opening runs loadCashier again.
 */
package app.kkt.settings;

import com.atol.drivers.fptr.Fptr;
import com.atol.drivers.fptr.settings.DeviceSettings;
import com.melrinia.cashdesk.hardware.atol.AtolFnTag;
import com.melrinia.cashdesk.hardware.atol.AtolFnTagType;
import com.melrinia.cashdesk.hardware.atol.AtolModel;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.AtolReportType;
import com.melrinia.cashdesk.mobile.enums.CorrectionReason;
import com.melrinia.cashdesk.mobile.enums.TypeOfPrintReceipt;
import com.melrinia.cashdesk.mobile.kkt.bean.CashierInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.ClosedReceiptInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.FnInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;
import com.melrinia.cashdesk.mobile.kkt.bean.ShiftState;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolBaudRate;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolConnectionSettings;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolConnectionType;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolKktInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolOfdConnectionType;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolProtocolType;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.PowerSupplyType;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.SubModeType;
import com.melrinia.cashdesk.mobile.models.AtolReport;
import com.melrinia.cashdesk.mobile.models.CorrectionPaymentType;
import com.melrinia.cashdesk.mobile.models.EnumVat;
import com.melrinia.cashdesk.mobile.models.KkmConnectionType;
import com.melrinia.cashdesk.mobile.models.KktParametersInfo;
import com.melrinia.cashdesk.mobile.models.KktRegistrationInfo;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;

import app.resources.ResourceIds;

import app.database2.ReceiptItemTable;

import app.util.CommonUtils;
import app.util.Logger;

import kkt.KkmDriver;

import json.JsonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Instance state lives on one driver object, and several public methods are synchronized on the
 * instance so that their call sequences do not interleave.
 */
public class AtolKkt implements KkmDriver {

    // VAT rate of a receipt item to the device tax number
    private static final Map<Integer, Integer> taxCodeMap = new HashMap<Integer, Integer>() {{
        // Maps an item's VAT value, converted to int, to the device tax number: 0 gives 1, 10
        // gives 2, 18 and 20 both give 3, and a missing VAT (null key, which HashMap allows) gives
        // 4. Any rate not listed, such as 5, looks up null, and printReceipt then rejects the
        // receipt.
        put(0, 1);
        put(10, 2);
        put(18, 3);
        put(20, 3);
        put(null, 4);
        put(118, 6);
        put(120, 6);
        put(110, 5);
    }};

    /**
     * Password used when opening receipts and shifts; loadCashier sets it to "1", and setCashier
     * and cutReceipt set it to null.
     */
    private String operatorPassword = "30";
    /**
     * Password used by switchMode; connect replaces this default with the one from the connection
     * settings.
     */
    private String userPassword = "30";

    /**
     * Lazily built cache for getPaymentTypeNames.
     */
    private Map paymentTypeNames;
    /**
     * Live driver handle; it is null after close or after a failed connect, and every device
     * method uses it directly.
     */
    private Fptr fptr;
    private AtolConnectionSettings connectionSettings;
    /**
     * The user whose cashier caption was last written. Callers compare it by reference with the
     * current app user to decide whether loadCashier must run again.
     */
    private User cashier;

    /**
     * Parses the profile's JSON settings, opens the device and writes the current cashier. A
     * connection failure propagates out of the constructor, so no instance is created.
     */
    public AtolKkt(KktProfile profile) {
        if (fptr != null) {
            fptr.destroy();
            fptr = null;
        }
        connectionSettings = JsonUtils.fromJson(profile.getSettings(), AtolConnectionSettings.class);

        connect();
        loadCashier();
    }

    /**
     * Maps a tag value type to the driver's property type code: RAW is 0, BYTE is 1, STRING is 5.
     * Any other type throws IllegalArgumentException.
     */
    private static int toFnTagTypeCode(AtolFnTagType t) {
        switch (t) {
            case RAW:
                return 0;
            case BYTE:
                return 1;
            case STRING:
                return 5;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Builds device settings from the driver's defaults, read through a temporary Fptr, and then
     * overrides only the keys that matter for the chosen connection type.
     */
    private static DeviceSettings toDeviceSettings(AtolConnectionSettings s) {
        DeviceSettings result = new DeviceSettings();
        result.fromXML(readDeviceSettings());
        result.set("Model", s.getModel().getCode());
        // Clears DeviceName first, so a stale default cannot survive when the connection is not
        // Bluetooth.
        result.set("DeviceName", "");

        AtolConnectionType t = s.getConnectionType();
        if (t == AtolConnectionType.BLUETOOTH) {
            result.set("MACAddress", s.getBluetoothAddress());
            result.set("DeviceName", s.getBluetoothDeviceName());
        } else if (t == AtolConnectionType.USB) {
            result.set("Vid", s.getVendorId());
            result.set("Pid", s.getProductId());
        } else if (t == AtolConnectionType.TCP_IP) {
            result.set("IPAddress", s.getIp());
            result.set("IPPort", s.getPort());
        } else if (t == AtolConnectionType.UART) {
            result.set("TTYSuffix", s.getUartPath());
            result.set("BaudRate", String.valueOf(s.getBaudRate().getCode()));
        }

        // These keys are written for every connection type; OfdPort is written only when an OFD
        // connection type is configured.
        result.set("Port", t.getCode());
        if (s.getOfdConnectionType() != null)
            result.set("OfdPort", s.getOfdConnectionType().getCode());
        result.set("Protocol", s.getProtocolType().getCode());
        result.set("UserPassword", s.getUserPassword());
        result.set("AccessPassword", s.getAccessPassword());

        return result;
    }

    /**
     * Reverses toDeviceSettings by reading the same keys back through each enum's findByCode.
     */
    public static AtolConnectionSettings fromDeviceSettings(DeviceSettings s) {
        AtolConnectionSettings result = new AtolConnectionSettings();
        result.setModel(AtolModel.findByCode(s.get("Model")));
        AtolConnectionType t = AtolConnectionType.findByCode(s.get("Port"));
        result.setConnectionType(t);
        if (t == AtolConnectionType.BLUETOOTH) {
            result.setBluetoothAddress(s.get("MACAddress"));
            result.setBluetoothDeviceName(s.get("DeviceName"));
        } else if (t == AtolConnectionType.USB) {
            result.setVendorId(s.get("Vid"));
            result.setProductId(s.get("Pid"));
        } else if (t == AtolConnectionType.TCP_IP) {
            result.setIp(s.get("IPAddress"));
            result.setPort(s.get("IPPort"));
        } else if (t == AtolConnectionType.UART) {
            result.setUartPath(s.get("TTYSuffix"));
            result.setBaudRate(AtolBaudRate.findByCode(s.get("BaudRate")));
        }

        // Unlike toDeviceSettings, OfdPort is looked up unconditionally, so the result depends on
        // what findByCode returns for that key's value.
        result.setOfdConnectionType(AtolOfdConnectionType.findByCode(s.get("OfdPort")));
        result.setProtocolType(AtolProtocolType.findByCode(s.get("Protocol")));
        result.setUserPassword(s.get("UserPassword"));
        result.setAccessPassword(s.get("AccessPassword"));

        return result;
    }

    /**
     * Writes the app's cashier name into caption slot 89 (position 0) and then marks the current
     * user as loaded.
     */
    private void loadCashier() {
        String name = App.getInstance().getCashierName();
        // Names longer than 32 characters are cut, so a 40-character name keeps its first 32.
        // findCashiers applies the same limit.
        if (name.length() > 32)
            name = name.substring(0, 32);

        // A failure to write the caption is only logged, so the device may keep its previous
        // cashier caption.
        try {
            CashierInfo t = new CashierInfo();
            t.setPosition(0);
            t.setName(name);
            setCashier(t);
        } catch (Exception e) {
            Logger.logThrowable(e);
        }

        // Must come after setCashier, which sets cashier and operatorPassword to null; if these
        // lines came first, the values would be wiped.
        cashier = App.getInstance().getCurrentUser();
        operatorPassword = "1";
    }

    /**
     * Creates, reads and destroys a separate Fptr just to get the driver's default settings XML;
     * the connected fptr is not touched.
     */
    public static String readDeviceSettings() {
        String result;
        Fptr f = new Fptr();
        f.create(App.getInstance());
        result = f.get_DeviceSettings();
        f.destroy();
        return result;
    }

    /**
     * Returns false for any non-negative result. For a negative result it reads the driver's
     * result code and throws "[code] description", adding "(bad parameter)" when the code is -6.
     * On -3865 it cancels the open check and returns true instead of throwing. If the result code
     * itself is not negative, it also returns false.
     */
    private boolean checkResult(int result) {
        try {
            if (result >= 0)
                return false;

            int errorCode = fptr.get_ResultCode();
            if (errorCode < 0) {
                String errorDescription = fptr.get_ResultDescription();
                String badParamDescription = null;

                if (errorCode == -6)
                    badParamDescription = fptr.get_BadParamDescription();

                if (errorCode == -3865) {
                    fptr.CancelCheck();
                    return true;
                }

                if (badParamDescription != null)
                    throw new Exception(String.format("[%d] %s (%s)", errorCode, errorDescription, badParamDescription));
                else
                    throw new Exception(String.format("[%d] %s", errorCode, errorDescription));
            }
        } catch (Exception e) {
            // Rethrows the exception unchanged and unchecked, so callers with no throws clause
            // still propagate it.
            throw sneakyThrow(e);
        }

        return false;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original Throwable is thrown as is.
        throw (T) thrown;
    }

    /**
     * Settings go in before DeviceEnabled, because enabling the device connects using whatever
     * settings are current.
     */
    private void connect() {
        try {
            fptr = new Fptr();
            fptr.create(App.getInstance());
            checkResult(fptr.put_DeviceSettings(toDeviceSettings(connectionSettings).toXML()));
            checkResult(fptr.put_DeviceEnabled(true));
            userPassword = connectionSettings.getUserPassword();
        } catch (Exception e) {
            // On any failure the half-created driver is destroyed and fptr is left null before the
            // exception is rethrown.
            if (fptr != null)
                fptr.destroy();
            fptr = null;
            throw e;
        }
    }

    /**
     * Enters mode 1 with the operator password and cancels any check that is still open. Errors
     * from that cancel are only logged, so the following OpenCheck itself reports whether the
     * device is usable.
     */
    private void openCheck(int checkType) {
        checkResult(fptr.put_UserPassword(operatorPassword));
        checkResult(fptr.put_Mode(1));
        checkResult(fptr.SetMode());

        if (fptr.get_CheckState() != 0) {
            try {
                checkResult(fptr.CancelCheck());
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        }
        checkResult(fptr.put_CheckType(checkType));
        checkResult(fptr.OpenCheck());
    }

    /**
     * The order is mode, then password, then SetMode; SetMode applies both values set before it.
     */
    private void switchMode(int mode) {
        switchModeWithPassword(mode, userPassword);
    }

    private void switchModeWithPassword(int mode, String password) {
        checkResult(fptr.put_Mode(mode));
        checkResult(fptr.put_UserPassword(password));
        checkResult(fptr.SetMode());
    }

    /**
     * Writes a number tag as its decimal string; for example, 3 is written as "3".
     */
    private void writeFiscalTagNumber(AtolFnTag tag, int t) {
        writeFiscalTag(tag, String.valueOf(t));
    }

    /**
     * Tag code and value type come from the enum, the tag is printed on the document, and
     * FiscalPropertyUser is always false.
     */
    private void writeFiscalTag(AtolFnTag t, String value) {
        checkResult(fptr.put_FiscalPropertyNumber(t.getCode()));
        checkResult(fptr.put_FiscalPropertyType(toFnTagTypeCode(t.getType())));
        checkResult(fptr.put_FiscalPropertyValue(value));
        checkResult(fptr.put_FiscalPropertyPrint(true));
        checkResult(fptr.put_FiscalPropertyUser(false));
        checkResult(fptr.WriteFiscalProperty());
    }

    /**
     * Like writeFiscalTag but with a raw number and type code, and it is not printed. It returns
     * true or throws, never false.
     */
    private boolean writeFiscalProperty(int number, int type, String value) {
        return writeFiscalPropertyPrint(number, type, value, false);
    }

    private boolean writeFiscalPropertyPrint(int number, int type, String value, boolean printOnCheck) {
        checkResult(fptr.put_FiscalPropertyNumber(number));
        checkResult(fptr.put_FiscalPropertyType(type));
        checkResult(fptr.put_FiscalPropertyValue(value));
        checkResult(fptr.put_FiscalPropertyPrint(printOnCheck));
        checkResult(fptr.WriteFiscalProperty());
        return true;
    }

    /**
     * Logs a failed tag write instead of propagating it, so the surrounding operation continues.
     */
    private void writeFiscalTagSafe(AtolFnTag t, String value) {
        try {
            writeFiscalTag(t, value);
        } catch (Exception e) {
            Logger.logError(String.format("Ошибка записи тега ФН: %s", t), e);
        }
    }

    /**
     * Result codes are not checked here. The same shared fptr is returned, so getters called on it
     * read the output of this register.
     */
    private Fptr loadRegister(int regNumber) {
        fptr.put_RegisterNumber(regNumber);
        fptr.GetRegister();
        return fptr;
    }

    /**
     * Reads caption slot number in mode 4; the slot number itself is not checked, only the
     * GetCaption result.
     */
    public String getCaption(int number) {
        switchMode(4);
        fptr.put_CaptionPurpose(number);
        checkResult(fptr.GetCaption());
        return fptr.get_Caption();
    }

    /**
     * GetStatus is checked, and the first four fields come from it. Everything in the inner try is
     * best effort: the first failure stops filling and is swallowed, so the caller gets partly
     * filled info.
     */
    @Override
    public synchronized AtolKktInfo getInfo() {
        AtolKktInfo result = new AtolKktInfo();
        checkResult(fptr.GetStatus());
        result.setFiscal(fptr.get_Fiscal());
        result.setFactoryNumber(fptr.get_SerialNumber());
        result.setMode(fptr.get_Mode());
        result.setModel(connectionSettings.getModel().getName());
        try {
            result.setSessionOpened(fptr.get_SessionOpened());
            result.setCheckPaperPresent(fptr.get_CheckPaperPresent());
            result.setControlPaperPresent(fptr.get_ControlPaperPresent());
            result.setDocumentNumber((long) fptr.get_DocNumber());
            result.setOperatorNumber((long) fptr.get_Operator());
            result.setRegistartionNumber(fptr.get_MachineNumber());
            result.setDateTime(combineDateTime(fptr.get_Date(), fptr.get_Time()));
            result.setDrawerOpened(fptr.get_DrawerOpened());
            result.setCoverOpened(fptr.get_CoverOpened());
            result.setBatteryLow(fptr.get_BatteryLow());
            result.setSoftwareVersion(fptr.get_Version());
            result.setLogicalNumber((long) fptr.get_LogicalNumber());
            result.setModeDescription(SubModeType.getValueByInt(fptr.get_Mode(), fptr.get_AdvancedMode()));
            // Each loadRegister call overwrites the driver's output fields, so each getter must
            // follow its own register load.
            result.setSerialNumberFn(loadRegister(47).get_SerialNumber());
            result.setInn(String.valueOf(loadRegister(27).get_INN()));
            result.setEarnings(String.valueOf(loadRegister(11).get_Summ()));
            result.setCash(String.valueOf(loadRegister(10).get_Summ()));
            // The session number is the register value plus one; getShiftState reports the raw
            // value.
            result.setSessionNumber(loadRegister(21).get_Session() + 1L);
            result.setLastFdNumber(String.valueOf(loadRegister(52).get_DocNumber()));
            result.setOfdErrorCode(String.valueOf(loadRegister(43).get_OFDError()));
            result.setNumberNotSentOfd(loadRegister(44).get_Count());
            // This local shadows the field but refers to the same driver object, which
            // loadRegister returns.
            Fptr fptr = loadRegister(45);
            result.setFirstNotSentDocDate(combineDateTime(fptr.get_Date(), fptr.get_Time()));
            // Battery charge and power supply state are read after register 38 is loaded, from the
            // same driver output.
            result.setVoltage(String.valueOf(loadRegister(38).get_PowerSupplyValue()));
            result.setButteryCharge(String.valueOf(fptr.get_BatteryCharge()));
            result.setEnergySource(PowerSupplyType.getByType(fptr.get_PowerSupplyState()));
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Reads value slot number in mode 4; the result is a double, and callers such as
     * getOfdSettings cast it to int.
     */
    public double getValue(int number) {
        double result;
        switchMode(4);
        fptr.put_ValuePurpose(number);
        checkResult(fptr.GetValue());
        result = fptr.get_Value();
        return result;
    }

    /**
     * A Z report is run in mode 3, and every other report type in mode 2.
     */
    public void printReport(AtolReport report) {
        if (report.getAtolReportType().equals(AtolReportType.Z))
            switchMode(3);
        else
            switchMode(2);
        checkResult(fptr.put_ReportType(report.getAtolReportType().getCode()));
        checkResult(fptr.Report());
    }

    /**
     * A blank string prints one empty line through feedLines; any other string is printed
     * left-aligned with wrap mode 2.
     */
    public void printText(String text) {
        if (CommonUtils.isBlank(text))
            feedLines(1);
        else {
            checkResult(fptr.put_Alignment(0));
            checkResult(fptr.put_TextWrap(2));
            checkResult(fptr.put_Caption(text));
            checkResult(fptr.PrintFormattedText());
        }

    }

    /**
     * Only SetCaption's result is checked; the purpose and caption puts are not.
     */
    public void setCaption(int number, String caption) {
        switchMode(4);
        fptr.put_CaptionPurpose(number);
        fptr.put_Caption(caption);
        checkResult(fptr.SetCaption());
    }

    public void setValue(int number, double value) {
        switchMode(4);
        fptr.put_ValuePurpose(number);
        fptr.put_Value(value);
        checkResult(fptr.SetValue());
    }

    /**
     * Writes the name into caption slot 89 plus position, then clears cashier and
     * operatorPassword. A receipt or shift opening therefore needs loadCashier, or a later
     * assignment, before it can proceed.
     */
    @Override
    public synchronized CashierInfo setCashier(CashierInfo info) {
        switchMode(4);
        int key = info.getPosition() + 89;
        fptr.put_CaptionPurpose(key);

        if (CommonUtils.isBlank(info.getName())) {
            // A blank name writes a placeholder numbered from 1; for example, position 0 gets
            // "КАССИР 01" in slot 89.
            fptr.put_Caption("КАССИР " + CommonUtils.zeroPadInt(info.getPosition() + 1, 2));
        } else {
            fptr.put_Caption(info.getName());
        }
        checkResult(fptr.SetCaption());
        cashier = null;
        operatorPassword = null;
        return info;
    }

    @Override
    public void feedLines(int count) {
        // Prints count empty lines; zero or a negative value prints nothing.
        for (int i = 0; i < count; i++) {
            checkResult(fptr.put_Caption(""));
            checkResult(fptr.PrintString());
        }
    }

    /**
     * UART is reported as USB, TCP_IP as SOCKET, and any other or missing type as null.
     */
    @Override
    public KkmConnectionType getConnectionType() {
        if (connectionSettings.getConnectionType() == AtolConnectionType.BLUETOOTH)
            return KkmConnectionType.BLUETOOTH;
        if (connectionSettings.getConnectionType() == AtolConnectionType.USB || connectionSettings.getConnectionType() == AtolConnectionType.UART)
            return KkmConnectionType.USB;
        else if (connectionSettings.getConnectionType() == AtolConnectionType.TCP_IP)
            return KkmConnectionType.SOCKET;
        else return null;
    }

    /**
     * Safe to call twice because fptr is set to null after destroy; methods that use fptr after
     * this fail.
     */
    @Override
    public synchronized void close() {
        if (fptr != null) {
            fptr.destroy();
            fptr = null;
        }
    }

    /**
     * Opens a shift if needed, refreshes the cashier, opens a check, registers items, applies the
     * discount and payments, writes tags and closes the check. It then reads back the FN number,
     * fiscal data and timestamp.
     */
    @Override
    public synchronized ClosedReceiptInfo printReceipt(List<ReceiptItem> positions, Receipt receipt) throws Exception {
        if (!getShiftState().isOpen()) {
            openShift();
        }
        // Reference comparison: any change of current user object, or a cashier field cleared by
        // setCashier or cutReceipt, triggers loadCashier, which sets operatorPassword again.
        if (cashier != App.getInstance().getCurrentUser()) {
            loadCashier();
        }

        if (operatorPassword == null)
            throw new Exception(App.getInstance().getString(ResourceIds.error_cashier_not_set));

        try {
            int checkType;
            ReceiptType receiptType = receipt.getReceiptType();
            // Check types: SALE_RETURN is 2, PURCHASE 4, PURCHASE_RETURN 5, and any other type,
            // SALE included, is 1.
            switch (receiptType) {
                case SALE_RETURN:
                    checkType = 2;
                    break;
                case PURCHASE:
                    checkType = 4;
                    break;
                case PURCHASE_RETURN:
                    checkType = 5;
                    break;
                default:
                    checkType = 1;
                    break;
            }
            // Paper printing is on only when the preference equals the cash receipt value;
            // otherwise the check is still opened and registered but not printed.
            if (PreferenceAccessor.getString(StringPref.TYPE_OF_PRINT_RECEIPT).equals(TypeOfPrintReceipt.CASH_RECEIPT.getValue())) {
                fptr.put_PrintCheck(true);
            } else {
                fptr.put_PrintCheck(false);
            }
            openCheck(checkType);

            // Email and phone both go to tag 1008 as strings; when both are present, both writes
            // are sent, email first.
            if (CommonUtils.isNotEmpty(receipt.getEmailNotificationAddress())) {
                writeFiscalProperty(1008, 5, receipt.getEmailNotificationAddress());
            }
            if (CommonUtils.isNotEmpty(receipt.getPhoneNotificationAddress())) {
                writeFiscalProperty(1008, 5, receipt.getPhoneNotificationAddress());
            }

            for (ReceiptItem item : positions) {
                // A null VAT becomes a null key, which maps to tax number 4; an unlisted rate
                // gives null, and the exception below aborts the receipt and cancels the check.
                Integer taxCode = taxCodeMap.get(item.getVatValue() != null ? item.getVatValue().intValue() : null);
                if (taxCode == null)
                    throw new Exception(App.getInstance().getString(ResourceIds.error_unsupported_vat));

                checkResult(fptr.put_PositionType(item.getPaymentSubject().getCode()));
                checkResult(fptr.put_PositionPaymentType(item.getCalculationMethod().getKktCode()));

                checkResult(fptr.put_TaxNumber(taxCode));
                checkResult(fptr.put_Name(item.getDescription()));
                checkResult(fptr.put_Quantity(item.getQuantity().doubleValue()));
                checkResult(fptr.put_PositionSum(item.getPriceForAllDiscounted().doubleValue()));
                checkResult(fptr.put_Price(item.getPrice().doubleValue()));
                // The position sum is set explicitly from the discounted total, and the device's
                // own sum check is turned off for the position.
                checkResult(fptr.put_EnableCheckSumm(false));

                // Receipt types other than the four listed still pass the tax lookup but make no
                // registration call for the item.
                switch (receiptType) {
                    case SALE:
                        checkResult(fptr.Registration());
                        break;
                    case SALE_RETURN:
                        checkResult(fptr.Return());
                        break;
                    case PURCHASE:
                        checkResult(fptr.Buy());
                        break;
                    case PURCHASE_RETURN:
                        checkResult(fptr.BuyReturn());
                        break;
                }
            }

            // The receipt-level discount comes from the item table by receipt id; it is applied
            // only when it is not exactly zero by compareTo, so 0.00 also skips it.
            BigDecimal discountTotal = new ReceiptItemTable().getReceiptTotal(receipt.getId());
            if (BigDecimal.ZERO.compareTo(discountTotal) != 0) { // если сумма скидки не равна 0
                //оформление скидки
                checkResult(fptr.put_Summ(discountTotal.doubleValue()));
                checkResult(fptr.put_DiscountType(0));
                checkResult(fptr.Discount());
            }

            // Each key of the payment map is parsed as the close type; for example, "1" paying
            // 150.00 sends Summ 150.0 with TypeClose 1. A non-numeric key throws
            // NumberFormatException, which the outer catch handles by cancelling the check.
            for (String paymentType : receipt.getPaymentAmountsInfo().keySet()) {
                checkResult(fptr.put_Summ(receipt.getPaymentAmountsInfo().get(paymentType).doubleValue()));
                checkResult(fptr.put_TypeClose(Integer.valueOf(paymentType)));
                checkResult(fptr.Payment());
            }

            // The cashier INN tag is optional: it is skipped when empty and only logged on
            // failure, while the tax system tag below aborts the receipt if it fails.
            if (CommonUtils.isNotEmpty(App.getInstance().getCurrentUser().getInn())) {
                try {
                    writeFiscalTag(AtolFnTag.CASHIER_INN, App.getInstance().getCurrentUser().getInn());
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }
            writeFiscalTagNumber(AtolFnTag.VAT_SYSTEM, receipt.getTaxSystemCode().getValueForKkt());

            // Change is read after the payments and before closing, while the check still holds
            // it.
            BigDecimal change = BigDecimal.valueOf(fptr.get_Change());

            checkResult(fptr.put_TypeClose(0));
            checkResult(fptr.GetStatus());

            // Session and check number are taken from GetStatus before CloseCheck, so they
            // describe the check being closed; the session is the raw value plus one.
            receipt.setShiftNumber(fptr.get_Session() + 1L);
            int receiptNumber = fptr.get_CheckNumber();
            receipt.setReceiptNumber(Integer.toString(receiptNumber));
            // After this point each read-back step catches its own errors, so a closed check is
            // still returned with default values.
            checkResult(fptr.CloseCheck());

            //записываем информацию о чеке
            //номер фн
            Long fnNumber = null;
            // The FN number stays null if the register read fails or the serial is not a plain
            // number.
            try {
                fptr.put_RegisterNumber(47);
                fptr.GetRegister();
                try {
                    fnNumber = Long.parseLong(fptr.get_SerialNumber());
                } catch (NumberFormatException ignore) {
                }
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
            //фискальный признак документа и его номер
            Long fiscalSignature = 0L;
            // Register 51 gives the fiscal document number and, through get_Value, the fiscal
            // signature; both stay 0 if reading fails.
            Long fiscalDocNumber = 0L;
            try {
                fptr.put_RegisterNumber(51);
                fptr.GetRegister();
                fiscalDocNumber = (long) fptr.get_DocNumber();
                fiscalSignature = (long) fptr.get_Value();
            } catch (Exception e) {
                Logger.logThrowable(e);
            }

            // If the device date or time cannot be read, the calendar keeps the phone's current
            // time.
            Calendar caledndar = Calendar.getInstance();
            try {
                caledndar.setTime(fptr.get_Date());
                Calendar c2 = Calendar.getInstance();
                c2.setTime(fptr.get_Time());
                caledndar.set(Calendar.HOUR_OF_DAY, c2.get(Calendar.HOUR_OF_DAY));
                caledndar.set(Calendar.MINUTE, c2.get(Calendar.MINUTE));
                caledndar.set(Calendar.SECOND, c2.get(Calendar.SECOND));

            } catch (Exception e) {
                Logger.logThrowable(e);
            }

            return new ClosedReceiptInfo(Long.valueOf(receiptNumber), change, receipt.getShiftNumber(), fiscalDocNumber,
                    fnNumber, fiscalSignature, caledndar);
        } catch (Exception e) {
            // On any failure the open check is cancelled; a failure of that cancel is only logged,
            // and the original exception is rethrown.
            try {
                checkResult(fptr.CancelCheck());
            } catch (Exception ex) {
                Logger.logThrowable(ex);
            }

            throw e;
        }
    }

    /**
     * Builds the map once and caches it: close type 0 is cash, 1 is non-cash, kept in insertion
     * order.
     */
    @Override
    public Map getPaymentTypeNames() {
        if (paymentTypeNames != null)
            return paymentTypeNames;

        Map<Integer, String> result = new LinkedHashMap<>();

        result.put(0, "Наличными");
        result.put(1, "Безналичными");

        paymentTypeNames = result;

        return result;
    }

    /**
     * Switches to mode 0 and reports whether the session is open, with the raw session number and
     * a fixed 0 as the third value.
     */
    @Override
    public ShiftState getShiftState() {
        ShiftState result;
        switchMode(0);
        checkResult(fptr.GetStatus());
        result = new ShiftState(fptr.get_SessionOpened(), (long) fptr.get_Session(), 0L);

        return result;
    }

    /**
     * Fixed at 32 characters, the same limit used when cutting cashier names.
     */
    @Override
    public Integer getLineWidth() {
        return 32;
    }

    @Override
    public void updateRegistration(KktRegistrationInfo t) {
    }

    @Override
    public KktParametersInfo getParameters() {
        return null;
    }

    /**
     * Returns a fixed string; the device's factory number is reported by getInfo.
     */
    @Override
    public String getSerialNumber() {
        return "АТОЛ";
    }

    /**
     * First enters mode 1 with the user password, then refreshes the cashier and re-enters mode 1
     * with the operator password; it throws if no operator password is set.
     */
    @Override
    public void openShift() throws Exception {
        switchMode(1);
        if (cashier != App.getInstance().getCurrentUser()) {
            loadCashier();
        }
        if (operatorPassword != null)
            switchModeWithPassword(1, operatorPassword);
        else
            throw new Exception(App.getInstance().getString(ResourceIds.error_cashier_not_set));

        fptr.put_Caption("Открытие смены");
        fptr.put_TestMode(false);
        checkResult(fptr.OpenSession());
    }

    /**
     * Splitting with limit -1 keeps trailing empty strings; for example, "a\n" prints "a" and then
     * one blank line.
     */
    @Override
    public void printSlip(String text, String image) {
        printText(Arrays.asList(text.split("\n", -1)));
    }

    @Override
    public void register(KktRegistrationInfo t) {
    }

    /**
     * Reads host and DNS from captions 256 and 257, and port, both intervals and connection type
     * from values 301, 367, 314 and 302. Each value is truncated to int.
     */
    @Override
    public synchronized OfdSettings getOfdSettings() {
        String host = getCaption(256).trim();
        String dns = getCaption(257).trim();
        int port = (int) getValue(301);
        int intervalWaitingOfdTime = (int) getValue(367);
        int intervalRequestingFn = (int) getValue(314);
        int connectionTypeConst = (int) getValue(302);

        OfdSettings.ConnectionType connectionType;
        // Code 1 maps to EOU, 2 to ETHERNET, 3 to WI_FI, 4 to GSM and 5 to EORS; any other code
        // gives a null connection type.
        switch (connectionTypeConst) {
            case 3:
                connectionType = OfdSettings.ConnectionType.WI_FI;
                break;
            case 2:
                connectionType = OfdSettings.ConnectionType.ETHERNET;
                break;
            case 5:
                connectionType = OfdSettings.ConnectionType.EORS;
                break;
            case 4:
                connectionType = OfdSettings.ConnectionType.GSM;
                break;
            case 1:
                connectionType = OfdSettings.ConnectionType.EOU;
                break;
            default:
                connectionType = null;
                break;
        }

        return new OfdSettings(host, port, dns, connectionType, intervalWaitingOfdTime, intervalRequestingFn, null);
    }

    /**
     * Runs report type 1 in mode 3 after writing the cashier tag; a failed tag write does not stop
     * the report.
     */
    @Override
    public void closeShift() {
        switchMode(3);
        writeFiscalTagSafe(AtolFnTag.CASHIER, App.getInstance().getCashierName());
        checkResult(fptr.put_ReportType(1));
        checkResult(fptr.Report());
    }

    /**
     * Runs report type 2 in mode 2.
     */
    @Override
    public synchronized void printXReport() {
        switchMode(2);
        checkResult(fptr.put_ReportType(2));
        checkResult(fptr.Report());
    }

    /**
     * A null list prints nothing; each element is cast to String, so a non-String element throws
     * ClassCastException partway through printing.
     */
    @Override
    public void printText(List receiptText) {
        if (receiptText == null)
            return;
        for (String line : ((List<String>) receiptText)) {
            printText(line);
        }
    }

    /**
     * Overwrites cashier caption slots 89 to 116 with numbered placeholders (89 gets "КАССИР 01",
     * 116 gets "КАССИР 28"). It then clears cashier and operatorPassword, so the next receipt or
     * shift opening reloads the cashier.
     */
    @Override
    public void cutReceipt() {
        switchMode(4);
        for (int i = 89; i <= 116; i++) {
            fptr.put_CaptionPurpose(i);
            fptr.put_Caption("КАССИР " + CommonUtils.zeroPadInt(i - 88, 2));
            checkResult(fptr.SetCaption());
        }
        cashier = null;
        operatorPassword = null;
    }

    /**
     * Host and port are always written. DNS is written only when not null, the two intervals only
     * when positive, and the connection type only when set, so zero or null values keep what the
     * device already holds.
     */
    @Override
    public synchronized void setOfdSettings(OfdSettings ofdSettings) {
        setCaption(256, ofdSettings.getHost());
        setValue(301, ofdSettings.getPort());
        if (ofdSettings.getDns() != null)
            setCaption(257, ofdSettings.getDns());
        if (ofdSettings.getIntervalRequestingFn() > 0)
            setValue(314, ofdSettings.getIntervalRequestingFn());
        if (ofdSettings.getIntervalWaitingOfdTime() > 0)
            setValue(367, ofdSettings.getIntervalWaitingOfdTime());

        // Uses the same codes as getOfdSettings in reverse, so a value written here reads back as
        // the same type.
        if (ofdSettings.getConnectionType() != null) {
            int connectionTypeConstCode;
            switch (ofdSettings.getConnectionType()) {
                case EOU:
                    connectionTypeConstCode = 1;
                    break;
                case GSM:
                    connectionTypeConstCode = 4;
                    break;
                case EORS:
                    connectionTypeConstCode = 5;
                    break;
                case WI_FI:
                    connectionTypeConstCode = 3;
                    break;
                case ETHERNET:
                    connectionTypeConstCode = 2;
                    break;
                default:
                    throw new RuntimeException("Тип подключения не поддерживается");
            }
            setValue(302, connectionTypeConstCode);
        }
    }

    @Override
    public void openDrawer() {
    }

    /**
     * Like the start of openCheck, but a failing CancelCheck is thrown here instead of logged;
     * with no open check it only changes the mode.
     */
    @Override
    public synchronized void cancelReceipt() {
        checkResult(fptr.put_UserPassword(operatorPassword));
        checkResult(fptr.put_Mode(1));
        checkResult(fptr.SetMode());
        if (fptr.get_CheckState() != 0) {
            checkResult(fptr.CancelCheck());
        }
    }

    /**
     * An empty serial leaves fnNumber unset; a non-numeric serial makes Long.valueOf throw to the
     * caller.
     */
    @Override
    public synchronized FnInfo getFnInfo() {
        FnInfo result = new FnInfo();
        checkResult(fptr.put_RegisterNumber(47));
        checkResult(fptr.GetRegister());

        if (!CommonUtils.isEmpty2(fptr.get_SerialNumber())) {
            result.setFnNumber(Long.valueOf(fptr.get_SerialNumber()));
        }
        return result;
    }

    /**
     * Runs report type 45 in mode 0; the driver handle stays open, unlike close.
     */
    @Override
    public synchronized void disconnect() {
        switchMode(0);
        checkResult(fptr.put_ReportType(45));
        checkResult(fptr.Report());
    }

    /**
     * Scans caption slots 89 to 116. Latin k and K are replaced by Cyrillic letters so that
     * captions compare equal to Cyrillic names. The first non-blank caption that searchName starts
     * with returns a single match holding searchName.
     */
    @Override
    public synchronized List findCashiers(String searchName) {

        List<String> cashierNames = new ArrayList<String>();
        switchMode(4);
        for (int i = 89; i <= 116; i++) {
            fptr.put_CaptionPurpose(i);
            if (fptr.GetCaption() == 0) {
                String s = fptr.get_Caption();
                // Captions are trimmed and cut to 32 characters, so they compare the same way as
                // names written by loadCashier.
                s = s.replaceAll("k", "к").replaceAll("K", "К").trim();
                if (s.length() > 32)
                    s = s.substring(0, 32);
                // The match uses startsWith, so a search for a longer name still matches a stored
                // caption that was cut to 32 characters.
                if (!CommonUtils.isBlank(s) && CommonUtils.isNotEmpty(searchName) && searchName.startsWith(s)) {
                    return Collections.<CashierInfo>singletonList(new CashierInfo(searchName, i - 89));
                }
                cashierNames.add(s);
            }
        }

        List<CashierInfo> result = new ArrayList<CashierInfo>();
        // Captions that are blank or match the "КАССИР n" placeholder, for example "КАССИР 05",
        // are returned with a null name, meaning the slot is free.
        Pattern p = Pattern.compile("КАССИР [0-9]{1,2}");
        for (int i = 0; i < cashierNames.size(); ++i) {
            CashierInfo t = new CashierInfo();
            if (CommonUtils.isBlank(cashierNames.get(i)) || p.matcher(cashierNames.get(i).trim()).matches()) {
                t.setName(null);
            } else {
                t.setName(cashierNames.get(i).trim());
            }
            // The position is the index in the collected list; slots whose GetCaption failed were
            // not added to it.
            t.setPosition(i);
            result.add(t);
        }

        return result;
    }

    @Override
    public KktParametersInfo setParameters(KktParametersInfo p) {
        return null;
    }

    /**
     * Takes the day from date and the hour, minute and second from time, read through the
     * deprecated Date getters in the default time zone. Milliseconds come from date, and a null
     * argument throws NullPointerException.
     */
    private Date combineDateTime(Date date, Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, time.getHours());
        c.set(Calendar.MINUTE, time.getMinutes());
        c.set(Calendar.SECOND, time.getSeconds());
        return c.getTime();
    }

    @Override
    public ClosedReceiptInfo printCorrectionReceipt(BigDecimal item, ReceiptType receiptType,
                                                    CorrectionPaymentType kktCash, EnumVat vatValue,
                                                    CorrectionReason causeCorrection,
                                                    String receiptDateCorrection,
                                                    long firstReceiptNumberCorrection, String bill,
                                                    TaxSystemCode numberTaxSystem) {
        return null;
    }
}
