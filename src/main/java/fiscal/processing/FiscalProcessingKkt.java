/*
 * Implements the cash register driver contract on top of a remote fiscal processing web service
 * rather than a physical device. printReceipt turns a stored receipt into a service DTO, posts it
 * and stores the returned document id. A timer polls that id every two seconds and moves the
 * receipt to CLOSED or REJECTED with its fiscal data, while a second timer every ten seconds hands
 * receipts from the queue back to PrintReceiptTask. All HTTP goes through one Retrofit client
 * whose interceptor attaches and refreshes a bearer token kept in the shared authorization field.
 * Shift, report and device-setting operations do nothing, return null or throw.
 */
package fiscal.processing;

import app.task.MarkReceiptReadyTask;
import app.task.PrintReceiptTask;
import app.task.StringWriteTask;

import android.util.Log;

import com.melrinia.cashdesk.client.FiscalProcessingApi;
import com.melrinia.cashdesk.client.bean.PaymentSubjectDto;
import com.melrinia.cashdesk.client.bean.ReceiptDtoType;
import com.melrinia.cashdesk.client.bean.TaxSystemCodeDto;
import com.melrinia.cashdesk.client.bean.fiscal_processing.AuthorizationResponse;
import com.melrinia.cashdesk.client.bean.fiscal_processing.CalculationMethod;
import com.melrinia.cashdesk.client.bean.fiscal_processing.Cashier;
import com.melrinia.cashdesk.client.bean.fiscal_processing.Client;
import com.melrinia.cashdesk.client.bean.fiscal_processing.Document;
import com.melrinia.cashdesk.client.bean.fiscal_processing.DocumentStatus;
import com.melrinia.cashdesk.client.bean.fiscal_processing.PaymentType;
import com.melrinia.cashdesk.client.bean.fiscal_processing.Receipt;
import com.melrinia.cashdesk.client.bean.fiscal_processing.ReceiptItem;
import com.melrinia.cashdesk.client.bean.fiscal_processing.Vat;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.CorrectionReason;
import com.melrinia.cashdesk.mobile.kkt.bean.CashierInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.ClosedReceiptInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.FnInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;
import com.melrinia.cashdesk.mobile.kkt.bean.ShiftState;
import com.melrinia.cashdesk.mobile.models.ActionType;
import com.melrinia.cashdesk.mobile.models.CorrectionPaymentType;
import com.melrinia.cashdesk.mobile.models.EnumVat;
import com.melrinia.cashdesk.mobile.models.ErrorEntity;
import com.melrinia.cashdesk.mobile.models.ErrorType;
import com.melrinia.cashdesk.mobile.models.KkmConnectionType;
import com.melrinia.cashdesk.mobile.models.KktParametersInfo;
import com.melrinia.cashdesk.mobile.models.KktRegistrationInfo;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;

import app.request.AccessDeniedException;

import app.resources.StringIds;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.util.CommonUtils;
import app.util.MoneyMath;

import app.logging.ServerLogger;

import json.JsonUtils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.database2.ReceiptDao;
import app.database2.ReceiptHistoryTable;

import kkt.KkmDriver;

/**
 * Instances start background work as soon as they are constructed: the timers created in init run
 * on their own threads until close is called, and disconnect does not stop them.
 */
public class FiscalProcessingKkt implements KkmDriver {

    /**
     * Raw profile settings, kept so refreshToken can request a new token with the same value init
     * used.
     */
    private String settings;
    private ReceiptDao store = new ReceiptDao();
    /**
     * Read once per instance; it picks the test or production base URL only when no URL is stored
     * in the FISCAL_PROCESSING_URL preference.
     */
    private boolean useTestServer = App.getInstance().getResources().getBoolean(StringIds.fiscalProcessingUseTestServer);
    /**
     * Current token, written by init and refreshToken and read by AuthInterceptor on OkHttp
     * threads; it stays null if the first token request failed with an IOException.
     */
    private AuthorizationResponse authorization;
    /**
     * Public and mutable, so these defaults can be replaced before an instance is built; init
     * reads them at that point.
     */
    public static String productionUrl = "https://fp.processing.example/processing-api/";
    public static String testUrl = "https://fp-test.processing.example/processing-api/";

