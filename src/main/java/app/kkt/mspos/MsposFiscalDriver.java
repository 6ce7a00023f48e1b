/*
 * Drives a fiscal register through a remote Android service, the fiscal core, and adapts it to the
 * KkmDriver interface. The constructor binds the service and blocks for up to five seconds until
 * it reports ready. The connection callbacks then publish fiscalCore and the two callback objects
 * that every remote call receives. Errors the core reports through ExceptionCallback are stored
 * once in pendingError, which also voids the open receipt, and checkPendingError rethrows them
 * after a group of calls. Static maps turn VAT values, payment codes and device models into the
 * core's codes and display names.
 */
package app.kkt.mspos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.AgentTagManual;
import com.melrinia.cashdesk.mobile.enums.AlignManual;
import com.melrinia.cashdesk.mobile.enums.CorrectionReason;
import com.melrinia.cashdesk.mobile.enums.FnStateManual;
import com.melrinia.cashdesk.mobile.enums.OperatingModeManual;
import com.melrinia.cashdesk.mobile.enums.PayTypeManual;
import com.melrinia.cashdesk.mobile.enums.RecTypeManual;
import com.melrinia.cashdesk.mobile.kkt.bean.CashierInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.ClosedReceiptInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.FnInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;
import com.melrinia.cashdesk.mobile.kkt.bean.ShiftState;
import com.melrinia.cashdesk.mobile.kkt.bean.mspos.MsposKktInfo;
import com.melrinia.cashdesk.mobile.models.CorrectionPaymentType;
import com.melrinia.cashdesk.mobile.models.EnumVat;
import com.melrinia.cashdesk.mobile.models.KkmConnectionType;
import com.melrinia.cashdesk.mobile.models.KktParametersInfo;
import com.melrinia.cashdesk.mobile.models.KktRegistrationInfo;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.multisoft.drivers.fiscalcore.IAuth;
import com.multisoft.drivers.fiscalcore.IExceptionCallback;
import com.multisoft.drivers.fiscalcore.IFiscalCore;

import app.resources.ResourceIds;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.BitUtils;
import app.util.CommonUtils;
import app.util.Logger;
import app.util.MoneyMath;

import app.database2.ReceiptItemTable;

import kkt.KkmDriver;

import lombok.SneakyThrows;

public class MsposFiscalDriver implements KkmDriver {
    /**
     * Written by the service connection callbacks and read by the calling thread, including the
     * polling loop in bindFiscalService, hence volatile; null before connection and after
     * disconnect or close.
     */
    private volatile IFiscalCore fiscalCore;
    private volatile ExceptionCallback exceptionCallback;
    private volatile AuthCallback authCallback;
    /**
     * Holds the first error message since the last check, as "code:message"; read and written only
     * under this object's monitor, and later errors are dropped until checkPendingError clears it.
     */
    private String pendingError;
    /**
     * Set when the core calls AuthCallback.Result and copied into the result of getInfo; stays
     * null until that callback has run.
     */
    private Integer opMode;

    private ServiceConnection serviceConnection;

    /**
     * Maps the integer part of a VAT value to the tax code passed to SetItemTaxes and
     * FNMakeCorrectionRec; the null key covers items with no VAT, which HashMap allows. For
     * example, a VAT value of 18.00 gives intValue 18 and then code 0. A value with no key gives
     * null.
     */
    private static final Map vatRateCodes = new HashMap() {{
        put(0, 4);
        put(10, 1);
        put(18, 0);
        put(20, 0);
        put(null, 5);
        put(118, 2);

        put(120, 2);
        put(7, 7);
        put(107, 9);
        put(105, 8);
        put(5, 6);
        put(110, 3);
        put(22, 10);
        put(122, 11);
    }};

    /**
     * Payment code to printed label; getPaymentTypeNames hands out this same instance, and
     * printReceipt uses the keys to find amounts and prints each label upper-cased with a trailing
     * colon.
     */
    private static Map paymentTypeNames = new LinkedHashMap(); static {
        paymentTypeNames.put(0, "Наличными");
        paymentTypeNames.put(1, "Безналичными");
        paymentTypeNames.put(2, "Постоплатой");
        paymentTypeNames.put(3, "Предоплатой");
        paymentTypeNames.put(4, "Встречным предоставлением");
    }

