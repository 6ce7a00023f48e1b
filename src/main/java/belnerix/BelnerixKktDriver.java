/*
 * Implements the cash-register driver interface for a device reached through BelnerixHttpClient,
 * turning each operation into a GET or a JSON POST to a named endpoint. Shift state, device info,
 * fiscal drive info and the transmission report each fetch cashboxstatus.json and read different
 * fields of its cashboxStatus map. printReceipt assembles tag/value maps with makeProp and
 * makeGroup and posts them to fiscalcheck.json. It then reads selected tags from the answer into a
 * ClosedReceiptInfo. The constructor parses the settings, creates the client and at once asks the
 * device to reprint a pending check, so an unreachable device makes construction fail.
 */
package belnerix;

import android.util.Base64;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.CorrectionReason;
import com.melrinia.cashdesk.mobile.kkt.bean.CashierInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.ClosedReceiptInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.FnInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;
import com.melrinia.cashdesk.mobile.kkt.bean.ShiftState;
import com.melrinia.cashdesk.mobile.kkt.bean.belnerix.BelnerixConnectionSettings;
import com.melrinia.cashdesk.mobile.models.CorrectionPaymentType;
import com.melrinia.cashdesk.mobile.models.EnumVat;
import com.melrinia.cashdesk.mobile.models.KkmConnectionType;
import com.melrinia.cashdesk.mobile.models.KktParametersInfo;
import com.melrinia.cashdesk.mobile.models.KktRegistrationInfo;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;