    private FiscalProcessingApi api;
    private Retrofit retrofit;

    /**
     * Resends queued receipts every ten seconds; set to null by close.
     */
    private Timer sendTimer;
    /**
     * Polls registration status every two seconds; set to null by close.
     */
    private Timer statusTimer;


    // app calculation method code -> processing service code
    private static final Map calcMethodCodes = new HashMap() {
        {
            // Looked up with the item's calculation method code in buildReceiptDto: app code 0 is
            // sent as 4 and 4 as 5, while 1 to 3 keep their value; a code that is not a key yields
            // null.
            put(0, 4);
            put(1, 1);
            put(2, 2);
            put(3, 3);
            put(4, 5);
            put(5, 6);
            put(6, 7);
        }
    };

    private static final Map taxSystemCodes = new HashMap() {
        {
            put(0, 6);
            put(1, 0);
            put(2, 1);
            put(3, 2);
            put(4, 3);
            put(5, 4);
            put(6, 5);
        }
    };
    // VAT rate (null = without VAT) -> processing service VAT code
    private static Map vatCodes = new LinkedHashMap();

    static {
        // Keys are matched with BigDecimal.equals, which also compares scale, so only a rate with
        // scale 0 such as 20 finds code 1, while 20.00 would not. The null key, which
        // LinkedHashMap allows, gives 6 for an item with no VAT rate.
        vatCodes.put(new BigDecimal(20),1);
        vatCodes.put(new BigDecimal(10),2);
        vatCodes.put(new BigDecimal(120),3);
        vatCodes.put(new BigDecimal(110),4);
        vatCodes.put(new BigDecimal(0),5);
        vatCodes.put(null,6);
        vatCodes.put(new BigDecimal(5),7);
        vatCodes.put(new BigDecimal(7),8);
        vatCodes.put(new BigDecimal(105),9);
        vatCodes.put(new BigDecimal(107),10);
        vatCodes.put(new BigDecimal(22),11);
        vatCodes.put(new BigDecimal(122),12);
    };


    /**
     * Settings are stored before init because the interceptor's token refresh reads this field;
     * errors other than IOException from the first token request propagate out of the constructor.
     */
    public FiscalProcessingKkt(KktProfile profile) throws Exception {
        settings = profile.getSettings();
       init(profile.getSettings());
    }

