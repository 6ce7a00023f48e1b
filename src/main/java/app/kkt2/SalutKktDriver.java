/*
 * Drives a fiscal register's core over HTTP through the Retrofit interface SalutApi. Each
 * operation builds a RequestBuilder with a type number, a method name and parameters, and send or
 * sendWithBody serializes it to JSON and runs the call synchronously. checkResponse turns HTTP
 * failures, empty bodies and errors reported by the core into RuntimeExceptions. resultMap,
 * stringValue and longValue then read fields from the answer's result map. Static tables translate
 * the app's codes into the names and codes the core expects, and initApi, run by the constructor,
 * must build api before any call.
 */
package app.kkt2;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.CorrectionReason;
import com.melrinia.cashdesk.mobile.kkt.bean.CashierInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.ClosedReceiptInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.FnInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktDeviceInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktRegInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;
import com.melrinia.cashdesk.mobile.kkt.bean.ShiftState;
import com.melrinia.cashdesk.mobile.kkt.protocol.salut.SalutApi;
import com.melrinia.cashdesk.mobile.models.CorrectionPaymentType;
import com.melrinia.cashdesk.mobile.models.EnumVat;
import com.melrinia.cashdesk.mobile.models.KkmConnectionType;
import com.melrinia.cashdesk.mobile.models.KktParametersInfo;
import com.melrinia.cashdesk.mobile.models.KktRegistrationInfo;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import app.util.CommonUtils;
import app.util.MoneyMath;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import json.JsonUtils;
import kkt.KkmDriver;
import protocol.KktResponse;
import protocol.RequestBuilder;
import builder.ItemDetailsBuilder;
import builder.OrderBuilder;
import builder.ReceiptItemBuilder;

public class SalutKktDriver implements KkmDriver {

    /**
     * Keys are upper case because getInfo upper-cases the reported model before the lookup; a
     * model without an entry is passed through unchanged.
     */
    private static Map<String, String> modelNames = new HashMap<>();

    static {
        modelNames.put("WIZARPOS Q2", "САЛЮТ-12Ф");
    }

    /**
     * Keyed by ReceiptType code; a code outside 0 to 3 yields a null operationType in
     * printReceipt.
     */
    private static Map<Integer, String> receiptTypeNames = new HashMap<>();

    static {
        receiptTypeNames.put(0, "INCOME");
        receiptTypeNames.put(1, "RETURN_INCOME");
        receiptTypeNames.put(2, "CONSUMPTION");
        receiptTypeNames.put(3, "RETURN_CONSUMPTION");
    }

    /**
     * getPaymentTypeNames returns this shared map itself, and LinkedHashMap keeps keys in order 0 to 4
     * for callers that iterate it.
     */
    private static Map<Integer, String> paymentTypeNames = new LinkedHashMap<>();

    static {
        paymentTypeNames.put(0, "Наличными");
        paymentTypeNames.put(1, "Безналичными");
        paymentTypeNames.put(2, "Предоплатой");
        paymentTypeNames.put(3, "Постоплатой");
        paymentTypeNames.put(4, "Встречным предоставлением");
    }

    /**
     * Lookup goes through BigDecimal.equals, which also compares scale, so an item VAT of 20 gets
     * code 1 while 20.00 finds no key and yields null. The null key gives code 6 to items with no
     * VAT value.
     */
    private static Map<BigDecimal, Integer> vatCodes = new LinkedHashMap<>();

    static {
        vatCodes.put(new BigDecimal(20), 1);
        vatCodes.put(new BigDecimal(10), 2);
        vatCodes.put(new BigDecimal(120), 3);
        vatCodes.put(new BigDecimal(110), 4);
        vatCodes.put(new BigDecimal(0), 5);
        vatCodes.put(null, 6);
    }

    /**
     * Keyed by TaxSystemCode.getCode(); an unknown code yields a null taxSystem.
     */
    private static Map<Integer, String> taxSystemNames = new LinkedHashMap<>();

    static {
        taxSystemNames.put(0, "OSN");
        taxSystemNames.put(1, "USN_INCOME");
        taxSystemNames.put(2, "USN_INCOME_CONSUMPTION");
        taxSystemNames.put(3, "ENVD");
        taxSystemNames.put(4, "ESN");
        taxSystemNames.put(5, "PATENT");
    }

    /**
     * Keyed by the item's calculation method KKT code 1 to 7; any other code yields a null name.
     */
    private static Map<Integer, String> calculationMethodNames = new LinkedHashMap<>();

