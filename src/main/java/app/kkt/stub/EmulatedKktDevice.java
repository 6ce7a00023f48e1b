/*
 * Emulates a cash register driver without any hardware. printReceipt is the only call that
 * produces data: it hands out increasing document numbers kept in a preference, so numbering
 * continues after the app restarts. The shift, cashier, OFD, fiscal-drive, cutting, X-report,
 * disconnect and cashier-lookup calls throw UnsupportedKktException. Apart from the payment-type
 * table, the rest do nothing or return null or zero. ReceiptPaymentTask reverse-maps payment names
 * against that payment-type table.
 */
package app.kkt.stub;

import com.melrinia.cashdesk.mobile.enums.CorrectionReason;
import com.melrinia.cashdesk.mobile.kkt.bean.CashierInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.ClosedReceiptInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.FnInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;
import com.melrinia.cashdesk.mobile.kkt.bean.ShiftState;
import com.melrinia.cashdesk.mobile.models.CorrectionPaymentType;
import com.melrinia.cashdesk.mobile.models.EnumVat;
import com.melrinia.cashdesk.mobile.models.KkmConnectionType;
import com.melrinia.cashdesk.mobile.models.KktParametersInfo;
import com.melrinia.cashdesk.mobile.models.KktRegistrationInfo;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.melrinia.cashdesk.mobile.preference.IntPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;

import kkt.KkmDriver;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

public class EmulatedKktDevice implements KkmDriver {

    /**
     * Seeded from the stored counter, so after a restart the next receipt continues from the last
     * number issued. The atomic increment keeps numbers distinct when receipts are closed from
     * several threads.
     */
    private AtomicInteger counter = new AtomicInteger(PreferenceAccessor.getInt(IntPref.EMULATOR_DOC_COUNTER));

    @SneakyThrows
    @Override
    public CashierInfo setCashier(CashierInfo cashierInfo) {
        throw new UnsupportedKktException();
    }

    @Override
    public void feedLines(int count) {

    }

    @Override
    public KkmConnectionType getConnectionType() {
        return null;
    }

    @Override
    public ClosedReceiptInfo printCorrectionReceipt(BigDecimal amount, ReceiptType receiptType, CorrectionPaymentType payMode, EnumVat vat, CorrectionReason reason, String reasonComment, long reasonDate, String reasonDocNum, TaxSystemCode taxSystem) {
        return null;
    }

    @Override
    public void close() {

    }

    @Override
    public ClosedReceiptInfo printReceipt(List items, Receipt receipt) {
        // Example: with 41 stored, this receipt gets 42.
        int docNumber = counter.incrementAndGet();
        // Written back at once, so 42 is stored before the result is returned and the next start
        // continues with 43.
        PreferenceAccessor.setInt(IntPref.EMULATOR_DOC_COUNTER, docNumber);
        // The document time is the moment of closing, which the printed receipt and its QR code
        // show.
        return new ClosedReceiptInfo((long) docNumber, BigDecimal.ZERO, 1L, 1L, null, null, Calendar.getInstance());
    }

    /**
     * Keys are the driver's payment codes 0 to 4. ReceiptPaymentTask finds a code by its name
     * here, so payment names it receives must match these values exactly or the payment is
     * refused.
     */
    @Override
    public Map getPaymentTypeNames() {
        Map<Integer, String> map = new HashMap<>();
        map.put(0, "Наличными");
        map.put(1, "Безналичными");
        map.put(2, "Предоплатой");
        map.put(3, "Постоплатой");
        map.put(4, "Встречным предоставлением");
        return map;
    }

    @Override
    public ShiftState getShiftState() throws UnsupportedKktException {
        throw new UnsupportedKktException();
    }

    @Override
    public Integer getLineWidth() {
        return 0;
    }

    @Override
    public void updateRegistration(KktRegistrationInfo regInfo) {

    }

    @Override
    public KktParametersInfo getParameters() {
        return null;
    }

    @Override
    public KktInfo getInfo() {
        return null;
    }

    @Override
    public String getSerialNumber() {
        return null;
    }

    @Override
    public void openShift() throws UnsupportedKktException {
        throw new UnsupportedKktException();
    }

    @Override
    public void printSlip(String text, String image) {
        // Splitting with limit -1 keeps trailing empty lines, so "a\n\n" gives ["a", "", ""]. The
        // image is ignored, and printText does nothing on this driver.
        printText(Arrays.asList(text.split("\n", -1)));
    }

    @Override
    public void register(KktRegistrationInfo regInfo) {

    }

    @SneakyThrows
    @Override
    public OfdSettings getOfdSettings() {
        throw new UnsupportedKktException();
    }

    @Override
    public void closeShift() throws UnsupportedKktException {
        throw new UnsupportedKktException();
    }

    @SneakyThrows
    @Override
    public void printXReport() {
        throw new UnsupportedKktException();
    }

    @Override
    public void printText(List text) {

    }

    @SneakyThrows
    @Override
    public void cutReceipt() {
        throw new UnsupportedKktException();
    }

    @SneakyThrows
    @Override
    public void setOfdSettings(OfdSettings setting) {
        throw new UnsupportedKktException();
    }

    @Override
    public void openDrawer() {

    }

    @Override
    public void cancelReceipt() {
    }

    @SneakyThrows
    @Override
    public FnInfo getFnInfo() {
        throw new UnsupportedKktException();
    }

    @SneakyThrows
    @Override
    public void disconnect() {
        throw new UnsupportedKktException();
    }

    @SneakyThrows
    @Override
    public List findCashiers(String name) {
        throw new UnsupportedKktException();
    }

    @Override
    public KktParametersInfo setParameters(KktParametersInfo params) {
        return null;
    }
}