    /**
     * Maps an app receipt and its items to the service DTO. Every amount is set to scale 2 without
     * a rounding mode, so setScale throws ArithmeticException for a value such as 1.005 that would
     * need rounding, while 1.5 simply becomes 1.50.
     */
    private Receipt buildReceiptDto(com.melrinia.cashdesk.mobile.models.Receipt receipt, List items) {
        Receipt receiptDto = new Receipt();
        receiptDto.setType(ReceiptDtoType.fromCode(receipt.getReceiptType().getCode()));
        receiptDto.setTaxSystem(TaxSystemCodeDto.fromCode(receipt.getTaxSystemCode().getCode()));
        if (!CommonUtils.isBlank(receipt.getLocation())) {
            receiptDto.setPaymentAddress(receipt.getLocation());
        }
        receiptDto.setTotal(receipt.getTotalAmount().setScale(2));

        Cashier cashier = new Cashier();
        cashier.setName(receipt.getCashierName());
        // An empty INN is left unset rather than sent as an empty string.
        if (receipt.getCashierInn() != null && !receipt.getCashierInn().isEmpty()) {
            cashier.setInn(receipt.getCashierInn());
        }
        receiptDto.setCashier(cashier);

        Client client = new Client();
        if (!CommonUtils.isEmpty2(receipt.getEmailNotificationAddress())) {
            client.setAddress(receipt.getEmailNotificationAddress());
        }
        if (!CommonUtils.isEmpty2(receipt.getPhoneNotificationAddress())) {
            client.setAddress(receipt.getPhoneNotificationAddress());
        }
        receiptDto.setClient(client);

        // Only payment kinds with a non-null amount get an entry, so an all-cash receipt sends a
        // one-entry map; the prepayment, postpayment and other amounts are looked up in the
        // payment info map by the client PaymentType description string.
        Map<PaymentType, BigDecimal> payments = new HashMap<PaymentType, BigDecimal>();
        if (receipt.getCashAmount() != null) {
            payments.put(PaymentType.CASH, receipt.getCashAmount().setScale(2));
        }
        if (receipt.getCardAmount() != null) {
            payments.put(PaymentType.CARD, receipt.getCardAmount().setScale(2));
        }
        if (receipt.getPaymentAmountsInfo().get(com.melrinia.cashdesk.client.bean.PaymentType.PREPAYMENT.getDescription()) != null) {
            payments.put(PaymentType.PREPAY, receipt.getPaymentAmountsInfo().get(com.melrinia.cashdesk.client.bean.PaymentType.PREPAYMENT.getDescription()).setScale(2));
        }
        if (receipt.getPaymentAmountsInfo().get(com.melrinia.cashdesk.client.bean.PaymentType.POSTPAYMENT.getDescription()) != null) {
            payments.put(PaymentType.POSTPAY, receipt.getPaymentAmountsInfo().get(com.melrinia.cashdesk.client.bean.PaymentType.POSTPAYMENT.getDescription()).setScale(2));
        }
        if (receipt.getPaymentAmountsInfo().get(com.melrinia.cashdesk.client.bean.PaymentType.OTHER.getDescription()) != null) {
            payments.put(PaymentType.OTHER, receipt.getPaymentAmountsInfo().get(com.melrinia.cashdesk.client.bean.PaymentType.OTHER.getDescription()).setScale(2));
        }
        BigDecimal summ = BigDecimal.ZERO;
        for (Map.Entry<PaymentType, BigDecimal> entry : payments.entrySet()) {
            summ = MoneyMath.sumScaled2(summ, entry.getValue());
        }
        receiptDto.setPayments(payments);

        ArrayList<ReceiptItem> receiptItems = new ArrayList<ReceiptItem>();
        for (com.melrinia.cashdesk.mobile.models.ReceiptItem receiptItem : (List<com.melrinia.cashdesk.mobile.models.ReceiptItem>) items) {
            ReceiptItem item = new ReceiptItem();
            // The calculation method passes through calcMethodCodes before fromCode, e.g. app code
            // 0 becomes service code 4.
            item.setCalculationMethod(CalculationMethod.fromCode(((Integer) calcMethodCodes.get(receiptItem.getCalculationMethod().getCode()))));
            item.setPaymentSubject(PaymentSubjectDto.fromCode(receiptItem.getPaymentSubject().getCode()));
            // Names longer than 128 characters are cut, so a 150-character description sends only
            // its first 128.
            item.setName(receiptItem.getDescription().length() > 128 ? receiptItem.getDescription().substring(0,128) : receiptItem.getDescription());
            // The discounted unit price is sent, not the list price.
            item.setPrice(receiptItem.getPriceDiscounted().setScale(2));
            item.setQuantity(receiptItem.getQuantity());
            // VAT is looked up by rate in vatCodes: a rate of 10 gives code 2, a null rate gives
            // 6.
            item.setVat(Vat.fromCode(((Integer) vatCodes.get(receiptItem.getVatValue()))));
            receiptItems.add(item);
        }
        receiptDto.setItems(receiptItems);
        return receiptDto;
    }

