// Stands in for the in-process fiscal core service of the Prinetec cashbox SDK
// (ru.telrotor.cashbox.sdk), which no Maven registry serves. Only the members this app calls are
// present. It must be declared as a service in the manifest to be bound.
package ru.telrotor.cashbox.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.telrotor.cashbox.sdk.domain.CheckData;
import ru.telrotor.cashbox.sdk.domain.CheckItem;
import ru.telrotor.cashbox.sdk.domain.DeviceInfo;
import ru.telrotor.cashbox.sdk.domain.PrintFrag;
import ru.telrotor.cashbox.sdk.domain.RegisterData;
import ru.telrotor.cashbox.sdk.exception.CommandExecutionException;

/**
 * A Prinetec register simulated in memory, one per process: shift, receipt and document counters
 * and the fiscal data of the last document. Commands that the register refuses throw
 * CommandExecutionException with the register's text. Printed text is kept (see getPrinted) and
 * goes to the log under the tag "CashboxCore".
 */
public class CashboxCoreService extends Service {

    private static final String TAG = "CashboxCore";

    private static final String DEVICE_SERIAL = "0000000000012345";
    private static final String FISCAL_SERIAL = "9999078900012345";
    private static final String RNM = "0000000001012345";
    private static final String ORG_INN = "7700000000";

    private static boolean sessionOpen;
    private static int sessionNumber;
    private static int receiptNumber;
    private static long documentNumber = 1;
    private static long fiscalSign;
    private static Date lastDocumentTime = new Date();
    private static final List<String> printed = new ArrayList<>();

    /**
     * Binder handing out the service itself to clients in the same process.
     */
    public class LocalBinder extends Binder {
        public CashboxCoreService getService() {
            return CashboxCoreService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static void print(String line) {
        synchronized (printed) {
            printed.add(line == null ? "" : line);
        }
        Log.i(TAG, line == null ? "" : line);
    }

    /**
     * The lines printed so far, oldest first.
     */
    public static List<String> getPrinted() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    /**
     * Finishes a document whose printing was interrupted; with none pending there is nothing to
     * do.
     */
    public synchronized void continuePrinting() throws CommandExecutionException {
    }

    public synchronized void processOpenSession(String cashier, String cashierInn) throws CommandExecutionException {
        if (sessionOpen)
            throw new CommandExecutionException("Смена уже открыта");
        sessionOpen = true;
        sessionNumber++;
        receiptNumber = 0;
        nextDocument();
        print("ОТКРЫТИЕ СМЕНЫ " + sessionNumber + " " + cashier);
    }

    public synchronized void processCloseSession(String cashier, String cashierInn) throws CommandExecutionException {
        if (!sessionOpen)
            throw new CommandExecutionException("Смена не открыта");
        sessionOpen = false;
        nextDocument();
        print("ЗАКРЫТИЕ СМЕНЫ " + sessionNumber + " " + cashier);
    }

    public synchronized void processPrintCheck(CheckData checkData, List<CheckItem> items) throws CommandExecutionException {
        if (!sessionOpen)
            throw new CommandExecutionException("Смена не открыта");
        if (items == null || items.isEmpty())
            throw new CommandExecutionException("Чек не содержит позиций");
        long total = 0;
        for (CheckItem item : items) {
            if (item.getNds() == null || item.getProductCalcMethod() == null)
                throw new CommandExecutionException("Неверные параметры позиции: " + item.getProductName());
            total += Math.round(item.getPrice() * item.getQuantity() * 100);
        }
        if (checkData.getPaidTotal() < total)
            throw new CommandExecutionException("Сумма оплаты меньше суммы чека");
        receiptNumber++;
        nextDocument();
        for (CheckItem item : items) {
            print(item.getProductName() + " " + item.getQuantity() + " x " + item.getPrice());
        }
        print(String.format(Locale.US, "ИТОГ %.2f", total / 100.0));
    }

    private static void nextDocument() {
        documentNumber++;
        lastDocumentTime = new Date();
        fiscalSign = Math.abs((FISCAL_SERIAL + documentNumber).hashCode());
    }

    public synchronized DeviceInfo getDeviceInfo() {
        DeviceInfo.LastDocumentFiscalData lastDocument = new DeviceInfo.LastDocumentFiscalData(
                receiptNumber, sessionNumber, documentNumber, fiscalSign,
                new SimpleDateFormat("dd.MM.yy HH:mm", Locale.US).format(lastDocumentTime));
        return new DeviceInfo(DEVICE_SERIAL, FISCAL_SERIAL, sessionOpen, sessionNumber, documentNumber, lastDocument);
    }

    public synchronized RegisterData getRegisterData() {
        return new RegisterData(RNM, ORG_INN);
    }

    public synchronized void printFragments(List<PrintFrag> fragments) throws CommandExecutionException {
        for (PrintFrag fragment : fragments) {
            print(fragment.getText());
        }
    }
}