    static {
        calculationMethodNames.put(1, "PREPAYMENT_100");
        calculationMethodNames.put(2, "PREPAYMENT");
        calculationMethodNames.put(3, "KEY_MONEY");
        calculationMethodNames.put(4, "FULL_PAYMENT");
        calculationMethodNames.put(5, "PARTIAL_SETTLEMENT_AND_CREDIT");
        calculationMethodNames.put(6, "TRANSFER_ON_CREDIT");
        calculationMethodNames.put(7, "LOAN_PAYMENT");
    }

    /**
     * Both are assigned only in initApi.
     */
    private Retrofit retrofit;
    private SalutApi api;

    public SalutKktDriver(KktProfile kktProfile) {
        // The profile's settings string is used as the core's base URL.
        initApi(kktProfile.getSettings());
    }

    /**
     * The core answers with the register's serial and registration numbers, owner's INN, model,
     * shift number and last document number; missing ones stay unset.
     */
    @Override
    public KktInfo getInfo() {

        // Fields absent from the answer come back as null from the helpers, so the KktInfo setters
        // may receive null.
        Map result = resultMap(send(new RequestBuilder()
                .type(7)
                .method("getAdditionalInformation")));

        KktInfo info = new KktInfo();
        info.setFactoryNumber(stringValue(result, "serialNumber"));
        info.setRegistartionNumber(stringValue(result, "registrationNumber"));
        info.setInn(stringValue(result, "inn"));
        // The known device models get their register name, e.g. "WIZARPOS Q2" is "САЛЮТ-12Ф".
        String model = stringValue(result, "model");
        info.setModel(model != null && modelNames.containsKey(model.toUpperCase()) ? modelNames.get(model.toUpperCase()) : model);
        // The numbers are set only when present, so otherwise KktInfo keeps its own defaults.
        Long shiftNumber = longValue(result, "shiftNumber");
        if (shiftNumber != null) {
            info.setSessionNumber(shiftNumber);
        }
        Long documentNumber = longValue(result, "lastDocumentNumber");
        if (documentNumber != null) {
            info.setDocumentNumber(documentNumber);
        }
        return info;
    }

    @Override
    public String getSerialNumber() {
        return "САЛЮТ";
    }

    @Override
    public Integer getLineWidth() {
        return 46;
    }

    @Override
    public void openShift() {
        // Cashier name and organization INN come from the application state at call time; an error
        // from the core surfaces as a RuntimeException from checkResponse.
        send(new RequestBuilder()
                .type(2)
                .method("openShift")
                .param("cashier", App.getInstance().getCashierName())
                .param("needPrint", true)
                .param("cashierInn", App.getInstance().getOrganizationInn()));
    }

    /**
     * printLines and printLine both end in printText, so each prints as one slip.
     */
    public void printLines(List<String> lines) {
        printText(lines);
    }

    public void printHeader(String header) {
    }

    public void printLine(String line) {
        printText(Arrays.asList(line));
    }

    @Override
    public void printSlip(String text, String header) {
        // The request goes as JSON and the text as a separate body. A null header becomes empty,
        // so with a null header the text "A" is sent as "\nA".
        sendWithBody(new RequestBuilder()
                        .type(7)
                        .method("printSlipCheck"),
                new StringBuilder().append(header == null ? "" : header).append("\n").append(text).toString());
    }

    @Override
    public OfdSettings getOfdSettings() {
        return null;
    }