    /**
     * Derives an external id as the SHA-256 hex of local number, receipt code, total and CREATED
     * time at minute precision, joined by slashes, and persists it only when it differs. For
     * unchanged receipt data repeated calls give the same id, so resends of one receipt carry the
     * same value.
     */
    private void updateExternalId(com.melrinia.cashdesk.mobile.models.Receipt receipt) {
        ReceiptHistoryTable historyFactory = new ReceiptHistoryTable();
        // SimpleDateFormat uses the device default time zone, so the hash depends on it.
        SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Relies on findLatest returning a CREATED history entry for this receipt id.
        String ld = SDF.format(new Date(historyFactory.findLatest(String.valueOf(receipt.getId()), ActionType.CREATED).getActionTime()));

        String hash = CommonUtils.sha256Hex(receipt.getLocalReceiptNumber() + "/" + receipt.getReceiptCode() + "/" + receipt.getTotalAmount().toString() + "/" + ld);
        if (!receipt.getExternalId().equals(hash)) {
            receipt.setExternalId(hash);
            store.updateReceipt(receipt);
        }
    }

    /**
     * Reads a whole number from a parsed JSON map. Long and Integer are returned directly and
     * other Numbers are truncated with longValue, e.g. a Double 12.0 gives 12 and 12.7 gives 12; a
     * null map or key, a missing key or a non-numeric value such as a String gives null.
     */
    public static Long getLongFromResponse(Map response, String propertyName) {
        if (response == null) {
            return null;
        }
        if (propertyName == null) {
            return null;
        }
        Object object = response.get(propertyName);
        if (object == null) {
            return null;
        }
        if (object instanceof Long) {
            return (Long) object;
        }
        if (object instanceof Integer) {
            return ((Integer) object).longValue();
        }
        if (object instanceof Number) {
            return ((Number) object).longValue();
        }
        return null;
    }