import app.resources.ResourceIds;
import json.JsonUtils;
import app.util.CommonUtils;
import app.util.MoneyFormat;
import app.util.MoneyMath;
import app.database2.OrganizationTable;
import app.database2.ReceiptItemTable;
import kkt.KkmDriver;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public class BelnerixKktDriver implements KkmDriver {

    /**
     * Maps the integer part of an item's VAT value to the code sent under tag 1199, with the null
     * key covering items that have no VAT: 20 gives 1, null gives 6, and a value with no entry,
     * such as 7, gives null.
     */
    private static final Map VAT_CODES = new HashMap();
    private BelnerixHttpClient client;
    private BelnerixConnectionSettings settings;
    /**
     * Built lazily on the first getPaymentTypeNames call and reused afterwards.
     */
    private Map paymentTypeNames;
    /**
     * Session ids for fiscal checks, seeded with the current time in milliseconds and incremented
     * once per receipt, so ids from one driver instance do not repeat.
     */
    private AtomicLong sessionCounter = new AtomicLong(System.currentTimeMillis());


    static {
        VAT_CODES.put(18, 1);
        VAT_CODES.put(20, 1);
        VAT_CODES.put(10, 2);
        VAT_CODES.put(118, 3);
        VAT_CODES.put(120, 3);
        VAT_CODES.put(110, 4);
        VAT_CODES.put(0, 5);
        VAT_CODES.put(null, 6);
    }


    /**
     * The profile's settings string is JSON parsed into connection settings; the client must exist
     * before reprintLastCheckIfNeeded, which uses it.
     */
    public BelnerixKktDriver(final KktProfile kktProfile) {
        settings = JsonUtils.fromJson(
                kktProfile.getSettings(), BelnerixConnectionSettings.class
        );
        client = new BelnerixHttpClient(settings);
        reprintLastCheckIfNeeded();
    }


    /**
     * Numeric values arrive from the JSON parser as Double and are truncated to long.
     */
    private Long readLongValue(Map fiskProp) {
        return ((Double) fiskProp.get("value")).longValue();
    }


    private String readPrintable(Map fiskProp) {
        return (String) fiskProp.get("printable");
    }


    private String readStringValue(Map fiskProp) {
        return (String) fiskProp.get("value");
    }


    /**
     * A property without a tag does not match; tags are compared after truncating the Double to
     * int.
     */
    private boolean matchesTag(int expectedTag, Map fiskProp) {
        return fiskProp.containsKey("tag") && ((Double) fiskProp.get("tag")).intValue() == expectedTag;
    }


    /**
     * Sends the lines to printtext.json as a text document with a random UUID session id; a null
     * or empty list sends nothing.
     */
    private void sendTextLines(List lines) {
        if (lines == null || lines.isEmpty()) {
            return;
        }

        Map data = new HashMap();
        Map document = new HashMap();
        Map textData = new HashMap();

        data.put("document", document);
        document.put("sessionId", UUID.randomUUID().toString());
        document.put("print", settings.isPrint() ? 1 : 0);
        document.put("data", textData);
        textData.put("lines", lines);

        client.post(data, "printtext.json");
    }


    /**
     * bitMask(0) is 1 and bitMask(3) is 8; with flags 5, isFlagSet is true for bit 0 and false for
     * bit 1.
     */
    private static long bitMask(int flagIdx) {
        return 1l << flagIdx;
    }


    private static boolean isFlagSet(long flags, int flag) {
        return (flags & bitMask(flag)) != 0l;
    }


    /**
     * Tags are sent as strings, while the device's answers carry numeric tags, which matchesTag
     * handles.
     */
    private Map makeProp(String tag, Object value) {
        Map prop = new HashMap();

        prop.put("tag", tag);
        prop.put("value", value);

        return prop;
    }


    /**
     * Builds a composite property whose fiscprops list keeps the child properties in argument
     * order.
     */
    private Map makeGroup(String tag, Map... props) {
        Map group = new HashMap();
        List fiscProps = new ArrayList();

        group.put("tag", tag);
        group.put("fiscprops", fiscProps);
        fiscProps.addAll(
                Arrays.asList(props)
        );

        return group;
    }


    private void reprintLastCheckIfNeeded() {
        try {
            // The status request may carry the print parameter, but the reprint itself is a GET
            // without it.
            Map cashboxStatus = (Map) client.getPrinted("cashboxstatus.json").get("cashboxStatus");

            if (cashboxStatus.containsKey("hasNotPrintedCheck") && (Boolean) cashboxStatus.get("hasNotPrintedCheck")) {
                client.get("reprintlastcheck.json", false);
            }
        } catch (Exception e) {
            // the client rethrows I/O failures without declaring them; only those are swallowed here
            if (!(e instanceof IOException)) {
                throw e;
            }
            e.printStackTrace();
        }
    }


    @Override
    public CashierInfo setCashier(CashierInfo cashierInfo) {
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public void feedLines(int count) {

    }

    @Override
    public KkmConnectionType getConnectionType() {
        return KkmConnectionType.SOCKET;
    }

    @Override
    public void close() {
        client.close();
    }

    @Override
    public ClosedReceiptInfo printCorrectionReceipt(BigDecimal total, ReceiptType receiptType, CorrectionPaymentType correctionPaymentType, EnumVat vat, CorrectionReason correctionReason, String correctionReasonText, long documentNumber, String documentDate, TaxSystemCode taxSystemCode) {
        // Correction receipts are not sent to the device, and callers get null.
        return null;
    }

    @Override
    public ClosedReceiptInfo printReceipt(List receiptItems, Receipt receipt) throws Exception {
        // The receipt must be fully paid: any remaining cost other than zero, positive or
        // negative, aborts with a localized message.
        BigDecimal remainingCost = new ReceiptItemTable().getRemainingCost(receipt.getId());
        if (BigDecimal.ZERO.compareTo(remainingCost) != 0) {
            throw new Exception(App.getInstance().getString(ResourceIds.receiptNotPaid));
        }
        Map data = new HashMap();
        Map document = new HashMap();
        Map checkData = new HashMap();
        List fiscProps = new ArrayList();

        data.put("document", document);
        // The nesting is document, then data, then fiscprops; the session id comes from
        // sessionCounter, unlike text documents, which use a UUID.
        document.put("sessionId", sessionCounter.getAndIncrement());
        document.put("print", settings.isPrint() ? 1 : 0);
        document.put("data", checkData);
        checkData.put("fiscprops", fiscProps);

        // Each receipt type sets both the device's check type and tag 1054, and the two numbers
        // differ for purchases: PURCHASE sends type 4 with value 3, and PURCHASE_RETURN sends type
        // 5 with value 4.
        if (receipt.getReceiptType() == ReceiptType.SALE) {
            checkData.put("type", 1);
            fiscProps.add(makeProp("1054", 1));
        } else if (receipt.getReceiptType() == ReceiptType.SALE_RETURN) {
            checkData.put("type", 2);
            fiscProps.add(makeProp("1054", 2));
        } else if (receipt.getReceiptType() == ReceiptType.PURCHASE) {
            checkData.put("type", 4);
            fiscProps.add(makeProp("1054", 3));
        } else if (receipt.getReceiptType() == ReceiptType.PURCHASE_RETURN) {
            checkData.put("type", 5);
            fiscProps.add(makeProp("1054", 4));
        } else {
            throw new Exception("Неподдерживаемый тип чека");
        }
        // A phone number takes precedence over an email address, and at most one of them is sent
        // under tag 1008.
        if (StringUtils.isNotEmpty(receipt.getPhoneNotificationAddress())) {
            fiscProps.add(makeProp("1008", receipt.getPhoneNotificationAddress()));
        } else if (StringUtils.isNotEmpty(receipt.getEmailNotificationAddress())) {
            fiscProps.add(makeProp("1008", receipt.getEmailNotificationAddress()));
        }
        fiscProps.add(makeProp("1055", receipt.getTaxSystemCode().getValueForKkt())); // СНО
        fiscProps.add(makeProp("1021", App.getInstance().getCashierName()));
        // Tags 1203 and 1187 are added only when their source values are present.
        if (StringUtils.isNotEmpty(App.getInstance().getOrganizationInn())) {
            fiscProps.add(makeProp("1203", App.getInstance().getOrganizationInn()));
        }
        if (!CommonUtils.isBlank(receipt.getLocation())) {
            fiscProps.add(makeProp("1187", receipt.getLocation()));
        }
        // позиции чека
        for (ReceiptItem receiptItem : (List<ReceiptItem>) receiptItems) {
            // The VAT value is truncated to an int before the lookup, so 20.5 looks up 20.
            Integer vat = (Integer) VAT_CODES.get(receiptItem.getVatValue() == null ? null
                    : Integer.valueOf(receiptItem.getVatValue().intValue()));
            // The price goes through MoneyMath.toMinorUnits, and the quantity is sent as text with
            // three decimal places.
            fiscProps.add(makeGroup("1059",
                    makeProp("1214", Integer.valueOf(receiptItem.getCalculationMethod().getKktCode())),
                    makeProp("1212", Integer.valueOf(receiptItem.getPaymentSubject().getCode())),
                    makeProp("1030", receiptItem.getDescription()),
                    makeProp("1079", MoneyMath.toMinorUnits(receiptItem.getPriceDiscounted())),
                    makeProp("1023", MoneyFormat.formatAmountThreeDecimals(receiptItem.getQuantity())),
                    makeProp("1199", vat)
            ));
        }

        // Вид оплаты
        for (String paymentId : receipt.getPaymentAmountsInfo().keySet()) {
            // The ids "1" to "5" match the keys of getPaymentTypeNames. Any other payment id is left
            // out of the receipt.
            if (paymentId.equals("1")) {
                // Each amount is converted with MoneyMath.toMinorUnits and sent under the tag
                // chosen by its payment id.
                fiscProps.add(makeProp("1031", MoneyMath.toMinorUnits(receipt.getPaymentAmountsInfo().get(paymentId))));
            } else if (paymentId.equals("2")) {
                fiscProps.add(makeProp("1081", MoneyMath.toMinorUnits(receipt.getPaymentAmountsInfo().get(paymentId))));
            } else if (paymentId.equals("3")) {
                fiscProps.add(makeProp("1215", MoneyMath.toMinorUnits(receipt.getPaymentAmountsInfo().get(paymentId))));
            } else if (paymentId.equals("4")) {
                fiscProps.add(makeProp("1216", MoneyMath.toMinorUnits(receipt.getPaymentAmountsInfo().get(paymentId))));
            } else if (paymentId.equals("5")) {
                fiscProps.add(makeProp("1217", MoneyMath.toMinorUnits(receipt.getPaymentAmountsInfo().get(paymentId))));
            }
        }
        OrganizationTable organizationTable = new OrganizationTable();
        // The address for tag 1009 comes from the organization of the app's current trade object.
        Organization organization = organizationTable.findById(App.getInstance().getCurrentTradeObject().getOrganizationId());

        fiscProps.add(makeProp("1009", organization.getAddress()));
        ClosedReceiptInfo closedReceiptInfo = new ClosedReceiptInfo();
        // post throws when the device reports a nonzero result, so the parsing below runs only for
        // accepted checks.
        Map resultDocument = client.post(data, "fiscalcheck.json");
        List fiscPropsResult = (List) resultDocument.get("fiscprops");
        closedReceiptInfo.setDocNumber(((Double) resultDocument.get("docNumber")).longValue());
        // Tags missing from the answer leave their ClosedReceiptInfo fields unset, and other tags
        // are ignored.
        for (Object propObject : fiscPropsResult) {
            Map fiscProp = (Map) propObject;
            if (matchesTag(1041, fiscProp)) {
                // Tags 1041 and 1077 arrive as strings and are parsed with Long.valueOf, which
                // throws NumberFormatException on text that is not a number.
                closedReceiptInfo.setFiscalDriveNumber(Long.valueOf(readStringValue(fiscProp)));
            } else if (matchesTag(1040, fiscProp)) {
                closedReceiptInfo.setFiscalDocumentNumber(readLongValue(fiscProp));
            } else if (matchesTag(1012, fiscProp)) {
                // Tag 1012 is read from its printable text with the pattern
                // day.month.two-digit-year hours:minutes; text that does not fit makes parse throw
                // a ParseException out of printReceipt.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
                Calendar dateTime = Calendar.getInstance();

                dateTime.setTime(dateFormat.parse(readPrintable(fiscProp)));
                closedReceiptInfo.setFiscalDocumentTime(dateTime);
            } else if (matchesTag(1042, fiscProp)) {
                closedReceiptInfo.setReceiptNumber(readLongValue(fiscProp));
            } else if (matchesTag(1038, fiscProp)) {
                closedReceiptInfo.setShiftNumber(readLongValue(fiscProp));
            } else if (matchesTag(1077, fiscProp)) {
                closedReceiptInfo.setFiscalSign(Long.valueOf(readStringValue(fiscProp)));
            }
        }
        return closedReceiptInfo;
    }

    @Override
    public Map getPaymentTypeNames() {
        // Keys are the Integers 1 to 5, the same numbers that printReceipt expects as string
        // payment ids.
        if (paymentTypeNames == null) {
            paymentTypeNames = new HashMap();
            paymentTypeNames.put(1, "Наличными");
            paymentTypeNames.put(2, "Безналичными");
            paymentTypeNames.put(3, "Предоплатой");
            paymentTypeNames.put(4, "Постоплатой");
            paymentTypeNames.put(5, "Встречным предоставлением");
        }
        return paymentTypeNames;
    }

    @Override
    public ShiftState getShiftState() {
        Map cashboxStatus = (Map) client.getPrinted("cashboxstatus.json").get("cashboxStatus");

        // The shift counts as open only when the cycleClosed key is absent, whatever its value;
        // cycleNumber and fsStatus.lastDocNumber are read as Double and truncated.
        return new ShiftState(
                !cashboxStatus.containsKey("cycleClosed"),
                ((Double) cashboxStatus.get("cycleNumber")).longValue(),
                ((Double) ((Map) cashboxStatus.get("fsStatus")).get("lastDocNumber")).longValue()
        );
    }

    @Override
    public Integer getLineWidth() {
        // Characters per printed line; disconnect centres its title to this width.
        return 29;
    }

    @Override
    public void updateRegistration(KktRegistrationInfo kktRegistrationInfo) {

    }

    @Override
    public KktParametersInfo getParameters() {
        return null;
    }

    @Override
    public KktInfo getInfo() {
        Map cashboxStatus = (Map) client.getPrinted("cashboxstatus.json").get("cashboxStatus");
        KktInfo info = new KktInfo();

        info.setFactoryNumber((String) cashboxStatus.get("serial"));
        info.setModel((String) cashboxStatus.get("modelstr"));
        info.setRegistartionNumber((String) cashboxStatus.get("regNumber"));

        return info;
    }

    @Override
    public String getSerialNumber() {
        // Returns a fixed string; the device's own factory number is read by getInfo from
        // cashboxStatus.serial.
        return "МЕЩЕРА";
    }

    @Override
    public void openShift() {
        // Opening and closing the shift and printing the X report are plain GETs, and the endpoint
        // name alone selects the device action.
        client.getPrinted("cycleopen.json");
    }

    /**
     * image is the image content. The image list and the centered image tag are added only when it is
     * not null.
     */
    @Override
    public void printSlip(String text, String image) {
        Map messageData = new HashMap();
        Map document = new HashMap();
        List imageData = new ArrayList();
        Map imageDocument = new HashMap();
        String imagesTags = "";

        // The image list always holds the image map, but the list is attached to the document only
        // when image is given.
        imageData.add(imageDocument);
        messageData.put("document", document);
        if (image != null) {
            document.put("images", imageData);
            imageDocument.put("fileName", "sber.png");
            imageDocument.put("image", image);
            // The image tag refers to the image by its file name without the extension.
            imagesTags = "[center][img name=sber]Сбербанк[/img][/center]";
        }
        // Keywords are wrapped in bold tags, and an opening tag after "(РУБ)\n" and a closing tag
        // before "\nКомиссия" bold the text between them; the result is UTF-8 encoded and then
        // Base64-encoded on a single line because of NO_WRAP.
        document.put("bbcode",
                Base64.encodeToString(
                        (imagesTags + text
                                .replace("Оплата", "[b]Оплата[/b]")
                                .replace("Отмена", "[b]Отмена[/b]")
                                .replace("Возврат", "[b]Возврат[/b]")
                                .replace("ОДОБРЕНО", "[b]ОДОБРЕНО[/b]")
                                .replace("(РУБ)\n", "(РУБ)\n[b]")
                                .replace("\nКомиссия", "[/b]\nКомиссия")
                        ).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP)
        );

        client.post(messageData, "printrichtext.json");
    }

    @Override
    public void register(KktRegistrationInfo kktRegistrationInfo) {

    }

    @Override
    public OfdSettings getOfdSettings() {
        // Unsupported operations throw a RuntimeException at call time.
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public void closeShift() {
        client.getPrinted("cycleclose.json");
    }

    @Override
    public void printXReport() {
        client.getPrinted("xreport.json");
    }

    @Override
    public void printText(List list) {
        sendTextLines(list);
    }

    @Override
    public void cutReceipt() {
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public void setOfdSettings(OfdSettings ofdSettings) {
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public void openDrawer() {

    }

    @Override
    public void cancelReceipt() {
    }

    @Override
    public FnInfo getFnInfo() {
        // fsNumber is a string parsed to long and set only when present; otherwise the FnInfo is
        // returned empty.
        Map cashboxStatus = (Map) client.getPrinted("cashboxstatus.json").get("cashboxStatus");
        FnInfo fnInfo = new FnInfo();

        if (cashboxStatus.containsKey("fsNumber")) {
            fnInfo.setFnNumber(Long.valueOf((String) cashboxStatus.get("fsNumber")));
        }

        return fnInfo;
    }

    @Override
    public void disconnect() {
        // Reads the offline transmission counters from cashboxStatus.fsStatus.transport and prints
        // them as a text report.
        Map transportInfo = (Map) ((Map) ((Map) client.getPrinted("cashboxstatus.json").get("cashboxStatus")).get("fsStatus")).get("transport");
        List lines = new ArrayList();

        // The text is centred on the line width from getLineWidth.
        lines.add(CommonUtils.center("Связь с ОФД", getLineWidth().intValue()));
        lines.add("");
        // firstDocDt is printed as received, without reformatting.
        lines.add("ФД НЕ ПЕРЕДАНЫ С " + transportInfo.get("firstDocDt"));
        lines.add("ПЕРВЫЙ ФД: " + ((Double) transportInfo.get("firstDocNumber")).intValue());
        lines.add("НЕПЕРЕДАННЫХ ФД: " + ((Double) transportInfo.get("offlineDocsCount")).intValue());
        // Bit 0 of state decides the connection line: a state of 1 or 3 prints established, and 0
        // or 2 prints absent.
        lines.add("СОЕДИНЕНИЕ С ОФД " + (isFlagSet(((Double) transportInfo.get("state")).intValue(), 0) ? "УСТАНОВЛЕНО" : "ОТСУТСТВУЕТ"));
        lines.add("");
        sendTextLines(lines);
    }

    @Override
    public List findCashiers(String name) {
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public KktParametersInfo setParameters(KktParametersInfo kktParametersInfo) {
        // Returns null without contacting the device.
        return null;
    }
}