    /**
     * The configuration is not read; construction fails with the exception from bindFiscalService
     * when the core is not ready in time.
     */
    public MsposFiscalDriver(KktProfile configuration) throws Exception {
        serviceConnection = new FiscalServiceConnection();

        bindFiscalService();
    }

    /**
     * Android delivers these callbacks on the app's main thread; each new connection replaces the
     * core proxy and creates fresh callback objects.
     */
    private class FiscalServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            fiscalCore = IFiscalCore.Stub.asInterface(service);
            exceptionCallback = new ExceptionCallback();
            authCallback = new AuthCallback();

            Logger.logVerbose("Service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the fields means driver methods called before a reconnect dereference a
            // null fiscalCore.
            fiscalCore = null;
            exceptionCallback = null;
            authCallback = null;
            Logger.logVerbose("Service disconnected");
        }

    }

    /**
     * Passed only to the DirectIO call in getInfo; Result records the reported mode in opMode and
     * echoes it back, and Exchange returns the request unchanged.
     */
    private class AuthCallback extends IAuth.Stub {
        @Override
        public int Result(int result) {
            opMode = result;

            return result;
        }

        @Override
        public String Exchange(String request) {
            return request;
        }
    }

    /**
     * Turns the core's error reports into a pending error, except those from methods whose name
     * contains FNGetState or DirectIO, so the state probes in isFnActive, register,
     * updateRegistration and getInfo never fail a later check. For example, code 5 with message
     * "x" is stored as "5:x".
     */
    private class ExceptionCallback extends IExceptionCallback.Stub {
        @Override
        public void HandleException(int code, String message, int extraCode,
                                    String classMethod) throws RemoteException {
            // A null method name is treated as empty so that the contains tests work and the error
            // is recorded.
            if (classMethod == null) classMethod = "";
            if (!classMethod.contains("FNGetState") && !classMethod.contains("DirectIO")) {
                setPendingError(code + ":" + message);
            }
        }
    }

    /**
     * Pauses 50 ms before reading pendingError so that reports the core delivers through the
     * callback, on another thread, can be stored before the check.
     */
    private void checkPendingError() {
        try {
            Thread.sleep(50);
        } catch (Exception e) {
            Logger.logThrowable(e);
        }

        synchronized (this) {
            if (pendingError != null) {
                RuntimeException exception = new RuntimeException(pendingError);
                // Cleared before throwing so each error surfaces exactly once and the next
                // operation starts without it.
                pendingError = null;
                throw exception;
            }
        }
    }

    /**
     * Converts the core's numeric format version into its name, for example 2 to "1.05"; unknown
     * values give null.
     */
    private static String ffdVersionName(int fdVersion) {
        switch (fdVersion) {
            case 1:
                return "1.0";
            case 2:
                return "1.05";
            case 3:
                return "1.1";
            case 4:
                return "1.2";
            default:
                return null;
        }
    }

    /**
     * Binds by action and package, then polls every 50 ms until onServiceConnected has set
     * fiscalCore and the core says it is ready, or 5000 ms have passed.
     */
    private void bindFiscalService() throws Exception {
        Intent intent = new Intent("com.multisoft.drivers.fiscalcore.IFiscalCore");
        intent.setPackage("com.multisoft.drivers.fiscalcore");
        App.getInstance().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Wait up to 5 seconds for the service to connect and become ready
        long startTime = System.currentTimeMillis();
        for (long now = startTime; now < startTime + 5000L; now = System.currentTimeMillis()) {
            if (fiscalCore != null && fiscalCore.IsReady()) break;
            Thread.sleep(50);
        }
        // Checked again because the loop can also end by timeout; on failure the binding is
        // released before throwing.
        if (fiscalCore == null || !fiscalCore.IsReady()) {
            App.getInstance().unbindService(serviceConnection);
            throw new Exception("Невозможно подключиться к фискальному ядру");
        }
    }

    /**
     * Sums the flag values into a mask, which matches a bitwise OR only while each value is a
     * distinct bit; a null or empty set gives 0.
     */
    private static int agentTagMask(Set<AgentTagManual> agentType) {
        int mask = 0;
        if (agentType != null) {
            for (AgentTagManual agent : agentType) {
                mask += agent.getValue();
            }
        }
        return mask;
    }

    private static int operatingModeMask(Set<OperatingModeManual> operatingModeManual) {
        int mask = 0;
        if (operatingModeManual != null) {
            for (OperatingModeManual mode : operatingModeManual) {
                mask += mode.getValue();
            }
        }
        return mask;
    }

    /**
     * Sets bit number getCode() for each system; for example, codes 0 and 2 give 1 + 4 = 5.
     * Math.pow returns a double, and the compound += narrows it back to int. getInfo decodes the
     * same layout with BitUtils.isBitSet.
     */
    private static int taxSystemMask(Set<TaxSystemCode> taxSystems) {
        int mask = 0;
        if (taxSystems != null) {
            for (TaxSystemCode taxSystem : taxSystems) {
                mask += Math.pow(2, taxSystem.getCode());
            }
        }
        return mask;
    }

    /**
     * Keyed by upper-case device model names, because getInfo upper-cases Build.MODEL before the
     * lookup.
     */
    private static Map modelNames = new HashMap<>();

    static {
        modelNames.put("V1S-G", "MSPOS-K");
        modelNames.put("V1S", "MSPOS-K");
        modelNames.put("V2", "MSPOS-K");
        modelNames.put("T1MINI-G", "MSPOS-T-Ф");
        modelNames.put("T1MINI", "MSPOS-T-Ф");
        modelNames.put("P1_4G", "MSPOS-Е-Ф");
        modelNames.put("P1_4G-G", "MSPOS-Е-Ф");
        modelNames.put("P1_4G-EU", "MSPOS-Е-Ф");
    }

    @Override
    public KkmConnectionType getConnectionType() {
        return KkmConnectionType.USB;
    }

    @Override
    public String getSerialNumber() {
        return "АЛЬФА-ПРОЕКТ";
    }

    @Override
    public MsposKktInfo getInfo() {
        // Issued first with authCallback, whose Result callback stores opMode for the setOpMode
        // call below; errors from DirectIO are ignored by ExceptionCallback.
        fiscalCore.DirectIO(-1, "", authCallback, exceptionCallback);

        MsposKktInfo result = new MsposKktInfo();
        result.setAppVersion(fiscalCore.GetAppVersion(exceptionCallback));
        result.setFactoryNumber(fiscalCore.GetSerial(exceptionCallback));
        result.setRegistartionNumber(fiscalCore.GetRegNum(exceptionCallback));
        result.setInn(fiscalCore.GetTaxId(exceptionCallback));

        String fdVersion = null;
        int fdVersionInt = -1;
        // Queried once and reused, so both fiscal-storage-dependent blocks see the same state;
        // format version, shift and document numbers stay unset when it is inactive.
        boolean isFnActive = isFnActive();
        if (isFnActive) {
            fdVersionInt = fiscalCore.GetCurrentFfdVersion(exceptionCallback);
            fdVersion = ffdVersionName(fdVersionInt);
            result.setSessionNumber((long) fiscalCore.GetDayNumber(exceptionCallback));
            result.setDocumentNumber((long) fiscalCore.GetDayLastReceiptNumber(exceptionCallback));
        }

        String defaultName = App.getInstance().getString(KktType.MSPOS.nameResId);
        // Falls back to the generic resource name for unknown models and always appends the raw
        // model, giving "display name (raw model)".
        String modelName = modelNames.containsKey(Build.MODEL.toUpperCase()) ? (String) modelNames.get(Build.MODEL.toUpperCase()) : defaultName;

        result.setModel(String.format("%s (%s)", modelName, Build.MODEL));
        result.setOpMode(opMode);

        // The number of registrations made serves as the index of the registration whose
        // parameters are read below; parameter 1021 is stored as the cashier.
        int activeRegIndex = fiscalCore.FNGetRegistrationsMade(exceptionCallback);
        result.setCashier(fiscalCore.GetRegistrationParameter(activeRegIndex, 1021, exceptionCallback));
        int taxSystemMask = fiscalCore.GetTaxation(exceptionCallback);

        Set<TaxSystemCode> taxSystemCodes = new HashSet<>();

        // Bit i of the core's mask becomes the constant with code i; only as many bits as there
        // are constants are examined. For example, a mask of 5 yields codes 0 and 2.
        for (int i = 0; i < TaxSystemCode.values().length; i++) {
            if (BitUtils.isBitSet(taxSystemMask, i)) taxSystemCodes.add(TaxSystemCode.fromCode(i));
        }

        result.setTaxSystems(taxSystemCodes);

        int agentTagMask = fiscalCore.GetAgentTag(exceptionCallback);

        Set<AgentTagManual> agentTags = new HashSet<>();

        for (int i = 0; i < AgentTagManual.values().length; i++) {
            if (BitUtils.isBitSet(agentTagMask, i)) agentTags.add(AgentTagManual.fromCode(i));
        }

        result.setAgentTagManuals(agentTags);

        int operatingModeMask = fiscalCore.FNGetOpModeByNum(activeRegIndex, exceptionCallback);

        Set<OperatingModeManual> operatingModeManuals = new HashSet<>();

        for (int i = 0; i < OperatingModeManual.values().length; i++) {
            if (BitUtils.isBitSet(operatingModeMask, i))
                operatingModeManuals.add(OperatingModeManual.fromCode(i));
        }

        result.setOperatingModeManuals(operatingModeManuals);

        if (isFnActive) {
            // For format code 4 and above, the three flags come packed in registration parameter
            // 1290 as a decimal integer: bit 11 is lottery, bit 10 gambling and bit 6 excisable.
            // For example, "2112" (2048 + 64) sets lottery and excisable. An unparsable value is
            // logged and leaves the flags unset.
            if (fdVersionInt >= 4 || "1.2".equals(fdVersion)) {
                String flags = fiscalCore.GetRegistrationParameter(activeRegIndex, 1290, exceptionCallback);
                if (flags != null && !flags.isEmpty()) {
                    try {
                        int value = Integer.parseInt(flags);
                        result.setLottery(BitUtils.isBitSet(value, 11));
                        result.setGambling(BitUtils.isBitSet(value, 10));
                        result.setExcisable(BitUtils.isBitSet(value, 6));
                    } catch (NumberFormatException e) {
                        Logger.logThrowable(e);
                    }
                }
            } else {
                // Older formats keep each flag in its own parameter, where only the exact string
                // "1" counts as true.
                result.setLottery(fiscalCore.GetRegistrationParameter(activeRegIndex, 1126, exceptionCallback).equals("1"));
                result.setGambling(fiscalCore.GetRegistrationParameter(activeRegIndex, 1193, exceptionCallback).equals("1"));
                result.setExcisable(fiscalCore.GetRegistrationParameter(activeRegIndex, 1207, exceptionCallback).equals("1"));
            }
        }

        // One check covers every call above, because pendingError keeps the first error reported
        // during them.
        checkPendingError();

        return result;
    }

    @Override
    public void printSlip(String text, String image) throws RemoteException {
        // The -1 limit keeps trailing empty strings, so "a\n" prints "a" followed by a blank line;
        // the image argument is not used.
        printText(Arrays.asList(text.split("\n", -1)));
    }

    public void printLine(String line) throws RemoteException {
        fiscalCore.PrintLine(AlignManual.LEFT.getValue(), line, exceptionCallback);
    }

    @Override
    public void feedLines(int count) throws RemoteException {
        // Each fed line is an empty left-aligned line; a count of zero or less prints nothing.
        for (int i = 0; i < count; i++) {
            fiscalCore.PrintLine(AlignManual.LEFT.getValue(), "", exceptionCallback);
        }
    }

    /**
     * Lombok's SneakyThrows lets this checked exception escape without a throws clause, so callers
     * always get the "not supported" exception.
     */
    @Override
    @SneakyThrows
    public void disconnect() {
        throw new Exception("Операция не поддерживается");
    }

    @Override
    public void close() {
        App.getInstance().unbindService(serviceConnection);
        fiscalCore = null;
    }

    /**
     * Prints a fiscal receipt in the order the core requires: cashier and taxation, OpenRec,
     * per-item tags and item lines, PrintRecTotal, payments, change, CloseRec and the cash drawer.
     * It then reads the fiscal data of the new document. Any error reported along the way voids
     * the receipt through setPendingError and is thrown at the next check.
     */
    @Override
    public ClosedReceiptInfo printReceipt(List<ReceiptItem> items, Receipt receipt) throws Exception {
        final ReceiptItemTable receiptItemTable = new ReceiptItemTable();
        final BigDecimal receiptItemsWithoutQuantityMatchCount = receiptItemTable.countUnmatchedItems( receipt.getId() );

        // compareTo ignores scale, so a count of 0.00 also counts as zero and passes.
        if( BigDecimal.ZERO.compareTo( receiptItemsWithoutQuantityMatchCount ) != 0 ) {
            throw new Exception( App.getInstance().getString( ResourceIds.error_unmatched_receipt_items ) );
        }

        if (receipt.getTaxSystemCode() == null) throw new IllegalArgumentException("Система налогообложения не выбрана");

        // Receipt types other than these four are sent as type 1.
        int recType;
        switch (receipt.getReceiptType()) {
            case SALE:
                recType = RecTypeManual.SELL.getValue();
                break;
            case SALE_RETURN:
                recType = RecTypeManual.SELL_REFUND.getValue();
                break;
            case PURCHASE:
                recType = RecTypeManual.BUY.getValue();
                break;
            case PURCHASE_RETURN:
                recType = RecTypeManual.BUY_REFUND.getValue();
                break;
            default:
                recType = 1;
                break;
        }

        // The cashier's tax id is sent only when the current user has a non-empty one.
        if (CommonUtils.isNotEmpty(App.getInstance().getCurrentUser().getInn())) {
            fiscalCore.SetCashierTaxId(App.getInstance().getCurrentUser().getInn(), exceptionCallback);
        }
        fiscalCore.SetUserName(App.getInstance().getCashierName(), exceptionCallback);
        checkPendingError();
        fiscalCore.SetTaxationUsing(receipt.getTaxSystemCode().getValueForKkt(), exceptionCallback);
        // The core's own message is replaced, so a taxation error always surfaces as "wrong tax
        // system".
        try {
            checkPendingError();
        } catch (Exception e) {
            throw new IllegalArgumentException("Неверная система налогообложения");
        }
        fiscalCore.OpenRec(recType, exceptionCallback);
        // A phone address takes precedence; at most one client address is sent.
        if (CommonUtils.isNotEmpty( receipt.getPhoneNotificationAddress())) {
            fiscalCore.SendClientAddress(receipt.getPhoneNotificationAddress(), exceptionCallback);
        } else if (CommonUtils.isNotEmpty(receipt.getEmailNotificationAddress())) {
            fiscalCore.SendClientAddress(receipt.getEmailNotificationAddress(), exceptionCallback);
        }

        if (!CommonUtils.isBlank(receipt.getLocation())) {
            fiscalCore.SetTagAttribute(1187, receipt.getLocation(), exceptionCallback);
        }

        // The two tag attributes and the tax settings are set right before PrintRecItem for the
        // item they belong to. The per-item check stops the loop at the first failing item, whose
        // error has already voided the receipt. For example, a VAT value of 10 gives tax code 1.
        for (ReceiptItem item : items) {
            fiscalCore.SetTagAttribute( 1214, String.valueOf(item.getCalculationMethod().getKktCode()), exceptionCallback);
            fiscalCore.SetTagAttribute( 1212, String.valueOf(item.getPaymentSubject().getCode()), exceptionCallback);
            fiscalCore.SetItemTaxes((Integer) vatRateCodes.get(item.getVatValue() == null? null: item.getVatValue().intValue()), exceptionCallback);
            fiscalCore.SetShowTaxes(true, exceptionCallback);
            fiscalCore.PrintRecItem(item.getQuantity().toString(), item.getPriceDiscounted().toString(), item.getDescription(), "", exceptionCallback);
            checkPendingError();
        }

        fiscalCore.PrintRecTotal(exceptionCallback);

        // Starts at the receipt total and is reduced by each payment found; the remainder is
        // printed as change. For example, a total of 100.00 with 50.00 cash and 30.00 card leaves
        // 20.00.
        BigDecimal totalCash = receipt.getTotalAmount();

        List<Integer> paymentMethodCodes = new ArrayList<>(paymentTypeNames.keySet());
        // Sorting puts the payment codes in ascending order, so they are printed 0 to 4.
        Collections.sort(paymentMethodCodes, new Comparator<Integer>() {
            @Override
            public int compare(Integer integer, Integer integer2) {
                if ( integer < integer2 ) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        for (Integer paymentCode : paymentMethodCodes) {
            // Amounts are keyed by the code as a string, for example "1"; codes without an entry
            // are skipped.
            BigDecimal amount = (BigDecimal) receipt.getPaymentAmountsInfo().get( String.valueOf(paymentCode) );
            if ( amount != null ) {
                fiscalCore.PrintRecItemPay( paymentCode, amount.toString(), ((String) paymentTypeNames.get( paymentCode )).toUpperCase() + ":", exceptionCallback );
                totalCash = MoneyMath.differenceScaled2( totalCash, amount );
            }
        }

        fiscalCore.PrintRecItemPay(PayTypeManual.CASH.getValue(), totalCash.toString(), "СДАЧА:", exceptionCallback);
        fiscalCore.CloseRec(exceptionCallback);
        fiscalCore.OpenDrawer(exceptionCallback);

        checkPendingError();

        // Fiscal data is read only after the checks above have passed; without active fiscal
        // storage, only the remainder is returned.
        if (isFnActive()) {
            Calendar date = Calendar.getInstance();
            // A trailing "Z" is rewritten as "+0000" because the pattern letter Z parses only
            // numeric offsets.
            date.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                    .parse(fiscalCore.FNGetLastDocDateTime(exceptionCallback).replaceAll("Z$", "+0000")));

            // The second argument is the remainder after payments, not the receipt total; the
            // storage number is trimmed before Long.valueOf, which throws NumberFormatException on
            // non-digits.
            return new ClosedReceiptInfo ( (long) fiscalCore.GetDayLastReceiptNumber(exceptionCallback),
                    totalCash, (long) fiscalCore.GetDayNumber(exceptionCallback),
                    (long) fiscalCore.FNGetLastFDNum(exceptionCallback),
                    Long.valueOf( fiscalCore.FNGetNumber(exceptionCallback).trim() ),
                    (long) fiscalCore.FNGetLastFiscalSign(exceptionCallback), date );
        } else {
            return new ClosedReceiptInfo( null, totalCash);
        }
    }

    @Override
    public ShiftState getShiftState() throws RemoteException {
        boolean shiftOpened = false;
        long shiftNumber = 0;
        long documentNumber = 0;
        // Day state 1 means the shift is open; the numbers are read regardless of that state.
        shiftOpened = fiscalCore.GetDayState(exceptionCallback) == 1;
        shiftNumber = fiscalCore.GetDayNumber(exceptionCallback);
        documentNumber = fiscalCore.GetDayLastReceiptNumber(exceptionCallback);
        checkPendingError();
        return new ShiftState( shiftOpened, shiftNumber, documentNumber);
    }

    @Override
    public Integer getLineWidth() {
        return 32;
    }

    @Override
    public void openShift() throws RemoteException {
        fiscalCore.OpenDay(App.getInstance().getCashierName(), exceptionCallback);
        checkPendingError();
    }

    @Override
    public void closeShift() throws RemoteException {
        fiscalCore.SetUserName(App.getInstance().getCashierName(), exceptionCallback);
        // Automatic payout at close follows the AUTO_ENCASHMENT preference and must be set before
        // CloseDay.
        fiscalCore.SetDayCloseAutoPayOut(PreferenceAccessor.getBool(BoolPref.AUTO_ENCASHMENT), exceptionCallback);
        fiscalCore.CloseDay(App.getInstance().getCashierName(), exceptionCallback);
        checkPendingError();
    }

    @Override
    public void printXReport() {
        fiscalCore.SetUserName( App.getInstance().getCashierName(), exceptionCallback);
        fiscalCore.PrintXReport(exceptionCallback);
        checkPendingError();
    }

    @Override
    public void printText(List<String> text) throws RemoteException {
        // A null list prints nothing; otherwise the lines are printed inside a non-fiscal receipt
        // that is opened and closed here.
        if (text == null) return;
        fiscalCore.OpenRec(RecTypeManual.UNFISCAL.getValue(),exceptionCallback);
        for (String line : text) {
            // A null line prints one empty line through feedLines(1).
            if (line == null) {
                feedLines(1);
                continue;
            }
            printLine(line);
        }
        fiscalCore.CloseRec(exceptionCallback);
    }

    @Override
    @SneakyThrows
    public void cutReceipt() {
        throw new Exception("Операция не поддерживается");
    }

    private boolean isFnActive() {
        // Counts as active unless the state code is unknown, which fromValue returns as null, or
        // storage is absent or still awaiting fiscalization; errors from FNGetState are ignored by
        // ExceptionCallback.
        FnStateManual state = FnStateManual.fromValue(fiscalCore.FNGetState(exceptionCallback));
        boolean result = state != null && state != FnStateManual.FN_NOT_INSTALLED
                && state != FnStateManual.READY_TO_FISCALIZATION;
        return result;
    }

    /**
     * Only the first error since the last check voids the open receipt and is stored; later ones
     * are discarded. The lock is shared with checkPendingError.
     */
    private synchronized void setPendingError( String errorMessage) throws RemoteException {
        if (pendingError == null) {
            fiscalCore.RecVoid(exceptionCallback);
            pendingError = errorMessage;
        }
    }

    @Override
    public void register(KktRegistrationInfo registrationInfo) {

        // Registration runs only while storage awaits fiscalization; in any other state the call
        // silently does nothing. Tag 1207 carries the excisable flag as "1" or "0" ahead of
        // Register.
        if ( fiscalCore.FNGetState(exceptionCallback) == FnStateManual.READY_TO_FISCALIZATION.getValue() ) {
            fiscalCore.SetTagAttribute(1207, registrationInfo.isExcisable()?"1":"0", exceptionCallback);
            fiscalCore.Register(registrationInfo.getCashier(), registrationInfo.getInn(), registrationInfo.getRegistartionNumber(), taxSystemMask(registrationInfo.getTaxSystems()) , operatingModeMask(registrationInfo.getOperatingModeManuals()), registrationInfo.isGambling(), registrationInfo.isLottery(), agentTagMask(registrationInfo.getAgentTagManuals()), exceptionCallback);
            checkPendingError();
        }
    }

    @Override
    public void updateRegistration(KktRegistrationInfo info){
        // Re-registration runs only in fiscal mode; in other states nothing happens and no error
        // is raised.
        if ( fiscalCore.FNGetState(exceptionCallback) == FnStateManual.FISCAL_MODE.getValue() ) {
            fiscalCore.SetTagAttribute(1207, info.isExcisable() ? "1" : "0", exceptionCallback);
            fiscalCore.CorrectRegistration( info.getReregistrationReason().getValue(), info.getCashier(), info.getInn(), info.getRegistartionNumber(), taxSystemMask(info.getTaxSystems()), operatingModeMask(info.getOperatingModeManuals()), info.isGambling(), info.isLottery(), agentTagMask(info.getAgentTagManuals()), exceptionCallback);
            checkPendingError();
        }
    }

    @Override
    @SneakyThrows
    public CashierInfo setCashier(CashierInfo cashier) {
        throw new Exception("Операция не поддерживается");
    }

    @Override
    public Map getPaymentTypeNames() {
        // The shared static map is returned, so changes by a caller affect the labels printReceipt
        // prints.
        return paymentTypeNames;
    }

    @Override
    public KktParametersInfo getParameters() {
        // No check runs here, so an error reported by these getters stays pending and is thrown by
        // the next method that calls checkPendingError.
        KktParametersInfo params = new KktParametersInfo();

        params.setOrgName( fiscalCore.GetOrgName( exceptionCallback ) );
        params.setOrgAddress( fiscalCore.GetOrgAddress( exceptionCallback ) );
        params.setPhysicalAddress( fiscalCore.GetPhysicalAddress( exceptionCallback ) );
        params.setSenderEmail( fiscalCore.GetSenderEmail( exceptionCallback ) );
        params.setFnsServerAddress( fiscalCore.GetFNSServerAddress( exceptionCallback ) );
        params.setCashierTaxId( fiscalCore.GetCashierTaxId( exceptionCallback ) );
        params.setVendingSerial( fiscalCore.GetVendingSerial( exceptionCallback ) );

        return params;
    }

    @Override
    public KktParametersInfo setParameters(KktParametersInfo params) {
        fiscalCore.SetOrgName( params.getOrgName(), exceptionCallback);
        fiscalCore.SetOrgAddress( params.getOrgAddress(), exceptionCallback );
        fiscalCore.SetPhysicalAddress( params.getPhysicalAddress(), exceptionCallback );
        fiscalCore.SetSenderEmail( params.getSenderEmail(), exceptionCallback );
        fiscalCore.SetFnsServerAddress( params.getFnsServerAddress(), exceptionCallback );
        fiscalCore.SetCashierTaxId( params.getCashierTaxId(), exceptionCallback );
        fiscalCore.SetVendingSerial( params.getVendingSerial(), exceptionCallback );
        // Setter errors are checked before the values are read back through getParameters.
        checkPendingError();
        return getParameters();
    }

    @Override
    public ClosedReceiptInfo printCorrectionReceipt(BigDecimal totalAmount, ReceiptType receiptType,
                                                    CorrectionPaymentType correctionPaymentType, EnumVat vat, CorrectionReason reason, String correctionDate,
                                                    long correctionDocNum, String correctionDocDate, TaxSystemCode taxSystemCode) {

        // Builds a correction receipt. Receipt types other than the two corrections fall back to
        // type 1. CASH places the amount in the first sum slot of FNMakeCorrectionRec and CARD in
        // the second, with the other slots "0"; any other payment type opens and closes the
        // receipt without a correction record.
        fiscalCore.SetUserName(App.getInstance().getCashierName(), exceptionCallback);
        fiscalCore.SetTaxationUsing(taxSystemCode.getValueForKkt(), exceptionCallback);
        checkPendingError();
        fiscalCore.OpenRec(RecTypeManual.CORRECTION_REC.getValue(), exceptionCallback);

        int type = 1;
        switch (receiptType) {
            case CORRECTION_SALE:
                type = 1;
                break;
            case CORRECTION_PURCHASE:
                type = 3;
                break;
        }

        // A null VAT value maps to code 5; a value with no key gives null, and unboxing that null
        // into int throws NullPointerException.
        int vatCode = (Integer) vatRateCodes.get( vat.getValue() == null? null : vat.getValue().intValue() );
        int causeCode = reason.getValue();

        long correctionDateParsed = correctionDocNum;
        if ( correctionDateParsed == 0 ) correctionDateParsed = Calendar.getInstance().getTimeInMillis();

        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );

        switch ( correctionPaymentType ) {

            case CASH:
                fiscalCore.FNMakeCorrectionRec(type, totalAmount.toString(), "0", "0", "0", "0", vatCode, causeCode, correctionDate, dateFormat.format(correctionDateParsed), correctionDocDate, exceptionCallback );
                break;
            case CARD:
                fiscalCore.FNMakeCorrectionRec(type, "0", totalAmount.toString(), "0", "0", "0", vatCode, causeCode, correctionDate, dateFormat.format(correctionDateParsed), correctionDocDate, exceptionCallback );
                break;
        }

        fiscalCore.CloseRec(exceptionCallback);

        checkPendingError();

        long dayLastReceiptNumber = fiscalCore.GetDayLastReceiptNumber(exceptionCallback);
        // The day's last receipt number fills both the receipt and document number, and the amount
        // is reported as zero.
        ClosedReceiptInfo info = new ClosedReceiptInfo(dayLastReceiptNumber, BigDecimal.ZERO, (long) fiscalCore.GetDayNumber(exceptionCallback), dayLastReceiptNumber);

        checkPendingError();

        return info;
    }

    @Override
    public OfdSettings getOfdSettings() {
        // Host and port are read together; a reported error is thrown here rather than returned.
        OfdSettings ofd = new OfdSettings(fiscalCore.GetOfdName(exceptionCallback), fiscalCore.GetOfdTaxId(exceptionCallback), fiscalCore.GetOfdHost(exceptionCallback), fiscalCore.GetOfdPort( exceptionCallback ) );
        checkPendingError();
        return ofd;
    }

    @Override
    public void setOfdSettings(OfdSettings settings) {
        fiscalCore.SetOfdName(settings.getName(), exceptionCallback);
        fiscalCore.SetOfdTaxId(settings.getInn(), exceptionCallback);
        fiscalCore.SetOfdHost(settings.getHost(), exceptionCallback);
        fiscalCore.SetOfdPort(settings.getPort(), exceptionCallback);
        checkPendingError();
    }

    @Override
    public void openDrawer() {
        if ( isFnActive() ) {
            fiscalCore.CloseFiscalMode(exceptionCallback);
        }
    }

    @Override
    public void cancelReceipt() {
        // Voids without a check, so an error reported by RecVoid stays pending until the next
        // checked operation.
        fiscalCore.RecVoid(exceptionCallback);
    }

    @Override
    public FnInfo getFnInfo() {
        // Returns null when fiscal storage is inactive; an unparsable storage number is logged and
        // left unset. Both document fields take the value of FNGetLastFDNum.
        if ( isFnActive() ) {
            FnInfo result = new FnInfo();
            try {
                result.setFnNumber(Long.parseLong(fiscalCore.FNGetNumber(exceptionCallback).trim()));
            } catch (NumberFormatException e) {
                Logger.logThrowable(e);
            }
            result.setCurrentDocument(fiscalCore.FNGetLastFDNum(exceptionCallback));
            result.setLastFdNumber(fiscalCore.FNGetLastFDNum(exceptionCallback));
            return result;
        } else {
            return null;
        }
    }

    /**
     * Always throws the "not supported" exception through SneakyThrows.
     */
    @Override
    @SneakyThrows
    public List findCashiers(String name) {
        throw new Exception("Операция не поддерживается");
    }

}