    /**
     * Builds the HTTP stack, fetches the first token and starts both timers; the timers have no
     * initial delay, so polling begins at once.
     */
    private void init(String settings) throws Exception {
        // Body-level logging would print tokens and passwords, which is why every line passes
        // through the masking in logHttp.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> logHttp(message));
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // AuthInterceptor is added before the logging interceptor, so logged requests already
        // carry the Authorization header that logHttp masks.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor())
                .addInterceptor(logging)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        // A non-null stored URL wins over the resource flag; Retrofit requires the base URL to end
        // with a slash.
        retrofit = new Retrofit.Builder()
                .baseUrl(PreferenceAccessor.getString(StringPref.FISCAL_PROCESSING_URL) != null
                        ? PreferenceAccessor.getString(StringPref.FISCAL_PROCESSING_URL)
                        : useTestServer ? testUrl : productionUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        api = retrofit.create(FiscalProcessingApi.class);
        // An IOException here is only logged, leaving authorization null; the first protected call
        // then goes out without a header and depends on the 401 refresh in AuthInterceptor.
        try {
            Call call = api.getToken(settings, "processing-connector-token", "processing-connector-token", "token");
            authorization = (AuthorizationResponse) unwrapResponse(call);
        } catch (IOException e) {
            ServerLogger.instance.logThrowable(e);
        }

        // polls the registration status of receipts sent to the processing service
        statusTimer = new Timer();
        // Runs on the timer thread every 2000 ms. Receipts without a service id (null or 0) are
        // skipped. A document still QUEUE, REGISTRATION or NEW is left for the next tick, FAIL
        // rejects the receipt, and any other status closes it.
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                List<com.melrinia.cashdesk.mobile.models.Receipt> receipts = store.findOnRegistration();
                if (!receipts.isEmpty()) {
                    for (com.melrinia.cashdesk.mobile.models.Receipt rcp : receipts) {
                        try {
                            if (rcp.getFpId() != null && rcp.getFpId() != 0) {
                                Document doc1 = (Document) unwrapResponse(api.getReceipt(rcp.getFpId()));
                                if (doc1.getStatus() != DocumentStatus.QUEUE
                                        && doc1.getStatus() != DocumentStatus.REGISTRATION
                                        && doc1.getStatus() != DocumentStatus.NEW) {
                                    if (doc1.getStatus() == DocumentStatus.FAIL) {
                                        rcp.setStatus(ReceiptStatus.REJECTED);
                                        if (doc1.getResponse() != null) {
                                            // The error text prefers the response's error entry,
                                            // then the whole response map, then a fixed message.
                                            if (doc1.getResponse().containsKey("error")) {
                                                rcp.setError(String.valueOf(doc1.getResponse().get("error")));
                                            } else {
                                                rcp.setError(doc1.getResponse().toString());
                                            }
                                        } else {
                                            rcp.setError("Ошибка при регистрации чека");
                                        }
                                        store.updateReceipt(rcp);
                                    } else {
                                        // Fiscal time arrives as epoch milliseconds; it is also
                                        // used as the logged action time, with the current time
                                        // when it is absent.
                                        Calendar fiscalTime = null;
                                        if (doc1.getFiscalTime() != null) {
                                            fiscalTime = Calendar.getInstance();
                                            fiscalTime.setTime(new Date(doc1.getFiscalTime()));
                                        }
                                        if (doc1.getResponse() != null) {
                                            rcp.setShiftNumber(getLongFromResponse(doc1.getResponse(), "shiftNumber"));
                                            Long r = getLongFromResponse(doc1.getResponse(), "receiptNumber");
                                            rcp.setReceiptNumber(r != null ? r.toString() : null);
                                        }
                                        rcp.setStatus(ReceiptStatus.CLOSED);
                                        // Drive number and fiscal sign are converted with
                                        // Long.valueOf; a null value stays null.
                                        rcp.setFiscalDriveNumber(doc1.getFiscalDrive() != null ? Long.valueOf(doc1.getFiscalDrive()) : null);
                                        rcp.setFiscalDocumentNumber(doc1.getFiscalDocument());
                                        rcp.setFiscalSign(doc1.getFiscalSign() != null ? Long.valueOf(doc1.getFiscalSign()) : null);
                                        rcp.setFiscalReceiptTime(fiscalTime != null ? fiscalTime.getTimeInMillis() : null);
                                        if (doc1.getResponse() != null && doc1.getResponse().containsKey("raw")) {
                                            rcp.setReceiptContent(String.valueOf(doc1.getResponse().get("raw")));
                                        };
                                        // Every receipt closed here gets the same fixed register
                                        // label.
                                        rcp.setKkmId("Фискальный процессинг");
                                        store.updateReceiptLogged(rcp, fiscalTime != null ? fiscalTime.getTimeInMillis() : System.currentTimeMillis());
                                        // Started only after the receipt is saved, and run
                                        // asynchronously so the poll thread moves on to the next
                                        // receipt.
                                        MarkReceiptReadyTask task = new MarkReceiptReadyTask(String.valueOf(rcp.getId()));
                                        task.runAsync();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ServerLogger.instance.logThrowable(e);
                            // A failure for one receipt is logged and the loop continues; only an
                            // access error from unwrapResponse also rejects the receipt, while
                            // other errors leave it for the next tick.
                            if (e instanceof AccessDeniedException) {
                                rcp.setStatus(ReceiptStatus.REJECTED);
                                rcp.setError(e.getMessage());
                                store.updateReceipt(rcp);
                            }
                        }
                    }
                }
            }
        }, 0, 2000);

        // resends receipts that were queued while the service was unreachable
        sendTimer = new Timer();
        // Every 10000 ms each receipt from findInQueue is run through PrintReceiptTask
        // synchronously on this timer thread. An exception for one receipt is logged and the rest
        // still run, and the outer catch keeps the timer alive, since an exception escaping a
        // TimerTask would cancel the Timer.
        sendTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    List<com.melrinia.cashdesk.mobile.models.Receipt> receipts = store.findInQueue();
                    if (!receipts.isEmpty()) {
                        for (com.melrinia.cashdesk.mobile.models.Receipt rcp : receipts) {
                            try {
                                PrintReceiptTask task = new PrintReceiptTask(String.valueOf(rcp.getId()));
                                task.doInBackground();
                            } catch (Exception e) {
                                ServerLogger.instance.logThrowable(e);
                            }
                        }
                    }
                } catch (Exception e) {
                    ServerLogger.instance.logThrowable(e);
                }
            }
        }, 0, 10000);
    }

    /**
     * The whole line is replaced, not just the secret, when it mentions Authorization, password or
     * access_token. Lines go to the server journal when NETWORK_JOURNAL is on, otherwise to
     * Logcat.
     */
    private static void logHttp(String message) {
        if (message.contains("Authorization")
                || message.contains("password")
                || message.contains("access_token")) {
            message = "****** secrets ******";
        }
        if (PreferenceAccessor.getBool(BoolPref.NETWORK_JOURNAL)) {
            ServerLogger.instance.write(message);
        }
        else {
            Log.d("FPProtocol", message);
        }
    }

    /**
     * Adds the bearer token only to requests whose encoded path contains protected; all other
     * requests pass through untouched.
     */
    private class AuthInterceptor implements Interceptor {
        private void addAuthHeader(Request.Builder builder) {
            // With no token no header is added and the request is still sent.
            if (authorization != null && authorization.getAccessToken() != null) {
                String header = "Bearer " + authorization.getAccessToken();
                builder.header("Authorization", header);
            }
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            if (chain.request().url().encodedPath().contains("protected")) {
                Request.Builder reqBuilder = chain.request().newBuilder();
                addAuthHeader(reqBuilder);
                okhttp3.Response response = chain.proceed(reqBuilder.build());
                // On 401 the token is refreshed once and the request is retried once; if the
                // refresh does not return exactly 200, the original 401 response is returned. The
                // old response is closed before the retry so its connection is released.
                if (response.code() == 401) {
                    if (refreshToken() != 200) {
                        return response;
                    }
                    response.close();
                    // header replaces the earlier Authorization value on the same builder rather
                    // than adding a second one.
                    addAuthHeader(reqBuilder);
                    return chain.proceed(reqBuilder.build());
                }

                return response;
            }
            return chain.proceed(chain.request());
        }


    }

    /**
     * Runs synchronously on the calling thread, an OkHttp thread during a retry, and replaces
     * authorization only on a successful response; the status code is returned either way.
     */
    private int refreshToken() throws IOException {
        Call<AuthorizationResponse> authCall = api.getToken(this.settings, "processing-connector-token", "processing-connector-token", "token");
        retrofit2.Response<AuthorizationResponse> response = authCall.execute();
        if (response.isSuccessful()) {
            authorization = response.body();
        }
        return response.code();
    }

    /**
     * Executes the call synchronously. A successful response yields its body; otherwise the error
     * body is parsed as ErrorEntity, ACCESS_ERROR becomes AccessDeniedException and any other type
     * a plain Exception with the server message. With no error body, the HTTP status message is
     * used. Network failures surface as IOException from execute, which printReceipt handles
     * separately.
     */
    private Object unwrapResponse(Call call) throws Exception {
        retrofit2.Response response = call.execute();
        if (response.isSuccessful()) {
            return response.body();
        }
        else {
            String errorStr = null;
            if (response.errorBody() != null) {
                errorStr = response.errorBody().string();
            }
            if (!CommonUtils.isEmpty2(errorStr)) {
                ErrorEntity error = JsonUtils.fromJson(errorStr, ErrorEntity.class);
                if (error.getType() == ErrorType.ACCESS_ERROR)
                    throw new AccessDeniedException(error.getMessage());
                else
                    throw new Exception(error.getMessage());
            } else {
                throw new Exception(response.message());
            }
        }
    }

    @Override
    public void feedLines(int count) {

    }

    @Override
    public KkmConnectionType getConnectionType() {
        return KkmConnectionType.SOCKET;
    }

    /**
     * Cancels both timers and sets them to null, so a second call does nothing.
     */
    @Override
    public void close() {
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    @Override
    public List findCashiers(String name) {
        return null;
    }

    @Override
    public CashierInfo setCashier(CashierInfo cashier) {
        return null;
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
    public FnInfo getFnInfo() {
        return null;
    }

    @Override
    public Integer getLineWidth() {

        return 32;
    }

    /**
     * Throws on every call, like the other shift and report operations.
     */
    @Override
    public void openShift() {
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public String getSerialNumber() {
        return "ПОСТАВЩИК";
    }


    /**
     * Sends the receipt and stores the service document id with status ON_REGISTRATION; the fiscal
     * data is filled in later by the status poll, which queries that id, so this always returns
     * null. An IOException moves an OPEN receipt to QUEUE and leaves any other status unchanged,
     * so a failed resend stays queued; every other error rejects the receipt with the error
     * message.
     */
    @Override
    public ClosedReceiptInfo printReceipt(List items, com.melrinia.cashdesk.mobile.models.Receipt receipt) {
        // Runs before the send so the request carries the current external id.
        updateExternalId(receipt);
        try {
            Long docId = (Long) unwrapResponse(api.addReceipt(receipt.getExternalId(), buildReceiptDto(receipt, items)));
            receipt.setFpId(docId);
            receipt.setStatusTime(Calendar.getInstance().getTimeInMillis());
            receipt.setStatus(ReceiptStatus.ON_REGISTRATION);
            store.updateReceipt(receipt);
        } catch (Exception e) {
            if (e instanceof IOException) {
                if (receipt.getStatus() == ReceiptStatus.OPEN) {
                    receipt.setStatusTime(Calendar.getInstance().getTimeInMillis());
                    receipt.setStatus(ReceiptStatus.QUEUE);
                    store.updateReceipt(receipt);
                }
            } else {
                receipt.setStatus(ReceiptStatus.REJECTED);
                receipt.setError(e.getMessage());
                store.updateReceipt(receipt);
            }
        }
        return null;
    }

    @Override
    public ClosedReceiptInfo printCorrectionReceipt(BigDecimal sum, ReceiptType recType, CorrectionPaymentType payType, EnumVat vat, CorrectionReason reason, String descr, long time, String docNumber, TaxSystemCode tax) {
        return null;
    }

    @Override
    public Map getPaymentTypeNames() {
        // Builds a new map on each call, with payment codes 0 to 4 mapped to display labels.
        Map params = new HashMap();
        params.put(0, "Наличными");
        params.put(1, "Безналичными");
        params.put(2, "Предоплатой");
        params.put(3, "Постоплатой");
        params.put(4, "Встречным предоставлением");
        return params;
    }

    @Override
    public void closeShift() {
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public void printXReport() {
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public void setOfdSettings(OfdSettings settings) {

    }

    @Override
    public OfdSettings getOfdSettings() {

        return null;
    }

    @Override
    public void disconnect() {

    }

    /**
     * Runs the write task synchronously on the caller's thread.
     */
    @Override
    public void printSlip(String text, String image) {
        new StringWriteTask(text, image).doInBackground();
    }

    @Override
    public void updateRegistration(KktRegistrationInfo registrationInfo) {

    }

    @Override
    public void register(KktRegistrationInfo registrationInfo) {

    }

    @Override
    public KktInfo getInfo() {
        // Only the model name is filled, taken from the string resource of the FISCAL_PROCESSING
        // type.
        KktInfo info = new KktInfo();
        info.setModel(App.getInstance().getString(KktType.FISCAL_PROCESSING.nameResId));
        return info;
    }

    @Override
    public ShiftState getShiftState() {
        // The service keeps no shift the app could query, so the shift tasks stop here with the
        // same answer as openShift and closeShift.
        throw new RuntimeException("Операция не поддерживается");
    }

    @Override
    public void printText(List formattedText) {
        // Each line is followed by a newline, so lines A and B are written as A, newline, B,
        // newline; a null or empty list writes nothing.
        if (formattedText != null && !formattedText.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String s : (List<String>) formattedText) {
                builder.append(s);
                builder.append("\n");
            }
            StringWriteTask task = new StringWriteTask(builder.toString());
            task.doInBackground();
        }
    }

    @Override
    public void openDrawer() {

    }

    @Override
    public void cancelReceipt() {
    }

    @Override
    public void cutReceipt() {

    }
}