    @Override
    public void setOfdSettings(OfdSettings settings) {
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public FnInfo getFnInfo() {
        return null;
    }

    @Override
    public void openDrawer() {

    }

    @Override
    public void cancelReceipt() {
    }

    public KktRegInfo getRegInfo() {
        return null;
    }

    @Override
    public void updateRegistration(KktRegistrationInfo data) {

    }

    @Override
    public void register(KktRegistrationInfo registrationInfo) {

    }

    public KktDeviceInfo getDeviceInfo() {
        return null;
    }

    @Override
    public void closeShift() {
        // Sends the same cashier parameters as openShift.
        send(new RequestBuilder()
                .type(3)
                .method("closeShift")
                .param("cashier", App.getInstance().getCashierName())
                .param("needPrint", true)
                .param("cashierInn", App.getInstance().getOrganizationInn()));

    }

    @Override
    public void printXReport() {
        send(new RequestBuilder()
                .type(7)
                .method("printReport")
                .param("type", "X"));
    }

    @Override
    public KktParametersInfo getParameters() {
        return null;
    }

    @Override
    public KktParametersInfo setParameters(KktParametersInfo params) {
        return null;
    }

    @Override
    public void printText(List<String> list) {
        // A null or empty list prints nothing. Otherwise every line gets a trailing newline and
        // the whole text goes as one headerless slip, so ["a","b"] is sent as "\na\nb\n".
        if (list == null || list.isEmpty()) {
            return;
        }
        StringBuilder buffer = new StringBuilder();
        for (String line : list) {
            buffer.append(line).append("\n");
        }
        printSlip(buffer.toString(), null);
    }

    @Override
    public void cutReceipt() {
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public ClosedReceiptInfo printReceipt(List<ReceiptItem> records, Receipt receipt) {

        // An unmapped receipt type or tax system code leaves the matching order field null.
        OrderBuilder orderBuilder = new OrderBuilder()
                .cashier(App.getInstance().getCashierName())
                .cashierInn(App.getInstance().getOrganizationInn())
                .operationType(receiptTypeNames.get(receipt.getReceiptType().code))
                .orderType("ORDER_REPORT")
                .taxSystem(taxSystemNames.get(receipt.getTaxSystemCode().getCode()));

        // Only one contact is sent, with the phone number preferred over the e-mail address.
        if (CommonUtils.isNotEmpty(receipt.getPhoneNotificationAddress())) {
            orderBuilder.customerContact(receipt.getPhoneNotificationAddress());
        } else if (CommonUtils.isNotEmpty(receipt.getEmailNotificationAddress())) {
            orderBuilder.customerContact(receipt.getEmailNotificationAddress());
        }

        // Payment amounts are keyed by the same codes as paymentTypeNames, as strings: "0" cash,
        // "1" non-cash, "2" prepayment, "3" postpayment and "4" counter provision.
        Map<String, BigDecimal> paymentInfo = receipt.getPaymentAmountsInfo();

        // The cash sent is the receipt total minus the other payment kinds, not the cash handed
        // over. For a total of 150.00 with 100.00 non-cash and 100.00 cash, the order carries
        // 50.00 cash.
        final BigDecimal totalPays = MoneyMath.sumScaled2(paymentInfo.get("1"),
                paymentInfo.get("2"), paymentInfo.get("3"), paymentInfo.get("4"));
        final BigDecimal itemsDelta = MoneyMath.differenceScaled2(receipt.getTotalAmount(), totalPays);
        MoneyMath.differenceScaled2(paymentInfo.get("0"), itemsDelta);
        orderBuilder.cash(MoneyMath.toMinorUnits(itemsDelta));
        orderBuilder.nonCash(MoneyMath.toMinorUnits(paymentInfo.get("1")));
        orderBuilder.prepayment(MoneyMath.toMinorUnits(paymentInfo.get("2")));
        orderBuilder.postpayment(MoneyMath.toMinorUnits(paymentInfo.get("3")));
        orderBuilder.counterProvision(MoneyMath.toMinorUnits(paymentInfo.get("4")));

        // A blank or missing location is not sent.
        if (!CommonUtils.isBlank(receipt.getLocation())) {
            orderBuilder.location(receipt.getLocation());
        }

        // Each item's price is its discounted price in minor units, its VAT code comes from
        // vatCodes and its calculation method name from calculationMethodNames.
        for (ReceiptItem receiptItem : records) {
            orderBuilder.addItem(
                    new ReceiptItemBuilder()
                            .quantity(receiptItem.getQuantity())
                            .details(
                                    new ItemDetailsBuilder()
                                            .name(receiptItem.getDescription())
                                            .price(MoneyMath.toMinorUnits(receiptItem.getPriceDiscounted()))
                                            .vat(vatCodes.get(receiptItem.getVatValue()))
                                            .calculationMethod(calculationMethodNames.get(receiptItem.getCalculationMethod().getKktCode())))
            );

        }

        // The whole OrderBuilder is passed as the "json" parameter and serialized together with
        // the request.
        Map result = resultMap(send(new RequestBuilder()
                .type(5)
                .method("createOrder")
                .param("needPrint", true)
                .param("json", orderBuilder)));

        // The fiscal time comes as "MMM dd, yyyy hh:mm:ss a" in English, e.g. "Dec 15, 2026
        // 07:24:54 PM"; without one the current time is kept.
        Calendar fiscalTime = Calendar.getInstance();
        String dateTime = stringValue(result, "dateTime");
        if (dateTime != null) {
            try {
                fiscalTime.setTime(new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH).parse(dateTime));
            } catch (java.text.ParseException e) {
                throw new RuntimeException("Неверное время документа: " + dateTime);
            }
        }

        // The change is what was paid beyond the total, never below zero.
        BigDecimal change = MoneyMath.differenceScaled2(MoneyMath.sumScaled2(paymentInfo.get("0"), totalPays), receipt.getTotalAmount());
        if (change.signum() < 0) {
            change = BigDecimal.ZERO;
        }

        // Any field the answer lacks is passed as null.
        return new ClosedReceiptInfo(longValue(result, "receiptNumber"), change, longValue(result, "shiftNumber"),
                longValue(result, "fiscalDocumentNumber"), longValue(result, "fnNumber"),
                longValue(result, "fiscalSign"), fiscalTime);
    }

    @Override
    public ClosedReceiptInfo printCorrectionReceipt(BigDecimal totalAmount, ReceiptType receiptType, CorrectionPaymentType paymentType, EnumVat enumVat, CorrectionReason correctionReason, String receiptNumber, long timestamp, String description, TaxSystemCode taxSystemCode) {
        return null;
    }

    @Override
    public Map<Integer, String> getPaymentTypeNames() {
        return paymentTypeNames;
    }

    @Override
    public CashierInfo setCashier(CashierInfo cashierInfo) {
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public ShiftState getShiftState() {

        // Only a Boolean true counts as an open shift, so a missing flag or the text "true" reads
        // as closed; missing numbers become 0.
        Map result = resultMap(send(new RequestBuilder()
                .type(7)
                .method("requestLastShiftStatus")));

        Long shiftNumber = longValue(result, "shiftNumber");
        Long documentNumber = longValue(result, "lastDocumentNumber");
        return new ShiftState(Boolean.TRUE.equals(result.get("shiftOpened")),
                shiftNumber == null ? 0 : shiftNumber, documentNumber == null ? 0 : documentNumber);
    }

    /**
     * The result object of an answer; an answer without one gives an empty map.
     */
    private static Map resultMap(KktResponse response) {
        return response.getResult() instanceof Map ? (Map) response.getResult() : new HashMap();
    }

    private static String stringValue(Map result, String name) {
        // Non-string values are turned into text, so a JSON number 12, read by Gson as a Double,
        // becomes "12.0".
        Object value = result.get(name);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Gson reads JSON numbers as Double and long digit strings stay text, so both are accepted.
     */
    private static Long longValue(Map result, String name) {
        // A Double is truncated toward zero; a string such as " 42 " gives 42, while one with
        // non-digit characters throws NumberFormatException.
        Object value = result.get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.valueOf(((String) value).trim());
        }
        return null;
    }

    @Override
    public List<CashierInfo> findCashiers(String name) {
        return null;
    }

    @Override
    public void feedLines(int count) {
        // Not implemented
    }

    @Override
    public void disconnect() {
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public KkmConnectionType getConnectionType() {
        return KkmConnectionType.SOCKET;
    }

    @Override
    public void close() {
        // Not implemented
    }

    @SneakyThrows
    private KktResponse send(RequestBuilder requestBuilder) {
        try {
            String body = JsonUtils.toJson(requestBuilder);
            final Call<KktResponse> call = api.request(body);
            Response<KktResponse> res = call.execute();
            return checkResponse(res);


        } catch (ConnectException e) {
            throw new RuntimeException("Нет соединения с Фискальным ядром");
        }

    }

    @SneakyThrows
    private KktResponse sendWithBody(RequestBuilder requestBuilder, String body) {
        try {
            String jsonRequest = JsonUtils.toJson(requestBuilder);
            final Call<KktResponse> call = api.requestWithBody(jsonRequest, body);
            Response<KktResponse> res = call.execute();
            return checkResponse(res);


        } catch (ConnectException e) {
            throw new RuntimeException("Нет соединения с Фискальным ядром");
        }

    }

    /**
     * Returns the answer of a successful call; an error reported by the core becomes an
     * exception with its message.
     */
    @SneakyThrows
    private KktResponse checkResponse(Response<KktResponse> response) {
        // A non-2xx status is reported as the code and the error body's text.
        if (!response.isSuccessful()) {
            throw new RuntimeException(response.code() + ": " + response.errorBody().string());
        }

        KktResponse body = response.body();
        if (body == null) {
            throw new RuntimeException("Пустой ответ фискального ядра");
        }
        // The error's "message" entry is preferred; without one the whole error map's text is
        // used.
        if (body.getError() != null) {
            Object message = body.getError().get("message");
            throw new RuntimeException(message != null ? String.valueOf(message) : String.valueOf(body.getError()));
        }
        return body;
    }

    private void initApi(String url) {

        // BODY level logs full request and response bodies, including cashier names and INNs.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        String s = url == null ? "" : url.trim();
        if (!s.isEmpty() && !s.endsWith("/")) {
            s += "/";
        }

        retrofit = new Retrofit.Builder()
                .baseUrl(s)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        this.api = retrofit.create(SalutApi.class);
    }

}
