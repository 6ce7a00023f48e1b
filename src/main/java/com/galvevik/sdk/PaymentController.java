/*
 * Singleton facade that validates payment requests, drives one of three reader kinds (a
 * handler-based P17 reader, a TTK client or a SOFTPOS service) and reports outcomes to one
 * PaymentCallback. Public calls such as startSale and reversePayment check preconditions on the
 * caller's thread, store the transaction in shared fields and start a PaymentWorker thread. The
 * worker reaches the reader through ReaderManager, whose listener callbacks wake it through
 * monitor locks, and it sends server requests through the API classes. Most notifications are
 * posted as numbered Messages to PaymentHandler, while questions needing an answer (retry, input
 * type, application choice) call the listener directly. Fields such as paymentInProgress, worker,
 * currentTransaction and attemptCount are shared by caller, worker and reader threads, and each
 * new worker first cancels and joins the previous one.
 */
package com.galvevik.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.galvevik.sdk.ApiRequests.EmvConfigApi;
import com.galvevik.sdk.ApiRequests.EmvResponse;
import com.galvevik.sdk.ApiRequests.PaymentApi;
import com.galvevik.sdk.ApiRequests.PaymentResponse;
import com.galvevik.sdk.ApiRequests.ReportApi;
import com.galvevik.sdk.entities.ApiResult;
import com.galvevik.sdk.entities.EmvConfigResponse;
import com.galvevik.sdk.entities.LineItem;
import com.galvevik.sdk.entities.LinkedCard;
import com.galvevik.sdk.entities.LinkedCardsResult;
import com.galvevik.sdk.entities.Settings2;
import com.galvevik.sdk.entities.TransactionItem;
import com.galvevik.sdk.entities.TransactionListResponse;
import com.galvevik.sdk.entities.TransactionResponse;
import com.galvevik.sdk.hardware.reader.IReaderHandler;
import com.galvevik.sdk.hardware.reader.ReaderListener;
import com.galvevik.sdk.hardware.reader.ttk.TtkClient;
import com.galvevik.sdk.hardware.reader.ttk.TtkConnectionSettings;

import devices.Hex;
import devices.CardReader;
import devices.PaymentService2;
import devices.ReaderInfo;
import app.qpos.QposReader;
import app.payment2.Credentials2;
import app.payment2.PaymentServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

/**
 * API entry point class.
 * Implemented using singleton pattern.
 * Contains methods for accepting payments and other actions
 */
public class PaymentController {
    /**
     * Enables/disables logging in SDK
     */
    public static boolean debug = true;

    /**
     * Count of card attempts after which swipe fallback is allowed for current payment
     */
    public static int maxChipAttempts = 3;
    /**
     * Max count of fetching data from server attempts after payment
     */
    public static int maxFetchAttempts = 3;

    /**
     * Wait result from server timeout in seconds
     */
    public static int resultTimeoutSeconds = 30;

    /**
     * Enables/disables reader config update before payment
     */
    public static boolean emvConfigEnabled = true;
    /**
     * XOR key for serialized payload encoding
     */
    private static final byte[] encodingKey = "shemhamforash".getBytes();
    /**
     * Class logging tag
     */
    private static String logTag = "sdk.external";
    /**
     * Session id
     */
    private static String sessionId;
    /**
     * Static instance of this class
     */
    private static volatile PaymentController instance;
    /**
     * Used to run some events on main thread
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Continue on card failure
     */
    private volatile boolean continueOnFailure = true;
    /**
     * Restart payment after a failed attempt
     */
    private volatile boolean restartOnFailure = true;
    /**
     * Amount above which NFC input is disabled
     */
    private BigDecimal amountLimit = null;
    private String deviceId = null;
    /**
     * Hash algorithm choice, starting at HMACSHA1; each HashType constant carries its own numeric
     * code.
     */
    private HashType hashType = HashType.HMACSHA1;
    /**
     * Reader address or connection mode
     */
    private String readerAddress;
    /**
     * Credential holder for every server and reader request; configureSettings clears and refills
     * it, its primary token prefixes the stored preference keys, and updateReaderConfig works on a
     * new Session filled from it by copyFrom.
     */
    private final Session session;
    /**
     * Transaction being prepared or run, set by startSale and reversePayment and cleared by
     * resetSession; reader callbacks read it to decide whether chip, swipe or NFC input is
     * allowed, and the isCardPayment, isInAppPayment and isManualPayment checks test its class.
     */
    private BaseTransaction currentTransaction;
    /**
     * Non-payment reader operation in progress, or null; startReaderConfig sets CONFIG,
     * resetSession clears it, and onCardInserted and onConnectionChanged branch on it.
     */
    private ReaderServiceOperation currentOperation;
    /**
     * Weak reference to application context
     */
    private WeakReference<Context> contextRef;
    /**
     * Running PaymentWorker; each worker stores itself here at the start of run and nulls the
     * field in its finally block, and reader callbacks forward card events to whatever worker is
     * here at the time.
     */
    private PaymentWorker worker;
    /**
     * Card attempts for the current payment: runCardInput adds one after each card-input pass and
     * finishPayment resets it to zero. From maxChipAttempts on, the transaction is flagged and
     * selectPaymentInput may add SWIPE as an input type.
     */
    private int attemptCount;
    /**
     * Whether a payment is running
     */
    private volatile boolean paymentInProgress;
    /**
     * Owns the active reader object and receives its callbacks; built once in the constructor and
     * never replaced.
     */
    private ReaderManager readerManager;
    /**
     * Posts listener notifications as Messages and holds the listener set through
     * setPaymentListener.
     */
    private PaymentHandler paymentHandler;

    /**
     * Private so the only instance comes from getInstance; the session, reader manager and message
     * handler built here are kept by the singleton.
     */
    private PaymentController() {
        Log.i(logTag, "PaymentController created. Version: 2.1.9-light");
        session = new Session();
        readerManager = new ReaderManager();
        // Handler's no-argument constructor binds to the looper of the constructing thread, so the
        // first getInstance call decides where listener callbacks run, and it fails on a thread
        // that has no looper.
        paymentHandler = new PaymentHandler();
    }

    /**
     * True while a non-payment reader operation, such as an asynchronous config update, is marked.
     */
    private boolean hasCurrentOperation() {
        return currentOperation != null;
    }

    /**
     * Reports the outcome of a config update back to the server, calling confirmDownload up to
     * three times until it returns a non-null result. The one-second sleep follows every attempt,
     * including a successful first one, and an interrupted sleep is ignored so the loop carries
     * on. updateReaderConfig runs this on its own named thread so the config flow does not wait
     * for the retries.
     */
    private void sendConfigUpdateResult(Session settings, String deviceType, String serialNumber, Pair updateResult) {
        ApiResult apiResult = null;
        int attempt = 0;
        while (apiResult == null && attempt++ < 3) {
            apiResult = EmvConfigApi.confirmDownload(resolveContext(), settings, deviceType, serialNumber, (Boolean) updateResult.first, (String) updateResult.second);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Runs a task and discards both its result and any exception; used for the background config
     * thread, where no caller waits for the outcome.
     */
    private static void callQuietly(Callable callable) {
        try {
            callable.call();
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts a config update. The flags map onto updateReaderConfig as synchronous to updateState,
     * delayed to the two-second pre-send pause, and async to the checkUpdate mode. Synchronous
     * mode runs on the calling thread and returns the result, with any exception turned into
     * false. Otherwise the call refuses to run during a payment, marks the CONFIG operation, and
     * returns true as soon as the background thread starts, so true then means started rather than
     * succeeded.
     */
    private boolean startReaderConfig(boolean synchronous, boolean delayed, boolean async) throws SdkException {
        ReaderType readerType = getReaderType();
        if (!synchronous) {
            if (isPaymentInProgress()) {
                throw new SdkException("payment is in progress");
            }
            // resetSession also drops the prepared transaction, so a config update started here
            // replaces any sale that was set up but not yet run.
            if (readerType != null) {
                resetSession();
                currentOperation = ReaderServiceOperation.CONFIG;
            }
        }
        // Without a reader nothing is configured; the asynchronous path still calls
        // onConnectionChanged(false, null), which releases a pending config wait and, if an
        // operation is still marked, tells the listener the state is disabled.
        if (readerType == null) {
            if (!synchronous) {
                readerManager.onConnectionChanged(false, null);
            }
            return false;
        }
        // Argument order differs from the parameter order here: updateReaderConfig takes (type,
        // async, inventory, updateState), so delayed becomes inventory and synchronous becomes
        // updateState.
        Callable<Boolean> configTask = () -> updateReaderConfig(readerType, async, delayed, synchronous);
        if (synchronous) {
            try {
                return configTask.call();
            } catch (Exception ex) {
                return false;
            }
        }
        // Exceptions thrown on this background thread are swallowed by callQuietly and never reach
        // the caller.
        new Thread(() -> callQuietly(configTask)).start();
        return true;
    }

    /**
     * Picks the card application, preferring labels that start with mir in any letter case. A
     * single label returns 0 without asking. Otherwise the listener chooses from the preferred
     * labels, or from all labels when none match; with no listener, or exactly one preferred
     * label, index 0 of that list is used. A choice among preferred labels is then translated back
     * to its position in the full list.
     */
    private int selectAppIndex(List applicationNames) {
        if (applicationNames.size() == 1) {
            return 0;
        }

        // Keys are positions in the full list; insertion order keeps the n-th value and the n-th
        // key pointing at the same label, which the final mapping relies on.
        LinkedHashMap mirApplications = new LinkedHashMap();

        for (int i = 0; i < applicationNames.size(); i++) {
            String currentApplistLabel = (String) applicationNames.get(i);

            // Lower-casing with Locale.ROOT keeps the prefix test independent of the device's
            // language settings.
            if (currentApplistLabel.toLowerCase(Locale.ROOT).startsWith("mir")) {
                mirApplications.put(i, currentApplistLabel);
            }
        }

        // The filtered list is a new list, so the identity comparison below can tell whether
        // filtering happened.
        List applicationNamesList = mirApplications.size() > 0 ? new ArrayList(mirApplications.values()) : applicationNames;

        int choosenIndex = applicationNamesList.size() != 1 && paymentHandler.listener != null ? paymentHandler.listener.selectOption(applicationNamesList) : 0;

        // Example: labels [Visa, MIR Debit, mir Credit] give preferred keys [1, 2]; a listener
        // answer of 1 returns key 2, the third label. An answer outside the preferred list, such
        // as -1, is returned unchanged instead of being mapped.
        return applicationNamesList != applicationNames && choosenIndex >= 0 && choosenIndex < applicationNamesList.size() ? ((Integer[]) mirApplications.keySet().toArray(new Integer[0]))[choosenIndex].intValue() : choosenIndex;
    }

    /**
     * Main API entry point class
     *
     * @return instance.
     */
    public static PaymentController getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized first check see only
        // a fully built instance, and the second check inside the lock keeps two racing threads
        // from both constructing one.
        if (instance == null) {
            synchronized (PaymentController.class) {
                if (instance == null) {
                    instance = new PaymentController();
                }
            }
        }
        return instance;
    }

    /**
     * @return current session id as string.
     */
    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Replaces the credentials: clears the session, stores the merchant value as primary token and
     * the key as secondary token, and clears the reference id. Refused during a payment because
     * the worker reads the session while it runs. The primary token also prefixes the preference
     * keys for the POS id and the stored reader, so changing it switches which stored values are
     * found.
     */
    public void configureSettings(String merchant, String key) throws SdkException {
        if (isPaymentInProgress()) {
            throw new SdkException("payment is in progress");
        }
        session.clear();
        session.setPrimaryToken(merchant);
        session.setSecondaryToken(key);
        session.setReferenceId(null, false);
    }

    /**
     * Returns the stored application context, or null when none was stored or the weak reference
     * has been cleared; the result is passed straight to API and preference calls, so callers see
     * null contexts there.
     */
    private Context resolveContext() {
        WeakReference<Context> ref = contextRef;
        return ref == null ? null : ref.get();
    }

    /**
     * Reads the POS id stored under the current primary token; returns 0 without a context, and
     * loadPosId also gives 0 when nothing numeric is stored. Callers treat 0 as missing account
     * data: startSale rejects deferred sales and processResult rejects deferred results.
     */
    private int readPosId(Context ctx) {
        Session settings = session;
        if (settings != null) {
            settings.getCardEntity();
            if (ctx != null) {
                return PreferenceStore.loadPosId(ctx, session.getPrimaryToken());
            }
        }
        return 0;
    }

    /**
     * Asks the listener whether the payment is cancelable, false without a listener; processResult
     * uses it to decide whether a reversal rejected with server code 5021 is retried as a RETURN.
     */
    private boolean isListenerReady() {
        return paymentHandler.listener == null ? false : paymentHandler.listener.isCancelable();
    }

    /**
     * Asks the listener whether the given applications can pay the amount; false when no listener
     * is set.
     */
    private boolean chooseApplicationByAmount(List applicationNamesList, double amount) {
        return paymentHandler.listener == null ? false : paymentHandler.listener.canPay(applicationNamesList, amount);
    }

    /**
     * Passes a settings table to the active reader: the handler-based reader gets setConfig and
     * the SOFTPOS implementation gets setOptions, while a TTK reader ignores it. Refused during a
     * payment, and drops any prepared transaction first.
     */
    public void applyReaderConfig(Hashtable config) throws SdkException {
        if (isPaymentInProgress()) {
            throw new SdkException("payment is in progress");
        }
        resetSession();
        readerManager.applyConfig(config);
    }

    /**
     * The handler reads the listener when a message is delivered, so queued messages go to
     * whichever listener is set at that moment and are dropped while it is null.
     */
    public void setPaymentListener(PaymentCallback listener) {
        paymentHandler.setListener(listener);
    }

    /**
     * Switches to a reader of the given type and address; connectToReader does the work on the
     * main thread and blocks this caller until the switch has run.
     */
    public void connectReader(Context ctx, ReaderType readerType, String uri) throws SdkException {
        if (isPaymentInProgress()) {
            throw new SdkException("payment is in progress");
        }
        readerManager.connectToReader(ctx, readerType, uri);
    }

    /**
     * Method for getting information about payment availability
     *
     * @return Settings2 instance
     * @throws SdkException when payment is in progress
     */
    public Settings2 getPaymentStatus() throws SdkException {
        // Fills status, terminal id and merchant id from the TTK reader for the stored POS id. For
        // other reader kinds, or when the reader still returns nothing after its retries, the
        // Settings2 comes back with none of them set. The call can block for several seconds
        // because lookupReaderValue pauses between attempts.
        if (isPaymentInProgress()) {
            throw new PaymentException("payment is already in progress");
        }

        Settings2 result = new Settings2();

        // hasCardReader is true only for the TTK client, the one reader that can answer the
        // account lookup.
        if (readerManager != null && readerManager.hasCardReader()) {
            String posId = String.valueOf(readPosId(resolveContext()));
            CardReader.ReaderAccountInfo accountInfo = readerManager.lookupReaderValue(posId);

            if (accountInfo != null) {
                result.setStatus(accountInfo.getStatus());
                result.setTerminalId(accountInfo.getTerminalId());
                result.setMerchantId(accountInfo.getMerchantId());
            }
        }
        return result;
    }

    /**
     * Starts a cancel or return of an earlier payment described by the state object. The reverse
     * action must be set; a missing amount is accepted, but zero or negative is rejected. When the
     * factory's request carries no original item, one is built locally from the state, so
     * selectPaymentInput only falls back to a server lookup if that building fails.
     */
    public void reversePayment(Context ctx, PaymentState o) throws PaymentException {
        if (isPaymentInProgress()) {
            throw new PaymentException("payment is already in progress");
        }
        if (o == null || o.getReverseAction() == null) {
            throw new PaymentException("invalid input data");
        }
        // A null amount skips this check and is allowed through.
        if (o.getAmountValue() != null && o.getAmountValue() <= 0.0) {
            throw new PaymentException("invalid amount");
        }
        resetSession();
        storeContext(ctx);
        PaymentRequest request = (PaymentRequest) TransactionFactory.createFromReader(session, o);
        currentTransaction = request;
        // A null result from buildTransactionItem leaves the item unset, and the worker then looks
        // it up by transaction id.
        if (request.getTransactionItem() == null) {
            request.withTransactionItem(buildTransactionItem(o));
        }
        // Clears the online response left from an earlier card exchange so requestInput cannot
        // hand that value to the reader.
        readerManager.clearPendingInput();
        // The worker registers itself in the worker field only when run starts, after cancelling
        // and joining any previous worker.
        new PaymentWorker(resolveContext(), currentTransaction).start();
    }

    /**
     * Validates and starts a sale. The request needs a non-negative amount, a currency and a
     * payment method; deferred sales also need a reader type with offline support (only P17), the
     * CARD method and a stored POS id. When the aux JSON lists Purchases, the amount may not
     * exceed their total. Card payments also need a reader and a started reader manager; the work
     * continues on a PaymentWorker thread.
     */
    public void startSale(Context ctx, TransactionRequest2 request) throws PaymentException {
        if (isPaymentInProgress()) {
            throw new PaymentException("payment is already in progress");
        } else if (request != null && request.getAmountValue() >= 0.0D && request.getCurrency() != null) {
            if (request.getMethod() == null) {
                throw new PaymentException("payment method not defined");
            } else {
                if (request.isDeferred()) {
                    // offlineSupported is true only for P17, so deferred sales on TTK, SOFTPOS or
                    // with no reader are refused here.
                    if (getReaderType() == null || !getReaderType().offlineSupported()) {
                        throw new PaymentException("Deferred authorisation is not supported for current reader type");
                    }

                    if (request.getMethod() != PaymentMethod.CARD) {
                        throw new PaymentException("Deferred authorisation is supported only for card payments");
                    }

                    if (readPosId(ctx) == 0) {
                        throw new PaymentException("Account data not found, auth required");
                    }
                }

                // Rejects Double.MAX_VALUE and positive infinity for card sales; the reader step
                // later turns the amount into a BigDecimal with BigDecimal.valueOf, which throws
                // for infinity.
                if (request.getMethod() == PaymentMethod.CARD && request.getAmountValue() >= Double.MAX_VALUE) {
                    throw new PaymentException("invalid input data");
                } else {
                    // Each purchase line costs its title amount when set, otherwise its price
                    // rounded half-up to the currency's decimals times its quantity rounded to
                    // three places; the running total is rounded back to the currency's decimals
                    // after each line. Example with two decimals: price 1.005 and quantity 2 give
                    // 1.01 x 2.000 = 2.02, so an amount of 2.03 is rejected and 2.02 or less
                    // passes.
                    if (request.getAuxJson() != null && request.getAuxJson().has("Purchases")) {
                        try {
                            BigDecimal amount = request.getAmount();
                            JSONArray articulos = request.getAuxJson().getJSONArray("Purchases");
                            // An empty Purchases array skips the comparison entirely.
                            if (articulos != null && articulos.length() > 0) {
                                BigDecimal totalArticulos = BigDecimal.ZERO;

                                for (int i = 0; i < articulos.length(); ++i) {
                                    LineItem linea = new LineItem(articulos.getJSONObject(i));
                                    BigDecimal lineTotal;
                                    if (linea.getTitleAmount() == null) {
                                        lineTotal = BigDecimal.valueOf(linea.getPrice()).setScale(request.getCurrency().getE(), RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(linea.getQuantity()).setScale(3, RoundingMode.HALF_UP));
                                    } else {
                                        lineTotal = BigDecimal.valueOf(linea.getTitleAmount().doubleValue()).setScale(request.getCurrency().getE(), RoundingMode.HALF_UP);
                                    }

                                    totalArticulos = totalArticulos.add(lineTotal).setScale(request.getCurrency().getE(), RoundingMode.HALF_UP);
                                }

                                // Only an amount above the total fails; an amount below the line
                                // total is accepted.
                                if (amount.compareTo(totalArticulos) > 0) {
                                    throw new PaymentException("invalid payment data");
                                }
                            }
                        } catch (Exception cv) {
                            // The catch also captures the invalid payment data exception thrown
                            // above, so the caller always gets Invalid payment data with the
                            // original exception as its cause, whether the lines failed to parse
                            // or the amount was too high.
                            throw new PaymentException("Invalid payment data", cv);
                        }
                    }

                    // Shared state is touched only after all validation passed: the previous
                    // transaction and operation are dropped and the context is stored for the
                    // worker.
                    resetSession();
                    storeContext(ctx);
                    this.currentTransaction = TransactionFactory.createFromRequest(session, request);
                    if (this.currentTransaction.isCardPayment()) {
                        if (getReaderType() == null) {
                            throw new PaymentException("Reader is not defined");
                        }

                        // started is set when resumeReader starts a reader and cleared by
                        // connectToReader, stopReaders and stopPayment.
                        if (readerManager == null || !readerManager.started) {
                            throw new PaymentException("Payment controller is not enabled");
                        }
                    }

                    new PaymentWorker(resolveContext(), this.currentTransaction).start();
                }
            }
        } else {
            throw new PaymentException("invalid input data");
        }
    }

    /**
     * True when a transaction exists and reports offline support; the worker uses this to take the
     * deferred path, which skips online processing and produces an encoded result instead.
     */
    private boolean hasActiveTransaction() {
        BaseTransaction transaction = currentTransaction;
        return transaction != null && transaction.isOfflineSupported();
    }

    /**
     * Stops the reader and cancels the current payment
     */
    public void stopPayment() {
        // Pausing first stops further card events, clearing started makes startSale refuse card
        // sales until resumeReader runs again, and cancelPayment then interrupts the worker.
        readerManager.pauseReader();
        readerManager.started = false;
        cancelPayment();
    }

    /**
     * Stops the reader and releases the application context
     */
    public void release() {
        // SOFTPOS gets an extra stop on its service implementation before the common stop.
        // Dropping the context means later calls see null until a new sale or reversal stores one.
        if (readerManager.readerType == ReaderType.SOFTPOS) {
            ((PaymentServiceImpl) readerManager.secondaryReader).stop();
        }
        readerManager.stopReaders();
        storeContext(null);
    }

    /**
     * A connected reader is restarted through restartReader (reset on the handler-based reader),
     * otherwise resetReader starts it (start on that reader). Both reattach the manager as
     * listener and set started when a reader exists.
     */
    public void resumeReader() {
        if (this.readerManager.isConnected()) {
            this.readerManager.restartReader();
        } else {
            this.readerManager.resetReader();
        }

    }

    /**
     * Returns the devices bonded with the default Bluetooth adapter, or an empty list when there
     * is no adapter, it reports no bonded set, or any exception is thrown while reading it.
     */
    public ArrayList getPairedDevices(Context ctx) {
        try {
            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getBondedDevices() != null) {
                return new ArrayList(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            }
        } catch (Exception ex) {
            if (debug) {
                ex.printStackTrace();
            }
        }

        return new ArrayList();
    }

    /**
     * Returns the chosen type only if a reader object exists for it; otherwise null, which the
     * card checks in startSale and the worker treat as no reader.
     */
    public ReaderType getReaderType() {
        return this.readerManager != null && (this.readerManager.readerHandler != null || this.readerManager.hasCardReader() || this.readerManager.hasPaymentService()) ? this.readerManager.readerType : null;
    }

    /**
     * Reports whether the active reader is connected, through ReaderManager.isConnected.
     */
    public boolean isRetryAllowed() {
        return this.readerManager != null && this.readerManager.isConnected();
    }

    /**
     * True after a reader was started and before it was stopped; the worker checks it before every
     * card payment.
     */
    public boolean isPaymentEnabled() {
        return this.readerManager != null && this.readerManager.started;
    }

    /**
     * Current payment execution status
     */
    public boolean isPaymentInProgress() {
        // Set by the worker and by notifyReaderString, cleared by cancelPayment and the worker's
        // finally block. While true, public setup calls throw and most reader callbacks stop
        // forwarding events.
        return this.paymentInProgress;
    }

    /**
     * Continue on chip reading failure needed?
     */
    public boolean isContinueOnFailure() {
        // In runCardInput, false here together with a transaction that is not linked, manual or a
        // PaymentRequest routes the outcome to finishTransaction instead of finishSingleStep.
        return this.continueOnFailure;
    }

    /**
     * Whether the payment is restarted after a failed attempt
     */
    public boolean isReaderConnected() {
        // Returns the restartOnFailure flag rather than a connection state; worker code reads it
        // to decide whether to start a new attempt after a failure.
        return this.restartOnFailure;
    }

    /**
     * Cancels current payment if possible.
     */
    private void cancelPayment() {
        // Interrupting the worker breaks it out of its lock waits, join and sleeps. The notifyAll
        // on the manager lock releases a reader thread blocked in requestInput, which then returns
        // whatever pendingInput holds. Only the handler-based reader ejects the card. The worker
        // field is cleared by the worker itself, not here.
        Thread current = worker;
        if (current != null) {
            current.interrupt();
        }
        ReaderManager manager = readerManager;
        if (manager != null) {
            // notifyAll may only be called while holding that object's monitor, hence the
            // synchronized block.
            synchronized (manager.lock) {
                readerManager.lock.notifyAll();
            }
            if (readerManager.readerHandler != null) {
                readerManager.readerHandler.ejectCard();
            }
        }

        // Cleared at once, so a new payment is accepted even before the interrupted worker reaches
        // its own finally block.
        paymentInProgress = false;
    }

    /**
     * Forgets the prepared transaction and any marked operation; used by startSale,
     * reversePayment, applyReaderConfig, the asynchronous config path and finishPayment.
     */
    private void resetSession() {
        currentTransaction = null;
        currentOperation = null;
    }

    /**
     * Keeps only a weak reference to the application context, never to the passed context itself,
     * so an activity passed in is not held by the singleton.
     */
    private void storeContext(Context ctx) {
        contextRef = ctx == null ? null : new WeakReference<>(ctx.getApplicationContext());
    }

    /**
     * Loads the reader config from the server and passes it to the reader
     */
    private Boolean updateReaderConfig(ReaderType readerType, boolean async, boolean inventory, boolean updateState) {
        // Fetches a config from the server and, if it is present and its signature verifies, sends
        // it to the reader and waits for the reader's answer. inventory adds a two-second pause
        // first, and updateState records the reader as configured so needsConfig stays false while
        // the reader type is unchanged. On rejection only the asynchronous path (updateState
        // false) tells the listener. Returns true only when a config was sent; an interruption
        // restores the interrupt flag and returns false.
        try {
            // The same copied session is handed to the confirmation thread at the end, so a later
            // configureSettings call does not change which credentials that thread sends.
            Session settingsClone = new Session().copyFrom(session);
            String deviceType = readerType.getType();
            String serialnumber = readerManager.readerInfo == null ? null : readerManager.readerInfo.getSerialNumber();
            EmvConfigResponse result = EmvConfigApi.checkUpdate(resolveContext(), settingsClone, deviceType, readerManager.readerInfo, async);

            // All four conditions must hold; a failed signature check is handled exactly like a
            // missing config.
            if (result != null && result.isSuccess() && result.getEmvConfig() != null && result.getEmvConfig().verifySignature()) {
                if (inventory) {
                    Thread.sleep(2000L);
                }

                if (updateState) {
                    // forceConfig false means needsConfig later depends only on whether the reader
                    // type has changed since this save.
                    PreferenceStore.saveStoredReader(resolveContext(), settingsClone.getPrimaryToken(), new PreferenceStore.StoredReader(readerType, false));
                }

                String config = result.getEmvConfig().getValue();
                // Message 16 reaches the listener's onDataReceived with the raw config text and
                // the parsed parameter table.
                Message msg = paymentHandler.obtainMessage(16);
                Bundle bundle = new Bundle();
                bundle.putString("readerConfig", config);

                try {
                    Hashtable params = new Hashtable();
                    // Only the ttk_terminal_limit element is read; comments and element whitespace
                    // are ignored and entity references are not expanded. Example: a document
                    // containing <ttk_terminal_limit>150000</ttk_terminal_limit> puts the Long
                    // 150000 under terminalLimit, while an empty element adds nothing.
                    DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
                    df.setIgnoringComments(true);
                    df.setIgnoringElementContentWhitespace(true);
                    df.setExpandEntityReferences(false);
                    NodeList nodes = df.newDocumentBuilder()
                            .parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)))
                            .getElementsByTagName("ttk_terminal_limit");
                    if (nodes != null && nodes.getLength() > 0 && nodes.item(0).getLastChild() != null) {
                        String nodeValue = nodes.item(0).getLastChild().getNodeValue();
                        if (StringUtils.isNotEmpty(nodeValue)) {
                            params.put("terminalLimit", Long.parseLong(nodeValue));
                        }
                    }
                    bundle.putSerializable("configParams", params);
                } catch (Exception cv) {
                    if (debug) {
                        cv.printStackTrace();
                    }
                }

                msg.setData(bundle);
                paymentHandler.sendMessage(msg);
                // Blocks until the reader reports through onConnectionChanged; readers other than
                // the P17 handler-based reader return the default (false, null) at once.
                final Pair updateResult = readerManager.awaitConfigResult(config);
                // Confirmation to the server runs on its own thread, so this method returns
                // without waiting for that retry loop.
                new Thread(() -> sendConfigUpdateResult(settingsClone, deviceType, serialnumber, updateResult), "EmvConfigUpdateResultSender").start();
                return true;
            } else {
                // Synchronous callers learn the outcome only from the false return; asynchronous
                // callers get it through onConnectionChanged. Example: a null response reports
                // (false, Connection lost), and a successful response without a valid signed
                // config reports (true, null).
                if (!updateState) {
                    String errorMessage = null;
                    if (result == null) {
                        errorMessage = "Connection lost";
                    } else if (!result.isSuccess()) {
                        errorMessage = result.getErrorMessage();
                    }

                    readerManager.onConnectionChanged(result != null && result.isSuccess(), errorMessage);
                }

                return false;
            }
        } catch (InterruptedException ex) {
            if (debug) {
                ex.printStackTrace();
            }

            // Catching InterruptedException clears the thread's interrupt status; setting it again
            // lets the calling worker still see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            if (debug) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Fixed at false; the linked-card branches in runOnlineFlow, runCardInput and processResult
     * depend on it.
     */
    private boolean isLinkedCardPayment() {
        return false;
    }

    private boolean isKioskMode() {
        return false;
    }

    private boolean isAlternativePayment() {
        return false;
    }

    /**
     * Serializes the value with Java serialization, XORs byte i with key byte i modulo the key
     * length so the key repeats over the whole payload, and returns the bytes as lowercase hex
     * with any spaces removed. Applying the same XOR to the decoded bytes restores the serialized
     * form, because XOR with the same key byte undoes itself.
     */
    private String encodeSerializable(Serializable data) {
        byte[] result = SerializationUtils.serialize(data);

        for (int i = 0; i < result.length; ++i) {
            byte[] keyCodes = encodingKey;
            result[i] = (byte) (result[i] ^ keyCodes[i % keyCodes.length]);
        }

        return Hex.encode(result).replaceAll(" ", "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * Builds the original item for a reversal when the factory supplies none: empty ID, the
     * state's amount, optional AuxData and a CanCancel or CanReturn flag matching the reverse
     * action. Returns null if building the JSON or the TransactionItem fails, so the worker looks
     * the item up on the server instead.
     */
    private final TransactionItem buildTransactionItem(PaymentState o) {
        try {
            JSONObject result = new JSONObject();
            result.put("ID", "");
            result.put("Amount", o.getAmountValue());
            if (o.getExtra() != null) {
                result.put("AuxData", o.getExtra());
            }

            if (o.getReverseAction() == ReverseAction.CANCEL) {
                result.put("CanCancel", true);
            } else if (o.getReverseAction() == ReverseAction.RETURN) {
                result.put("CanReturn", true);
            }

            if (session != null) {
                session.getCardEntity();
            }

            return new TransactionItem(result);
        } catch (Exception cv) {
            if (debug) {
                cv.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Reports the reader state to the listener
     */
    private void sendCardReaderState(boolean inserted) {
        // Message 11 reaches the listener's setProcessing with the flag, then the reader is
        // paused; onCardInserted calls this with false during key injection.
        Message doAction = this.paymentHandler.obtainMessage(11);
        doAction.obj = Boolean.valueOf(inserted);
        this.paymentHandler.sendMessage(doAction);
        this.readerManager.pauseReader();
    }

    private boolean isInAppPayment() {
        return this.currentTransaction instanceof RequestTransaction;
    }

    private boolean isCardPayment() {
        return this.currentTransaction instanceof PaymentRequest;
    }

    private boolean isManualPayment() {
        return this.currentTransaction instanceof ManualTransaction;
    }

    /**
     * Reports TTK_FAILED with the reader's message and code, or null and 0 when the reader
     * returned nothing; without a listener nothing is posted and false is returned.
     */
    private boolean notifyTtkFailed(CardReader.ReaderResult result) {
        if (this.paymentHandler.listener == null) {
            return false;
        } else {
            String extract = result == null ? null : result.getMessage();
            return this.sendErrorMessage(PaymentError.TTK_FAILED, extract, result == null ? 0 : result.getCode());
        }
    }

    /**
     * Calls the listener's shouldRetry directly on the calling worker thread, not through the
     * handler, because the caller needs the boolean answer to decide on a restart; false without a
     * listener.
     */
    private boolean notifyListenerError(PaymentError error, String errorText, int errorCode) {
        return this.paymentHandler.listener != null && this.paymentHandler.listener.shouldRetry(error, errorText, errorCode);
    }

    /**
     * Counterpart of notifyTtkFailed for the SOFTPOS service, reporting EXT_APP_FAILED with the
     * result's message and code, or null and 0.
     */
    private boolean reportExternalAppFailure(PaymentService2.PaymentResult msg) {
        return this.paymentHandler.listener == null ? false : this.sendErrorMessage(PaymentError.EXT_APP_FAILED, msg == null ? null : msg.getMessage(), msg == null ? 0 : msg.getCode());
    }

    /**
     * Marks the payment as in progress and posts message 4, which the listener receives in
     * showMessage; the worker passes the transaction id.
     */
    private void notifyReaderString(String readerConfig) {
        paymentInProgress = true;
        Handler target = paymentHandler;
        target.sendMessage(target.obtainMessage(4, readerConfig));
    }

    private void notifyReaderEvent(ReaderEvent event) {
        notifyReaderEvent(event, null);
    }

    /**
     * While a payment runs only CONNECTED and DISCONNECTED pass; other events are dropped. The
     * ordinal goes in arg1 and the optional info map in obj.
     */
    private void notifyReaderEvent(ReaderEvent event, Map data) {
        if (!isPaymentInProgress() || event == ReaderEvent.CONNECTED || event == ReaderEvent.DISCONNECTED) {
            Message msg = paymentHandler.obtainMessage(2, event.ordinal(), 0, data);
            paymentHandler.sendMessage(msg);
        }
    }

    /**
     * Ends a successful payment: clears the transaction and attempt counter, pauses the reader,
     * ejects the card and posts message 3 with the result. The eject happens before the message is
     * queued even though the message is built first. Returns whether the message was queued.
     */
    private boolean finishPayment(TransactionResult result) {
        resetSession();
        attemptCount = 0;
        this.readerManager.pauseReader();

        Message msg = paymentHandler.obtainMessage(3);
        Bundle b = new Bundle();
        b.putSerializable("paymentResult", result);
        msg.setData(b);
        // Only the handler-based reader has a card to eject here; TTK and SOFTPOS readers skip
        // this step.
        if (this.readerManager != null && this.readerManager.readerHandler != null) {
            this.readerManager.readerHandler.ejectCard();
        }

        return paymentHandler.sendMessage(msg);
    }

    /**
     * A null result means no response at all and becomes CONNECTION_ERROR; otherwise the server
     * message and each validation message are joined with semicolons and sent as SERVER_ERROR with
     * the server's code. Example: message Bad request with validations a and b gives Bad
     * request;a;b;. Returns the joined text, or null in the connection case.
     */
    private String reportServerResponse(ApiResult result) {
        if (result == null) {
            this.reportErrorSimple(PaymentError.CONNECTION_ERROR);
            return null;
        } else {
            StringBuilder errorMessageBuilder = new StringBuilder(result.getErrorMessage());
            if (result.getValidations() != null && result.getValidations().size() > 0) {
                errorMessageBuilder.append(";");
                for (Object validation : result.getValidations()) {
                    ApiResult.ValidationError error = (ApiResult.ValidationError) validation;
                    errorMessageBuilder.append(error.getMessage());
                    errorMessageBuilder.append(";");
                }
            }

            String errorMessage = errorMessageBuilder.toString();
            this.sendErrorMessage(PaymentError.SERVER_ERROR, errorMessage, result.getErrorCode());
            return errorMessage;
        }
    }

    private boolean reportErrorSimple(PaymentError error) {
        return this.sendErrorMessage(error, null, 0);
    }

    /**
     * Posts message 1 with the error's ordinal, text and code; PaymentHandler turns the ordinal
     * back into a PaymentError, so both sides rely on the same enum order. The handler-based
     * reader also ejects the card for every error sent this way.
     */
    private boolean sendErrorMessage(PaymentError error, String errorMessage, int errorCode) {
        Message msg = this.paymentHandler.obtainMessage(1);
        Bundle b = new Bundle();
        b.putInt("errorOrdinal", error.ordinal());
        b.putString("errorMessage", errorMessage);
        b.putInt("errorCode", errorCode);
        msg.setData(b);
        if (this.readerManager != null && this.readerManager.readerHandler != null) {
            this.readerManager.readerHandler.ejectCard();
        }

        return this.paymentHandler.sendMessage(msg);
    }

    /**
     * Delivers posted notifications to the listener on the looper it was created with. Codes: 1
     * error, 2 reader event with ordinal in arg1, 3 transaction result, 4 text, 5 ready, 6 hide
     * progress, 8 confirm with three autoconfig values, 9 amount change, 10 finished, 11
     * processing flag, 14 title, 15 enabled flag, 16 reader config, 60 card info.
     */
    private static class PaymentHandler extends Handler {
        private PaymentCallback listener;

        private PaymentHandler() {
        }

        public void setListener(PaymentCallback listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // With no listener the message is dropped, not kept for a later listener.
            if (this.listener != null) {
                Bundle b;
                switch (msg.what) {
                    case 1:
                        b = msg.getData();
                        PaymentError error = PaymentError.values()[b.getInt("errorOrdinal")];
                        String errorMessage = b.getString("errorMessage");
                        int errorCode = b.getInt("errorCode", 0);
                        this.listener.onFailure(error, errorMessage, errorCode);
                        break;
                    case 2:
                        // arg1 holds the ordinal set by the sender; obj is null except for events
                        // such as the init events that carry the device info map.
                        ReaderEvent readerEvent = ReaderEvent.values()[msg.arg1];
                        Map readerAccountInfo = (Map) msg.obj;
                        this.listener.onReaderEvent(readerEvent, readerAccountInfo);
                        break;
                    case 3:
                        b = msg.getData();
                        this.listener.onTransactionResult((TransactionResult) b.getSerializable("paymentResult"));
                        break;
                    case 4:
                        this.listener.showMessage((String) msg.obj);
                        break;
                    case 5:
                        this.listener.onReady();
                        break;
                    case 6:
                        this.listener.hideProgress();
                        break;
                    case 8:
                        b = msg.getData();
                        this.listener.onConfirm(b.getBoolean("autoconfigSuccess"), b.getString("autoconfigString"), b.getBoolean("autoconfigDefault"));
                        break;
                    case 9:
                        // obj must be a Double; onBatteryLevel, the shown sender, boxes the level
                        // as one.
                        this.listener.onAmountChanged((Double) msg.obj);
                        break;
                    case 10:
                        this.listener.onFinished();
                        break;
                    case 11:
                        this.listener.setProcessing((Boolean) msg.obj);
                        break;
                    case 14:
                        this.listener.showTitle((String) msg.obj);
                        break;
                    case 15:
                        this.listener.setEnabled((Boolean) msg.obj);
                        break;
                    case 16:
                        Bundle readerConfig = msg.getData();
                        this.listener.onDataReceived(readerConfig.getString("readerConfig"), (Hashtable) readerConfig.getSerializable("configParams"));
                        break;
                    // Card info: arg1 1 carries a pan hash in obj and the last four digits in the
                    // bundle, arg1 2 carries a pan in obj, and any other arg1 still fires
                    // CARD_INFO_RECEIVED but with a null map.
                    case 60:
                        HashMap parsedMessage = new HashMap();
                        switch (msg.arg1) {
                            case 1:
                                parsedMessage.put("panHash", (String) msg.obj);
                                b = msg.getData();
                                parsedMessage.put("last4digits", b.getString("last4digits"));
                                break;
                            case 2:
                                parsedMessage.put("pan", (String) msg.obj);
                                break;
                            default:
                                parsedMessage = null;
                                break;
                        }

                        this.listener.onReaderEvent(ReaderEvent.CARD_INFO_RECEIVED, parsedMessage);
                        break;
                    // Codes not listed here, such as 7, 12 and 13, are ignored silently.
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Holds the active reader: readerHandler for P17, usbReader for TTK and secondaryReader for
     * SOFTPOS, with at most one set after connectToReader. It is also the listener those readers
     * call, translating their callbacks into posted messages or into wake-ups of the worker
     * through the worker's lock and this object's lock.
     */
    private class ReaderManager implements ReaderListener {
        /**
         * Set when restartReader or resetReader starts a reader; cleared by connectToReader,
         * stopReaders and stopPayment. Card sales require it to be true.
         */
        private boolean started;
        private IReaderHandler readerHandler;
        private CardReader usbReader;
        private PaymentService2 secondaryReader;
        private ReaderType readerType;
        /**
         * Online response text passed from the worker to a reader thread blocked in requestInput;
         * written and read under lock.
         */
        private String pendingInput;
        /**
         * Device info from the last onCardRead outside a payment; supplies the serial number for
         * config updates and is passed to setReader along with card data.
         */
        private ReaderInfo readerInfo;
        /**
         * Present only while awaitConfigResult waits; onConnectionChanged counts it down.
         */
        private CountDownLatch configLatch;
        /**
         * Gate for the chip and NFC start callbacks; cleared while the worker restarts a chip
         * transaction and when the card is reported absent, set again before each card wait and
         * after each card-input pass.
         */
        private boolean cardInputAllowed = true;
        /**
         * Monitor on which requestInput waits for pendingInput; runCardInput and cancelPayment
         * notify it.
         */
        private final Object lock = new Object();
        /**
         * Outcome pair (success flag, message) of the last config send; reset to (false, null)
         * before each send so readers that never answer yield that default.
         */
        private final AtomicReference configResult = new AtomicReference();

        public ReaderManager() {
        }

        /**
         * Replaces the active reader. If the type and address are unchanged nothing happens;
         * otherwise the old reader is detached and stopped, all reader fields are cleared and a
         * reader of the new type is created. The work runs on the main thread: directly when
         * already there, otherwise posted and awaited. The method is synchronized so two switches
         * cannot interleave.
         */
        private synchronized void connectToReader(final Context ctx, final ReaderType type, final String address) {
            final Object monitor = new Object();
            final Runnable run = new Runnable() {
                @Override
                public void run() {
                    if (readerType == type) {
                        // A null address never matches, so connecting with a null address always
                        // rebuilds the reader even when nothing changed.
                        if (address != null && address.equals(readerAddress)) {
                            if (readerType.isTTK()) {
                                readerAddress = address;
                            }
                            return;
                        }
                    }

                    started = false;
                    if (readerHandler != null) {
                        readerHandler.setListener(null);
                        readerHandler.stop();
                    }

                    if (usbReader != null) {
                        usbReader.setListener(null);
                        usbReader.stop();
                    }

                    if (secondaryReader != null) {
                        secondaryReader.setListener(null);
                        secondaryReader.stop();
                    }

                    readerType = type;
                    readerHandler = null;
                    usbReader = null;
                    secondaryReader = null;
                    readerInfo = null;
                    readerAddress = address;
                    // An address of usb_mode in any case is cleared for types without USB support,
                    // which are TTK and SOFTPOS; for P17 it is kept and makes the QposReader start
                    // in USB mode.
                    if (type != null && !type.isUsbSupported() && readerAddress != null && readerAddress.equalsIgnoreCase("usb_mode")) {
                        readerAddress = "";
                    }

                    if (type != null) {
                        switch (type) {
                            case P17:
                                readerHandler = new QposReader(ctx, readerAddress, ReaderManager.this, readerAddress != null && readerAddress.equalsIgnoreCase("usb_mode"));
                                break;
                            case TTK:
                                usbReader = TtkClient.getInstance(ctx, ReaderManager.this);

                                try {
                                    // An address that parseAddress rejects is ignored here and the
                                    // client gets no updated host and port; matchesTtkConfig later
                                    // parses the same address again and turns that
                                    // IllegalArgumentException into an SdkException.
                                    Pair parsedAddress = TtkClient.parseAddress(address);
                                    if (parsedAddress != null) {
                                        ((TtkClient) usbReader).updateAddress((String) parsedAddress.first, (Integer) parsedAddress.second);
                                    }
                                } catch (Exception ignored) {
                                }
                                break;
                            case SOFTPOS:
                                secondaryReader = PaymentServiceImpl.getInstance(ctx);
                                break;
                            default:
                                break;
                        }
                    } else {
                        readerHandler = null;
                    }
                }
            };
            // Reader objects are created and stopped only on the main thread; a caller already on
            // it runs the switch inline, since posting and waiting there would never return.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                run.run();
            } else {
                // The caller holds monitor while posting and gives it up only inside wait, and the
                // posted task must take the same monitor before running, so its notifyAll cannot
                // fire before this thread is waiting and be lost.
                synchronized (monitor) {
                    try {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (monitor) {
                                    try {
                                        run.run();
                                    } catch (Exception ex) {
                                        if (debug) {
                                            ex.printStackTrace();
                                        }
                                    } finally {
                                        // Notifying in finally wakes the waiting caller even when
                                        // stopping the old reader or creating the new one throws.
                                        monitor.notifyAll();
                                    }

                                }
                            }
                        });
                        monitor.wait();
                    } catch (Exception ex) {
                        if (debug) {
                            ex.printStackTrace();
                        }
                    }

                }
            }
        }

        /**
         * Binds the session credentials to the SOFTPOS service before each request; the login is
         * the primary token, or the primary token and the expiry joined by a colon when an expiry
         * exists (token m1 with expiry X gives m1:X). Any other reader type returns false, which
         * makes the SOFTPOS request methods return null.
         */
        public boolean checkSoftPosAccount() {
            if (readerType == ReaderType.SOFTPOS) {
                String login = session == null ? "" : (session.getExpiry() == null ? session.getPrimaryToken() : session.getPrimaryToken() + ":" + session.getExpiry());
                String password = session == null ? null : session.getSecondaryToken();
                Credentials2 credentials = new Credentials2().setLogin(login).setSecret(password);
                return this.secondaryReader.bindCredentials(credentials);
            }
            return false;
        }

        /**
         * Checks that the TTK client uses the current credentials and the given address, without
         * forcing a rebind.
         */
        public boolean isTtkReady(String config) throws SdkException {
            return this.matchesTtkConfig(config, false);
        }

        /**
         * Builds the wanted TTK settings: login as in checkSoftPosAccount, password from the
         * secondary token, the stored POS id, and host and port parsed from the address. A null
         * parse result leaves host and port unset.
         */
        public boolean matchesTtkConfig(String config, boolean forceRebind) throws SdkException {
            String adminToken = session == null ? "" : (session.getExpiry() == null ? session.getPrimaryToken() : session.getPrimaryToken() + ":" + session.getExpiry());
            String secondaryToken = session != null ? session.getSecondaryToken() : "";
            int posId = readPosId(resolveContext());
            TtkConnectionSettings settings = new TtkConnectionSettings().setLogin(adminToken).setPassword(secondaryToken).setPosId(String.valueOf(posId));

            try {
                Pair address = TtkClient.parseAddress(config);
                if (address != null) {
                    settings.setHost((String) address.first);
                    settings.setPort((Integer) address.second);
                }
            } catch (IllegalArgumentException ex) {
                throw new SdkException(ex.getMessage());
            }

            // Returns true without touching the client when the settings already match and no
            // rebind is forced; otherwise the result of applySettings decides.
            return settings.equals(this.usbReader.getSettings()) && !forceRebind || this.usbReader.applySettings(settings);
        }

        /**
         * Asks the TTK reader for account data up to three times, pausing three seconds after each
         * empty answer, and stops early when the reader is gone or cannot be configured. Example:
         * answers null, null, value return the value after about six seconds of pauses. An
         * interrupt during a pause returns null at once.
         */
        public CardReader.ReaderAccountInfo lookupReaderValue(String posId) throws SdkException {
            int attempt = 0;
            CardReader.ReaderAccountInfo result = null;

            while (result == null && attempt++ < 3 && hasCardReader() && this.isTtkReady(readerAddress)) {
                result = this.usbReader.settlement(posId);
                if (result == null) {
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException ex) {
                        if (debug) {
                            ex.printStackTrace();
                        }
                        return result;
                    }
                }
            }

            return result;
        }

        /**
         * Each TTK request first checks that the reader exists and its settings apply, and returns
         * null when either fails; runRefundFlow treats null as a failed reader operation and
         * reports TTK_FAILED.
         */
        public CardReader.ReaderResult requestReturnOnReader() throws SdkException {
            return this.hasCardReader() && this.isTtkReady(readerAddress) ? this.usbReader.refund() : null;
        }

        public CardReader.ReaderResult requestPaymentOnReader() throws SdkException {
            return this.hasCardReader() && this.isTtkReady(readerAddress) ? this.usbReader.sale() : null;
        }

        public CardReader.ReaderResult requestCancelOnReader() throws SdkException {
            return this.hasCardReader() && this.isTtkReady(readerAddress) ? this.usbReader.voidTransaction() : null;
        }

        /**
         * Each SOFTPOS request first binds credentials, returning null when there is no service or
         * binding fails; runOnlineFlow reports null as EXT_APP_FAILED.
         */
        public PaymentService2.PaymentResult requestCardData(SerializableBase o) {
            return this.hasPaymentService() && this.checkSoftPosAccount() ? this.secondaryReader.attachNew(o) : null;
        }

        public PaymentService2.PaymentResult requestReverse(PaymentState o) {
            return this.hasPaymentService() && this.checkSoftPosAccount() ? this.secondaryReader.reverseReturn(o) : null;
        }

        public PaymentService2.PaymentResult acceptPayment(TransactionRequest2 request) {
            return this.hasPaymentService() && this.checkSoftPosAccount() ? this.secondaryReader.acceptPayment(request) : null;
        }

        public PaymentService2.PaymentResult requestCancel(PaymentState o) {
            return this.hasPaymentService() && this.checkSoftPosAccount() ? this.secondaryReader.reverseCancel(o) : null;
        }

        /**
         * Priority order is SOFTPOS service, then TTK reader, then the handler-based reader; false
         * when none exists.
         */
        public boolean isConnected() {
            return this.hasPaymentService() ? this.secondaryReader.isConnected() : (this.hasCardReader() ? this.usbReader.isConnected() : this.readerHandler != null && this.readerHandler.isConnected());
        }

        public boolean hasPaymentService() {
            return this.secondaryReader != null;
        }

        public boolean hasCardReader() {
            return this.usbReader != null;
        }

        /**
         * Pauses the active reader. TTK and SOFTPOS readers also lose their listener, so their
         * callbacks stop until restartReader or resetReader sets it again; the handler-based
         * reader keeps its listener.
         */
        public void pauseReader() {
            if (this.readerHandler != null) {
                this.readerHandler.pause();
            } else if (this.hasCardReader()) {
                this.usbReader.setListener(null);
                this.usbReader.pause();
            } else if (this.hasPaymentService()) {
                this.secondaryReader.setListener(null);
                this.secondaryReader.pause();
            }

        }

        /**
         * Affects only the handler-based reader, calling its cancel; the worker invokes this right
         * after sending the transaction and before waiting for a card.
         */
        public void startCardWaiting() {
            if (this.readerHandler != null) {
                this.readerHandler.cancel();
            }
        }

        public void clearPendingInput() {
            this.pendingInput = null;
        }

        /**
         * Same as resetReader except that the handler-based reader gets reset instead of start;
         * resumeReader chooses this one while the reader is still connected.
         */
        public void restartReader() {
            if (this.readerHandler != null) {
                this.readerHandler.setListener(this);
                this.readerHandler.reset();
                this.started = true;
            } else if (this.hasCardReader()) {
                this.usbReader.setListener(this);
                this.usbReader.start();
                this.started = true;
            } else if (this.hasPaymentService()) {
                this.secondaryReader.setListener(this);
                this.secondaryReader.start();
                this.started = true;
            }

        }

        /**
         * Called by the reader when a card offers several applications. The choice runs on a
         * helper thread that may ask the listener, and the reader thread waits at most 30 seconds;
         * without an answer in time it returns -1. One application, or an empty list, gives 0
         * without asking.
         */
        @Override
        public int selectApplication(final List list) {
            if (list.size() > 1) {
                // The local holder lets the helper thread store its answer where the waiting
                // thread reads it after the latch.
                class Value {
                    Integer index = -1;
                }

                final Value value = new Value();
                final CountDownLatch latch = new CountDownLatch(1);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        value.index = selectAppIndex(list);
                        latch.countDown();
                    }
                }, "SelectAppThread").start();

                try {
                    latch.await(30000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    if (debug) {
                        ex.printStackTrace();
                    }
                }

                return value.index;
            } else {
                return 0;
            }
        }

        /**
         * Sends the config to the reader through showMessage and blocks until onConnectionChanged
         * supplies the outcome. Only a P17 with a handler-based reader waits; others get (false,
         * null) at once. There is no timeout, so the wait ends only when the reader reports or the
         * thread is interrupted; clearing the latch in finally keeps later connection changes from
         * counting down a stale latch.
         */
        public Pair awaitConfigResult(String config) throws InterruptedException {
            try {
                this.configResult.set(new Pair<>(Boolean.FALSE, null));
                if (this.readerHandler != null && this.readerType.isConfigSupported()) {
                    this.configLatch = new CountDownLatch(1);
                    this.readerHandler.showMessage(config);
                    this.configLatch.await();
                }
            } finally {
                this.configLatch = null;
            }

            return (Pair) this.configResult.get();
        }

        /**
         * Posts message 5, which reaches the listener's onReady.
         */
        @Override
        public void onReady() {
            if (paymentHandler != null) {
                paymentHandler.sendMessage(paymentHandler.obtainMessage(5));
            }

        }

        /**
         * Non-handler readers other than the SOFTPOS implementation, such as the TTK client,
         * receive nothing from this call.
         */
        public void applyConfig(Hashtable config) {
            if (this.readerHandler != null) {
                this.readerHandler.setConfig(config);
            }

            if (this.secondaryReader != null && this.secondaryReader instanceof PaymentServiceImpl) {
                ((PaymentServiceImpl) this.secondaryReader).setOptions(config);
            }

        }

        /**
         * While awaitConfigResult waits, the reported pair becomes its result and the waiting
         * thread is released. While a non-payment operation is marked, the listener also gets
         * message 15 with the success flag.
         */
        @Override
        public void onConnectionChanged(boolean isEmvConfigAutoUpdate, String updateResult) {
            if (this.configLatch != null) {
                this.configResult.set(new Pair<>(isEmvConfigAutoUpdate, updateResult));
                this.configLatch.countDown();
            }

            if (hasCurrentOperation()) {
                Message event = paymentHandler.obtainMessage(15);
                event.obj = isEmvConfigAutoUpdate;
                paymentHandler.sendMessage(event);
            }

        }

        /**
         * Prepares the active reader for the transaction; the SOFTPOS service gets nothing here.
         * The TTK reader gets POS id, input mask, reference data and the amount truncated toward
         * zero to the currency's decimals (10.129 with two decimals becomes 10.12). The
         * handler-based reader gets the allowed input kinds and a start command, and
         * INVALID_INPUT_TYPE is thrown when no kind remains allowed. Decimals default to 2 without
         * a currency.
         */
        public void sendTransactionToReader(BaseTransaction transaction) throws PaymentException {
            if (transaction != null) {
                double amount = transaction.getAmount();
                int decimals = transaction.getCurrency() == null ? 2 : transaction.getCurrency().getE();
                Currency currency = transaction.getCurrency();
                String currencyCode = currency == null ? null : String.valueOf(transaction.getCurrency().getCode());
                String currencyStringCode = transaction.getCurrency() == null ? null : transaction.getCurrency().name();
                int inputMask = transaction.getErnCode();
                String issuerId = transaction.getAcquirerCode();
                // The RRN is read only when the controller's current transaction is a
                // PaymentRequest, that is a reversal; other transactions send no reference data.
                String extRefData = isCardPayment() ? ((PaymentRequest) transaction).getTransactionItem().getRrn() : null;
                String extId = transaction.getExtId();
                String extTranData = transaction.getExtTranData();
                if (!this.hasPaymentService()) {
                    if (this.hasCardReader()) {
                        String posId = String.valueOf(readPosId(resolveContext()));
                        this.usbReader.setTransactionData(posId, inputMask, extRefData, extId, extTranData, BigDecimal.valueOf(amount).setScale(decimals, RoundingMode.DOWN), currencyCode, issuerId);
                    } else if (this.readerHandler != null) {
                        boolean chipAllowed = transaction.supportsChip();
                        boolean nfcAllowed = transaction.supportsNfc();
                        boolean swipeAllowed = transaction.supportsSwipe();
                        if (StringUtils.isNotEmpty(transaction.getReaderData()) && !isKioskMode() && !isAlternativePayment() && session != null) {
                            session.getCardEntity();
                        }

                        // The limit is compared in minor units: it is shifted down by the
                        // currency's decimals first. Example with two decimals: a limit of 100000
                        // becomes 1000.0000, so an amount of 1500.00 disables NFC while 1000.00
                        // keeps it enabled.
                        if (amountLimit != null && amountLimit.setScale(decimals, RoundingMode.HALF_UP).scaleByPowerOfTen(decimals * -1).compareTo(BigDecimal.valueOf(amount).setScale(decimals, RoundingMode.HALF_UP)) < 0) {
                            nfcAllowed = false;
                        }

                        if (!swipeAllowed && !chipAllowed && !nfcAllowed) {
                            throw new PaymentException(PaymentError.INVALID_INPUT_TYPE);
                        } else {
                            // The chip, NFC and swipe allow flags go to setPollingEnabled,
                            // setBeepEnabled and setLedEnabled in that order, and the currency
                            // name is passed through showError after the transaction starts.
                            this.readerHandler.setPollingEnabled(chipAllowed);
                            this.readerHandler.setBeepEnabled(nfcAllowed);
                            this.readerHandler.setLedEnabled(swipeAllowed);
                            this.readerHandler.startTransaction(transaction.getTransactionType(), amount, currencyCode, decimals);
                            this.readerHandler.showError(currencyStringCode);
                        }
                    }
                }
            }
        }

        /**
         * Maps six reader events onto the controller events of the same name and posts them as
         * message 2; any other event is dropped. Unlike notifyReaderEvent, these are posted even
         * during a payment.
         */
        @Override
        public void onReaderEvent(ReaderListener.ReaderEvent event) {
            if (paymentHandler != null) {
                if (event == ReaderListener.ReaderEvent.BAD_SWIPE) {
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(2, PaymentController.ReaderEvent.BAD_SWIPE.ordinal(), 0));
                } else if (event == ReaderListener.ReaderEvent.LOW_BATTERY) {
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(2, PaymentController.ReaderEvent.LOW_BATTERY.ordinal(), 0));
                } else if (event == ReaderListener.ReaderEvent.CARD_TIMEOUT) {
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(2, PaymentController.ReaderEvent.CARD_TIMEOUT.ordinal(), 0));
                } else if (event == ReaderListener.ReaderEvent.TAP_AGAIN) {
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(2, PaymentController.ReaderEvent.TAP_AGAIN.ordinal(), 0));
                } else if (event == ReaderListener.ReaderEvent.TRY_ANOTHER_INTERFACE) {
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(2, PaymentController.ReaderEvent.TRY_ANOTHER_INTERFACE.ordinal(), 0));
                } else if (event == ReaderListener.ReaderEvent.SEE_PHONE) {
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(2, PaymentController.ReaderEvent.SEE_PHONE.ordinal(), 0));
                }
            }

        }

        /**
         * The response depends on the marked operation: key injection reports processing false, a
         * config update is treated as a failed connection change, and a card number read reports
         * EMV_ERROR; with no operation nothing happens.
         */
        @Override
        public void onCardInserted() {
            if (hasCurrentOperation()) {
                switch (currentOperation) {
                    case INJECT_KEYS:
                        sendCardReaderState(false);
                        break;
                    case CONFIG:
                        this.onConnectionChanged(false, null);
                        break;
                    case READ_CARD_PAN:
                    case READ_CARD_PAN_HASH:
                        reportErrorSimple(PaymentError.EMV_ERROR);
                        break;
                    default:
                        break;
                }
            }

        }

        /**
         * Starts the first present reader, in the order handler, TTK, SOFTPOS, with this manager
         * as listener and marks it started; without any reader started stays unchanged.
         */
        public void resetReader() {
            if (this.readerHandler != null) {
                this.readerHandler.setListener(this);
                this.readerHandler.start();
                this.started = true;
            } else if (this.usbReader != null) {
                this.usbReader.setListener(this);
                this.usbReader.start();
                this.started = true;
            } else if (this.secondaryReader != null) {
                this.secondaryReader.setListener(this);
                this.secondaryReader.start();
                this.started = true;
            }

        }

        /**
         * Outside a payment, reports reader initialisation as INIT_SUCCESSFULLY or INIT_FAILED
         * with the device info map and keeps the device info; during a payment the call is
         * ignored, including the new device info.
         */
        @Override
        public void onCardRead(boolean isEmvConfigAutoUpdate, ReaderInfo deviceInfo) {
            if (!isPaymentInProgress()) {
                notifyReaderEvent(isEmvConfigAutoUpdate ? PaymentController.ReaderEvent.INIT_SUCCESSFULLY : PaymentController.ReaderEvent.INIT_FAILED, deviceInfo == null ? null : deviceInfo.getInfo());
                this.readerInfo = deviceInfo;
            }
        }

        /**
         * Clearing cardInputAllowed first makes onTimeout and onPinRequested stop forwarding to
         * the worker until runCardInput's finally block sets it again.
         */
        public void startTransactionOnReader(IReaderHandler.TransactionType transactionType, double amount, String currencyCode, int decimals) {
            this.cardInputAllowed = false;
            if (this.readerHandler != null) {
                this.readerHandler.restartTransaction(transactionType, amount, currencyCode, decimals);
            }

        }

        /**
         * Posts WAITING_FOR_CARD, but only when no payment is in progress.
         */
        @Override
        public void onStarted() {
            if (!isPaymentInProgress()) {
                paymentHandler.sendMessage(paymentHandler.obtainMessage(2, PaymentController.ReaderEvent.WAITING_FOR_CARD.ordinal(), 0));
            }
        }

        /**
         * Stops every present reader without detaching listeners and marks the manager stopped;
         * release calls it.
         */
        public void stopReaders() {
            if (this.readerHandler != null) {
                this.readerHandler.stop();
            }

            if (this.hasCardReader()) {
                this.usbReader.stop();
            }

            if (this.hasPaymentService()) {
                this.secondaryReader.stop();
            }

            this.started = false;
        }

        /**
         * Posts message 60 with arg1 2, which the handler reports as CARD_INFO_RECEIVED with the
         * text under pan.
         */
        @Override
        public void onDisplayMessage(String displayMessages) {
            Message msg = paymentHandler.obtainMessage(60);
            msg.arg1 = 2;
            msg.obj = displayMessages;
            paymentHandler.sendMessage(msg);
        }

        /**
         * Swipe entry point, acting only while a transaction is prepared and no payment is marked
         * in progress; the worker sets that flag after its card wait, so this covers the waiting
         * phase. A forbidden swipe reports SWIPE_NOT_ALLOWED; otherwise SWIPE_CARD is reported and
         * the data goes to the worker as track data, waking it.
         */
        @Override
        public void onError(String data) {
            if (!isPaymentInProgress() && currentTransaction != null) {
                if (!currentTransaction.supportsSwipe()) {
                    reportErrorSimple(PaymentError.SWIPE_NOT_ALLOWED);
                } else {
                    notifyReaderEvent(PaymentController.ReaderEvent.SWIPE_CARD);
                    if (worker != null) {
                        worker.onSwipe(data);
                    }
                }
            }

        }

        /**
         * Posts message 8 with success false and no text; the listener's onConfirm receives
         * (false, null, false).
         */
        @Override
        public void onCardRemoved() {
            Bundle b = new Bundle();
            b.putBoolean("autoconfigSuccess", false);
            b.putString("autoconfigString", null);
            b.putBoolean("autoconfigDefault", false);
            Message msg = paymentHandler.obtainMessage(8);
            msg.setData(b);
            paymentHandler.sendMessage(msg);
        }

        /**
         * NFC entry point with the same gating as onError: a forbidden NFC reports
         * NFC_NOT_ALLOWED; otherwise, while card input is allowed, NFC_TRANSACTION_STARTED is
         * reported and the worker wakes with NFC as input type.
         */
        @Override
        public void onTimeout() {
            if (!isPaymentInProgress() && currentTransaction != null) {
                if (!currentTransaction.supportsNfc()) {
                    reportErrorSimple(PaymentError.NFC_NOT_ALLOWED);
                } else if (this.cardInputAllowed && worker != null) {
                    notifyReaderEvent(PaymentController.ReaderEvent.NFC_TRANSACTION_STARTED);
                    worker.onNfc();
                }
            }
        }

        /**
         * Chip entry point: a forbidden chip reports EMV_NOT_ALLOWED; otherwise, while card input
         * is allowed, EMV_TRANSACTION_STARTED is reported and the worker wakes with CHIP as input
         * type.
         */
        @Override
        public void onPinRequested() {
            if (!isPaymentInProgress() && currentTransaction != null) {
                if (!currentTransaction.supportsChip()) {
                    reportErrorSimple(PaymentError.EMV_NOT_ALLOWED);
                } else if (this.cardInputAllowed && worker != null) {
                    notifyReaderEvent(PaymentController.ReaderEvent.EMV_TRANSACTION_STARTED);
                    worker.onChipInserted();
                }
            }
        }

        /**
         * Passes the reader's final result to the worker, whose waits in run and runCardInput end
         * on it.
         */
        @Override
        public void onTransactionResult(ReaderListener.TransactionResult result, String message) {
            if (worker != null) {
                worker.onTransactionResult(result, message);
            }

        }

        /**
         * Outside a payment a cancel from the reader is reported as START_INIT.
         */
        @Override
        public void onCancelled() {
            if (!isPaymentInProgress()) {
                notifyReaderEvent(PaymentController.ReaderEvent.START_INIT);
            }

        }

        /**
         * Ejects the card on the handler-based reader and reports PAYMENT_CANCELED, even during a
         * payment.
         */
        @Override
        public void onStopped() {
            readerManager.readerHandler.ejectCard();
            paymentHandler.sendMessage(paymentHandler.obtainMessage(2, PaymentController.ReaderEvent.PAYMENT_CANCELED.ordinal(), 0));
        }

        /**
         * Called on the reader's thread once card data is read. It hands the data to the worker
         * and wakes it, then waits on this manager's lock until runCardInput stores the online
         * response in pendingInput and notifies, or cancelPayment notifies. Taking this lock
         * before waking the worker means the worker, which needs the same lock to answer, cannot
         * notify before this thread waits. Returns pendingInput, possibly null; an interrupt
         * returns null.
         */
        @Override
        public String requestInput(String issuerId) {
            synchronized (this.lock) {
                synchronized (worker.lock) {
                    worker.setCardData(issuerId);
                    worker.lock.notifyAll();
                    if (worker.transaction.getInputType() == PaymentInputType.NFC) {
                        worker.lock.notifyAll();
                    }
                }

                try {
                    this.lock.wait();
                } catch (InterruptedException ex) {
                    if (debug) {
                        ex.printStackTrace();
                    }

                    return null;
                }
            }

            return this.pendingInput;
        }

        /**
         * Stores pan hash and last four digits on the transaction only on the deferred path, and
         * always posts them to the listener as message 60 with arg1 1.
         */
        @Override
        public void onMessageUpdate(String panHash, String last4Digits) {
            if (hasActiveTransaction()) {
                currentTransaction.setPanHash(panHash);
                currentTransaction.setLast4Digits(last4Digits);
            }

            Message msg = paymentHandler.obtainMessage(60);
            msg.arg1 = 1;
            msg.obj = panHash;
            msg.getData().putString("last4digits", last4Digits);
            paymentHandler.sendMessage(msg);
        }

        /**
         * Posts message 8, delivered through onConfirm as (true, info, isReaderBusy).
         */
        @Override
        public void onStatusChanged(String info, boolean isReaderBusy) {
            Bundle b = new Bundle();
            b.putBoolean("autoconfigSuccess", true);
            b.putString("autoconfigString", info);
            b.putBoolean("autoconfigDefault", isReaderBusy);
            Message msg = paymentHandler.obtainMessage(8);
            msg.setData(b);
            paymentHandler.sendMessage(msg);
        }

        /**
         * The level travels as a Double in message 9 and reaches the listener's onAmountChanged.
         */
        @Override
        public void onBatteryLevel(int level) {
            paymentHandler.sendMessage(paymentHandler.obtainMessage(9, new Double(level)));
        }

        /**
         * Card absence cancels the payment and blocks further card input, presence allows it
         * again; both events are posted even during a payment because notifyReaderEvent lets
         * CONNECTED and DISCONNECTED through.
         */
        @Override
        public void onCardPresence(boolean isPresent) {
            if (!isPresent) {
                cancelPayment();
            }

            notifyReaderEvent(isPresent ? PaymentController.ReaderEvent.CONNECTED : PaymentController.ReaderEvent.DISCONNECTED);
            this.cardInputAllowed = isPresent;
        }

        /**
         * Posts message 6, delivered as the listener's hideProgress.
         */
        @Override
        public void onWarning(String warning) {
            if (paymentHandler != null) {
                paymentHandler.sendMessage(paymentHandler.obtainMessage(6));
            }

        }
    }

    /**
     * Kind of non-payment reader operation stored in currentOperation; onCardInserted chooses its
     * response from it.
     */
    private enum ReaderServiceOperation {
        AUTOCONFIG,
        INJECT_KEYS,
        @Deprecated
        CONFIG_EMV,
        @Deprecated
        CONFIG_CAPK,
        CONFIG,
        SOFTPOS_REGISTRATION,
        SOFTPOS_REMOVE_ACCOUNT,
        SOFTPOS_CHECK_ACCOUNT,
        READ_CARD_PAN,
        READ_CARD_PAN_HASH
    }

    /**
     * Each currency has a numeric code, sent to readers as the currency code, and a count used as
     * decimals: the BigDecimal scale for rounding amounts and the decimals argument passed to the
     * reader.
     */
    public enum Currency {
        AED(784, 2),
        AFN(971, 2),
        ALL(8, 2),
        AMD(51, 2),
        ANG(532, 2),
        AOA(973, 2),
        ARS(32, 2),
        AUD(36, 2),
        AWG(533, 2),
        AZN(944, 2),
        BAM(977, 2),
        BBD(52, 2),
        BDT(50, 2),
        BGN(975, 2),
        BHD(48, 3),
        BIF(108, 0),
        BMD(60, 2),
        BND(96, 2),
        BOB(68, 2),
        BRL(986, 2),
        BSD(44, 2),
        BTN(64, 2),
        BWP(72, 2),
        BYR(974, 0),
        BZD(84, 2),
        CAD(124, 2),
        CDF(976, 2),
        CHF(756, 2),
        CLP(152, 0),
        CNY(156, 2),
        COP(170, 2),
        CRC(188, 2),
        CUP(192, 2),
        CVE(132, 2),
        CZK(203, 2),
        DJF(262, 0),
        DKK(208, 2),
        DOP(214, 2),
        DZD(12, 2),
        EGP(818, 2),
        ERN(232, 2),
        ETB(230, 2),
        EUR(978, 2),
        FJD(242, 2),
        FKP(238, 2),
        GBP(826, 2),
        GEL(981, 2),
        GHC(936, 2),
        GIP(292, 2),
        GMD(270, 2),
        GNF(324, 2),
        GTQ(320, 2),
        GYD(328, 2),
        HKD(344, 0),
        HNL(340, 2),
        HRK(191, 2),
        HTG(332, 2),
        HUF(348, 2),
        IDH(360, 2),
        IDR(360, 2),
        ILS(376, 2),
        INR(356, 2),
        IQD(368, 2),
        IRR(364, 2),
        ISK(352, 2),
        JMD(388, 3),
        JOD(400, 2),
        JPY(392, 0),
        KES(404, 2),
        KGS(417, 3),
        KHR(116, 0),
        KMF(174, 2),
        KPW(408, 2),
        KRW(410, 2),
        KWD(414, 3),
        KYD(136, 2),
        KZT(398, 2),
        LAK(418, 3),
        LBP(422, 2),
        LKR(144, 2),
        LRD(430, 2),
        LSL(426, 2),
        LTL(440, 2),
        LVL(428, 2),
        LYD(434, 2),
        MAD(504, 2),
        MDL(498, 3),
        MGA(969, 2),
        MKD(807, 2),
        MMK(104, 2),
        MNT(496, 2),
        MOP(446, 2),
        MRO(478, 2),
        MUR(480, 2),
        MVR(462, 2),
        MWK(454, 2),
        MXN(484, 2),
        MXV(979, 2),
        MYR(458, 2),
        MZN(943, 2),
        NAD(516, 2),
        NGN(566, 2),
        NIO(558, 2),
        NOK(578, 2),
        NPR(524, 2),
        NZD(554, 2),
        OMR(512, 2),
        PAB(590, 2),
        PEN(604, 2),
        PGK(598, 3),
        PHP(608, 2),
        PKR(586, 2),
        PLN(985, 2),
        PYG(600, 2),
        QAR(634, 2),
        RON(946, 2),
        RUB(643, 2),
        RWF(646, 2),
        SAR(682, 2),
        SBD(90, 2),
        SCR(690, 0),
        SEK(752, 2),
        SGD(702, 2),
        SHP(654, 2),
        SLL(694, 2),
        SOS(706, 2),
        SRD(968, 2),
        STD(678, 2),
        SVC(222, 2),
        SYP(760, 2),
        THB(764, 2),
        TJS(972, 2),
        TMT(934, 2),
        TND(788, 2),
        TOP(776, 2),
        TRY(949, 2),
        TTD(780, 3),
        TWD(901, 2),
        TZS(834, 2),
        UAH(980, 2),
        UGX(800, 2),
        USD(840, 2),
        UYU(858, 2),
        UZS(860, 2),
        VND(704, 0),
        VUV(548, 2),
        WST(882, 2),
        XAF(950, 0),
        XCD(951, 0),
        XOF(952, 0),
        XPF(953, 0),
        YER(886, 0),
        ZMK(894, 2),
        ZWD(932, 2),
        ZAR(710, 2);

        private int code;
        private int e;

        private Currency(int code, int e) {
            this.code = code;
            this.e = e;
        }

        /**
         * Linear search that keeps the last match, so a code listed twice resolves to the later
         * constant: 360 appears for IDH and then IDR and returns IDR. An unknown code returns RUB
         * rather than null.
         */
        public static Currency getCurrencyByCode(int code) {
            Currency result = RUB;
            for (Currency c : values()) {
                if (c.getCode() == code) {
                    result = c;
                }
            }

            return result;
        }

        public int getCode() {
            return this.code;
        }

        public int getE() {
            return this.e;
        }
    }

    /**
     * The worker picks void or cancel for CANCEL and refund or reverse-return for every other
     * reverse action.
     */
    public enum ReverseAction {
        CANCEL("Cancel"),
        RETURN("Return");

        private String value;

        private ReverseAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public enum RegularEndType {
        BY_QUANTITY,
        AT_DAY
    }

    /**
     * Each repeat type maps to a string through getValue; Never maps to delayedOnce.
     */
    public enum RegularRepeatType {
        Never("delayedOnce"),
        Weekly("weekly"),
        Monthly("monthly"),
        Quarterly("quarterly"),
        Annual("annual"),
        ArbitraryDates("arbitraryDates");

        private String value;

        private RegularRepeatType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Constructor arguments are display name, type string, wireless flag, NFC flag and USB flag.
     * Only P17 supports config, offline work and USB mode, so deferred sales, config updates and
     * usb_mode addresses are limited to it.
     */
    public enum ReaderType {
        P17("CHIP&PIN NFC (P17)", "GARDAZO_QPOSMINI", true, true, true),
        TTK("TTK", "AZUR_KS8223", false, true, false),
        SOFTPOS("SOFTPOS", "com.tap2go.softpos", false, true, false);

        private final String name;
        private final String type;
        private final boolean isWireless;
        private final boolean nfcSupported;
        private final boolean usbSupported;

        private ReaderType(String name, String type, boolean isWireless, boolean nfcSupported, boolean usbSupported) {
            this.name = name;
            this.type = type;
            this.isWireless = isWireless;
            this.nfcSupported = nfcSupported;
            this.usbSupported = usbSupported;
        }

        /**
         * Matches the stored type string exactly and case-sensitively; an unknown or null string
         * returns null.
         */
        public static ReaderType FromTypeString(String typeString) {
            for (ReaderType t : values()) {
                if (t.getType().equals(typeString)) {
                    return t;
                }
            }

            return null;
        }

        public String getName() {
            return this.name;
        }

        public String getType() {
            return this.type;
        }

        public boolean isWireless() {
            return this.isWireless;
        }

        public boolean isNfcSupported() {
            return this.nfcSupported;
        }

        public boolean isUsbSupported() {
            return this.usbSupported;
        }

        /**
         * isQpos and isConfigSupported currently hold for the same constant, P17.
         */
        public boolean isQpos() {
            return this == P17;
        }

        public boolean isConfigSupported() {
            return this == P17;
        }

        public boolean isTTK() {
            return this == TTK;
        }

        public boolean isExternalApp() {
            return this == SOFTPOS;
        }

        public boolean offlineSupported() {
            return this == P17;
        }
    }

    /**
     * Each input kind has a numeric value; fromValue maps the numbers back and returns null for
     * any number not listed, such as 5 or 6.
     */
    public enum PaymentInputType {
        MANUAL(1),
        SWIPE(2),
        CHIP(3),
        NFC(4),
        OUTER_CARD(7),
        PREPAID(8),
        CREDIT(9),
        CASH(10),
        OTHER(30);

        private int value;

        private PaymentInputType(int value) {
            this.value = value;
        }

        public static PaymentInputType fromValue(int value) {
            switch (value) {
                case 1:
                    return MANUAL;
                case 2:
                    return SWIPE;
                case 3:
                    return CHIP;
                case 4:
                    return NFC;
                case 7:
                    return OUTER_CARD;
                case 8:
                    return PREPAID;
                case 9:
                    return CREDIT;
                case 10:
                    return CASH;
                case 30:
                    return OTHER;
                default:
                    return null;
            }
        }

        public int getValue() {
            return this.value;
        }

        /**
         * True only for SWIPE, CHIP and NFC; MANUAL and the non-card kinds return false.
         */
        protected boolean isCard() {
            return this == SWIPE || this == CHIP || this == NFC;
        }
    }

    /**
     * Flags come from ordinals: SWIPE 1, CHIP 2, NFC 4, so All() is 7 and None() is 0; reordering
     * the constants changes every flag.
     */
    public enum CardInputMethod {
        SWIPE,
        CHIP,
        NFC;

        public static int All() {
            int result = 0;

            for (int i = 0; i < values().length; ++i) {
                result |= values()[i].flag();
            }

            return result;
        }

        public static int None() {
            return 0;
        }

        public int flag() {
            return 1 << this.ordinal();
        }
    }

    /**
     * Builds a 12-character reference: seven characters of seconds since a fixed UTC epoch, then
     * five characters of the number reduced modulo 2^25, both written in a 32-symbol alphabet.
     */
    private abstract static class ReferenceCodeGenerator {
        private static final Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        static {
            // clear() zeroes every field first, so the epoch carries no time of day or
            // milliseconds from the moment the class was loaded.
            epoch.clear();
            epoch.set(2012, 1, 1);
        }

        static String generate(int sessionId, Date timestamp) {
            return buildReference(sessionId, timestamp);
        }

        private static String buildReference(int sessionId, Date timestamp) {
            StringBuilder result = new StringBuilder();
            // 32^7 seconds is more than a thousand years, so seven characters hold the time since
            // the epoch without losing leading digits.
            result.append(toPaddedBase32((timestamp.getTime() - epoch.getTimeInMillis()) / 1000L, 7));
            // 32^5 equals 2^25, so after the modulo the number always fits the five characters
            // exactly.
            result.append(toPaddedBase32(sessionId % (1L << 25), 5));
            return result.toString();
        }

        /**
         * Writes the value in base 32 with the alphabet, most significant digit first, pads on the
         * left with the first symbol and keeps the last size characters, so longer results lose
         * leading digits. Example: value 33 with size 3 gives digits BB, padded AAABB, trimmed to
         * ABB; value 0 gives A and then AAA.
         */
        private static String toPaddedBase32(long value, int size) {
            String result = "";

            long v;
            do {
                v = value % 32L;
                result = String.valueOf("ABCDEFGHKLMNOPQRSTUVXYZ123456789".charAt((int) v)) + result;
                value /= 32L;
            } while (value > 0L);

            char[] pad = new char[size];
            Arrays.fill(pad, "ABCDEFGHKLMNOPQRSTUVXYZ123456789".charAt(0));
            String pads = new String(pad);
            result = pads + result;
            return result.substring(result.length() - size, result.length());
        }
    }

    /**
     * Thin wrapper over one private SharedPreferences file named after this class; keys are
     * prefixed with the primary token, so each set of credentials has its own values.
     */
    private abstract static class PreferenceStore {

        /**
         * Stores the value as hex of its Java serialization; if serialization fails the key is
         * written with null content. commit writes synchronously on the calling thread.
         */
        private static void writeSerializable(Context ctx, String key, Serializable value) {
            String contentData = null;

            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                try (ObjectOutputStream os = new ObjectOutputStream(bos)) {
                    os.writeObject(value);
                }

                contentData = Hex.encode(bos.toByteArray());
            } catch (Exception ex) {
                if (debug) {
                    ex.printStackTrace();
                }
            }

            ctx.getSharedPreferences(PaymentController.class.getCanonicalName(), Context.MODE_PRIVATE).edit().putString(key, contentData).commit();
        }

        /**
         * Returns null when nothing is stored, the deserialized value when it reads back, and the
         * given default when the stored text cannot be decoded or deserialized.
         */
        private static Serializable readSerializable(Context ctx, String suffix, Serializable defaultValue) {
            String storedHex = ctx.getSharedPreferences(PaymentController.class.getCanonicalName(), Context.MODE_PRIVATE).getString(suffix, null);
            if (StringUtils.isNotEmpty(storedHex)) {
                try (ByteArrayInputStream data = new ByteArrayInputStream(Hex.decode(storedHex))) {
                    try (ObjectInputStream is = new ObjectInputStream(data)) {
                        return (Serializable) is.readObject();
                    }
                } catch (Exception ex) {
                    if (debug) {
                        ex.printStackTrace();
                    }
                }

                return defaultValue;
            }

            return null;
        }

        /**
         * Missing keys read as an empty string, which loadPosId then turns into 0.
         */
        private static String readString(Context ctx, String key) {
            return ctx.getSharedPreferences(PaymentController.class.getCanonicalName(), Context.MODE_PRIVATE).getString(key, "");
        }

        static void saveStoredReader(Context ctx, String primaryToken, StoredReader reader) {
            PreferenceStore.writeSerializable(ctx, primaryToken + "/reader", reader);
        }

        /**
         * The default (current reader type, emvConfigEnabled) is used both for unreadable data and
         * for nothing stored, so without a saved record a config is needed exactly when
         * emvConfigEnabled is true.
         */
        static StoredReader loadStoredReader(Context ctx, String primaryToken) {
            StoredReader result = (StoredReader) PreferenceStore.readSerializable(ctx, primaryToken + "/reader", new StoredReader(PaymentController.getInstance().getReaderType(), PaymentController.emvConfigEnabled));
            if (result == null) {
                result = new StoredReader(PaymentController.getInstance().getReaderType(), PaymentController.emvConfigEnabled);
            }

            return result;
        }

        /**
         * Parses the POS id stored under the primary token plus /posID; an absent, empty or
         * non-numeric value gives 0.
         */
        static Integer loadPosId(Context ctx, String adminToken) {
            String posIdString = PreferenceStore.readString(ctx, adminToken + "/posID");

            try {
                return Integer.parseInt(posIdString);
            } catch (NumberFormatException ex) {
                return 0;
            }
        }

        /**
         * Record of which reader type was last configured and whether a config is still forced;
         * Serializable so it can go through writeSerializable.
         */
        private static class StoredReader implements Serializable {
            private final PaymentController.ReaderType readerType;
            private final boolean forceConfig;

            private StoredReader(PaymentController.ReaderType readerType, boolean forceConfig) {
                this.readerType = readerType;
                this.forceConfig = forceConfig;
            }

            /**
             * A config is needed when forced or when the current reader type differs from the
             * saved one. Example: saved P17 without force and current P17 gives false; switching
             * to TTK gives true.
             */
            boolean needsConfig() {
                return this.forceConfig || this.readerType != PaymentController.getInstance().getReaderType();
            }
        }
    }

    /**
     * Thread that runs one payment attempt. Reader callbacks and requestInput talk to it through
     * lock, setting input type, card data or the terminal result and calling notifyAll;
     * processingResult, terminalResult and resultMessage carry outcomes between phases. A retry is
     * a new PaymentWorker on the same transaction object.
     */
    private class PaymentWorker extends Thread {
        /**
         * Server response to the online request, saved by fetchPending for confirmation and
         * processing later.
         */
        private TransactionResponse processingResult;
        /**
         * Final result reported by the reader; a non-null value ends the card waits in run and
         * runCardInput.
         */
        private ReaderListener.TransactionResult terminalResult;
        private String resultMessage;
        /**
         * Monitor for every wait of this worker on reader events, also taken by requestInput when
         * handing over card data.
         */
        private final Object lock = new Object();
        private final Context context;
        private final BaseTransaction transaction;

        public PaymentWorker(Context context, BaseTransaction transaction) {
            this.setName("PaymentWorker");
            this.context = context;
            this.transaction = transaction;
        }

        /**
         * Order of work: cancel and join the previous worker, register, pass the entry gate, run
         * the reader-specific path (TTK, SOFTPOS or the handler-based card wait), then either go
         * online directly or continue in runCardInput. Errors are reported to the listener, and
         * the finally block unregisters this worker.
         */
        @Override
        public void run() {
            // Cancelling and then joining the previous worker guarantees its finally block has
            // cleared paymentInProgress and the worker field before this worker registers; without
            // the join the old worker could null the field after this one set it.
            cancelPayment();
            if (worker != null) {
                try {
                    worker.join();
                } catch (InterruptedException ex) {
                    if (debug) {
                        ex.printStackTrace();
                    }

                    // Interrupted while joining, the worker ends without running; this return
                    // comes before the try below, so its finally block does not run and the worker
                    // field is left as it is.
                    return;
                }
            }

            worker = this;

            try {
                // Entry gate: an offline manual payment goes through handleConnectionFailure,
                // which stores it and returns false, ending this worker; a reversal must pass
                // selectPaymentInput. When the gate fails, the finally below still clears the
                // flags.
                if ((!isManualPayment() || ((ManualTransaction) this.transaction).isOnline() || this.handleConnectionFailure()) && (!isCardPayment() || this.selectPaymentInput())) {
                    if (this.transaction.isCardPayment()) {
                        if (getReaderType() == null) {
                            throw new PaymentException("Reader is not defined");
                        }

                        if (!isPaymentEnabled()) {
                            throw new PaymentException("Payment controller is not enabled");
                        }

                        // TTK path: forward the transaction, then perform the reader request in
                        // runRefundFlow; paymentInProgress is set first so the other card
                        // callbacks stop forwarding events.
                        if (readerManager.hasCardReader()) {
                            paymentInProgress = true;
                            readerManager.sendTransactionToReader(this.transaction);
                            this.runRefundFlow();
                            return;
                        }

                        // SOFTPOS path, same pattern: forward the transaction, then run the
                        // service request in runOnlineFlow.
                        if (readerManager.hasPaymentService()) {
                            paymentInProgress = true;
                            readerManager.sendTransactionToReader(this.transaction);
                            this.runOnlineFlow();
                            return;
                        }

                        // Handler-based path: the worker holds its own lock while starting the
                        // reader, so a card callback arriving meanwhile blocks on the lock and its
                        // notifyAll cannot come before the wait starts.
                        synchronized (this.lock) {
                            // A synchronous config update runs first when config is enabled, the
                            // type supports config and is not a Qpos type, and the stored reader
                            // says one is needed; a failed update ends the attempt with
                            // READER_CONFIG_FAILED.
                            if (emvConfigEnabled && getReaderType().isConfigSupported() && !getReaderType().isQpos() && PreferenceStore.loadStoredReader(this.context, session.getPrimaryToken()).needsConfig() && !startReaderConfig(true, false, true)) {
                                reportErrorSimple(PaymentError.READER_CONFIG_FAILED);
                                return;
                            }

                            try {
                                // Flagged from the maxChipAttempts-th retry on: with the default
                                // of 3, attempt counts 0, 1 and 2 are unflagged and the fourth
                                // attempt, count 3, is flagged.
                                this.transaction.setFlagged(attemptCount >= maxChipAttempts);
                                readerManager.clearPendingInput();
                                readerManager.cardInputAllowed = true;
                                readerManager.sendTransactionToReader(this.transaction);
                                readerManager.startCardWaiting();
                                // Waits only when no final result has arrived yet; a chip, swipe
                                // or NFC callback or a final result wakes it, as does
                                // cancelPayment's interrupt.
                                if (this.terminalResult == null) {
                                    this.lock.wait();
                                }
                            } catch (InterruptedException ex) {
                                if (debug) {
                                    ex.printStackTrace();
                                }

                                return;
                            }
                        }
                    }

                    // From here on the reader callbacks that check isPaymentInProgress stop
                    // forwarding card events.
                    paymentInProgress = true;
                    if (!isCardPayment()) {
                        // Transactions other than a PaymentRequest get a fresh upper-case UUID as
                        // transaction id; a PaymentRequest keeps the id of the original payment.
                        this.transaction.setTransactionId(UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
                    }

                    // On the deferred path only NFC or a non-card input type is accepted; a
                    // missing input type, chip or swipe fails here.
                    if (hasActiveTransaction() && (this.transaction.getInputType() == null || this.transaction.getInputType().isCard() && this.transaction.getInputType() != PaymentInputType.NFC)) {
                        throw new PaymentException("Deferred authorisation is not supported for current input type");
                    }

                    // Inputs other than chip and NFC go online at once: the transaction id is
                    // shown, a card-based return also posts the finished message 10, and the
                    // server response is processed.
                    if (this.transaction.getInputType() != PaymentInputType.NFC && this.transaction.getInputType() != PaymentInputType.CHIP) {
                        notifyReaderString(this.transaction.getTransactionId());
                        if (isCardPayment() && ((PaymentRequest) this.transaction).isReturn()) {
                            TransactionItem item = ((PaymentRequest) this.transaction).getTransactionItem();
                            if (item.getInputType() == null || item.getInputType().isCard()) {
                                paymentHandler.sendMessage(paymentHandler.obtainMessage(10));
                            }
                        }

                        TransactionResponse response = this.transaction.buildRequest(resolveContext());
                        this.processResult(response);
                        return;
                    }

                    // Chip and NFC continue in runCardInput, which exchanges the online response
                    // with the reader.
                    this.runCardInput();
                    return;
                }
            } catch (SdkException ex) {
                // A PaymentException carrying a PaymentError is reported as that error; any other
                // SdkException becomes INTERNAL_ERROR with its message. Unchecked exceptions are
                // not caught here and end the thread, though the finally block still runs.
                if (ex instanceof PaymentException && ((PaymentException) ex).getPaymentError() != null) {
                    reportErrorSimple(((PaymentException) ex).getPaymentError());
                } else {
                    if (debug) {
                        ex.printStackTrace();
                    }

                    sendErrorMessage(PaymentError.INTERNAL_ERROR, ex.getMessage(), 0);
                }

                return;
            } finally {
                // Runs for every exit from the try, including after restartWorker started a
                // successor, which joins this thread before registering itself.
                paymentInProgress = false;
                worker = null;
            }

        }

        public void setInputType(PaymentInputType type) {
            this.transaction.setInputType(type);
        }

        /**
         * Card data is stored together with the reader type and device info current at the time of
         * the call.
         */
        public void setCardData(String data) {
            this.transaction.setReader(readerManager.readerType, readerManager.readerInfo, data);
        }

        /**
         * Records chip input and wakes the waits in run and runCardInput; card data follows later
         * through requestInput.
         */
        public void onChipInserted() {
            synchronized (this.lock) {
                this.setInputType(PaymentInputType.CHIP);
                this.lock.notifyAll();
            }
        }

        /**
         * Swipe supplies the track data at once, so runCardInput's wait for reader data ends
         * immediately.
         */
        public void onSwipe(String track2data) {
            synchronized (this.lock) {
                this.setInputType(PaymentInputType.SWIPE);
                this.setCardData(track2data);
                this.lock.notifyAll();
            }
        }

        public void onNfc() {
            synchronized (this.lock) {
                this.setInputType(PaymentInputType.NFC);
                this.lock.notifyAll();
            }
        }

        /**
         * A non-approved result before any input type was set counts as a chip attempt, which
         * later makes restartWorker eject the card and wait. Result and message are kept for
         * fetchResult and handleTransactionResult.
         */
        public void onTransactionResult(ReaderListener.TransactionResult result, String message) {
            synchronized (this.lock) {
                if (this.transaction.getInputType() == null && result != ReaderListener.TransactionResult.APPROVED) {
                    this.setInputType(PaymentInputType.CHIP);
                }

                this.terminalResult = result;
                this.resultMessage = message;
                this.lock.notifyAll();
            }
        }

        /**
         * Performs the TTK request: void for a CANCEL reversal, refund for other reversals, sale
         * for an in-app payment. A success with a non-blank external id becomes the access code,
         * and the server request is then built and processed; anything else reports TTK_FAILED.
         * Other transaction kinds fail at once. Errors other than SdkException are wrapped in
         * PaymentException for run's handler.
         */
        private void runRefundFlow() throws SdkException {
            if (!isInAppPayment() && !isCardPayment()) {
                notifyTtkFailed(null);
            } else {
                try {
                    // Message 4 without text calls the listener's showMessage with null.
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(4));
                    CardReader.ReaderResult result;
                    if (isCardPayment()) {
                        if (((PaymentRequest) this.transaction).getReverseAction() == ReverseAction.CANCEL) {
                            result = readerManager.requestCancelOnReader();
                        } else {
                            result = readerManager.requestReturnOnReader();
                        }
                    } else {
                        result = readerManager.requestPaymentOnReader();
                    }

                    // An external id of only spaces counts as missing and reports TTK_FAILED with
                    // the reader's result.
                    if (result != null && result.isSuccess() && result.getExternalId() != null && result.getExternalId().trim().length() > 0) {
                        this.transaction.setAccessCode(result.getExternalId());
                        TransactionResponse response = this.transaction.buildRequest(this.context);
                        this.processResult(response);
                    } else {
                        notifyTtkFailed(result);
                    }
                } catch (SdkException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new PaymentException(ex);
                }
            }

        }

        /**
         * Prepares a reversal. A missing original item is loaded from the server by transaction id
         * and used only when exactly one match returns; a failed lookup reports the server
         * response. The requested amount may not exceed the original. Input types come from the
         * request, with SWIPE added when the original used chip or NFC and either chip attempts
         * are used up or no type is given. Returns true when the worker should continue.
         */
        private boolean selectPaymentInput() {
            PaymentRequest r = (PaymentRequest) this.transaction;
            if (r.getTransactionItem() == null) {
                TransactionListResponse transactionResult = ReportApi.getHistoryById(this.context, session, r.getTransactionId());
                if (transactionResult != null && transactionResult.isSuccess()) {
                    // Zero or several matches leave the item missing, which leads to
                    // NO_SUCH_TRANSACTION below.
                    if (transactionResult.getTransactions() != null && transactionResult.getTransactions().size() == 1) {
                        r.withTransactionItem((TransactionItem) transactionResult.getTransactions().get(0));
                    }
                } else {
                    reportServerResponse(transactionResult);
                    return false;
                }
            }

            TransactionItem item = r.getTransactionItem();
            if (item != null) {
                if (r.getAmount() > item.getAmount()) {
                    reportErrorSimple(PaymentError.INVALID_AMOUNT);
                } else {
                    HashSet inputTypes = r.getInputTypes();
                    // Example: original input CHIP, attemptCount 3 with maxChipAttempts 3, and
                    // requested types {CHIP} become {CHIP, SWIPE}, so the listener is asked to
                    // choose.
                    if (item.getReverseInputTypes() != null && (item.getReverseInputTypes().contains(PaymentInputType.CHIP) || item.getReverseInputTypes().contains(PaymentInputType.NFC)) && (attemptCount >= maxChipAttempts || inputTypes.isEmpty()) && !inputTypes.contains(PaymentInputType.SWIPE)) {
                        inputTypes.add(PaymentInputType.SWIPE);
                    }

                    // For non-returns: no type fails, one type is used directly, several go to the
                    // listener and an answer outside the set fails. Returns skip all of this and
                    // continue with whatever input type is already set; with several types and no
                    // listener the attempt also continues without one.
                    if (inputTypes.size() == 0 && !r.isReturn()) {
                        reportErrorSimple(PaymentError.INVALID_INPUT_TYPE);
                    } else if (inputTypes.size() == 1 && !r.isReturn()) {
                        this.setInputType((PaymentInputType) inputTypes.iterator().next());
                        return true;
                    } else {
                        if (inputTypes.size() > 1 && !r.isReturn() && paymentHandler.listener != null) {
                            PaymentInputType selectedInput = paymentHandler.listener.selectInputType(new ArrayList(inputTypes));
                            if (selectedInput == null || !inputTypes.contains(selectedInput)) {
                                reportErrorSimple(PaymentError.INVALID_INPUT_TYPE);
                                return false;
                            }

                            this.setInputType(selectedInput);
                        }

                        return true;
                    }
                }
            } else {
                reportErrorSimple(PaymentError.NO_SUCH_TRANSACTION);
            }

            return false;
        }

        /**
         * Saves the manual payment offline, then asks the listener whether to retry, and a yes
         * starts a new worker. Returns false, so run stops this attempt in both cases.
         */
        private boolean handleConnectionFailure() {
            ((ManualTransaction) this.transaction).storeOffline(this.context);
            if (notifyListenerError(PaymentError.CONNECTION_ERROR, null, 0)) {
                this.restartWorker();
            }

            return false;
        }

        /**
         * Runs the chip or NFC exchange. It waits for card data or a final result (first
         * restarting the chip transaction on the reader for chip), then, if data came without a
         * final result, hands the online response to the reader thread in requestInput and waits
         * for the final result. The outcome then goes to finishTransaction, finishSingleStep,
         * handleTransactionResult or processResult. Every pass increments attemptCount and allows
         * card input again.
         */
        private void runCardInput() {
            try {
                IReaderHandler.TransactionType type = this.transaction.getTransactionType();
                if (this.terminalResult == null) {
                    int result;
                    synchronized (this.lock) {
                        try {
                            if (this.transaction.getInputType() == PaymentInputType.CHIP) {
                                readerManager.startTransactionOnReader(type, this.transaction.getAmount(), String.valueOf(this.transaction.getCurrency().getCode()), this.transaction.getCurrency().getE());
                            }

                            // The loop keeps waiting through wake-ups that bring neither card data
                            // nor a result, such as the input-type change from onChipInserted.
                            while (this.transaction.getReaderData() == null && this.terminalResult == null) {
                                this.lock.wait();
                            }

                            result = 0;
                        } catch (InterruptedException ex) {
                            if (debug) {
                                ex.printStackTrace();
                            }

                            // An interruption, for example from cancelPayment, skips the online
                            // step but still reaches the outcome handling below.
                            result = 1;
                        }
                    }

                    if (result == 0 && this.transaction.getReaderData() != null && this.terminalResult == null) {
                        synchronized (this.lock) {
                            // The lock order here is worker lock, then manager lock, and
                            // fetchPending's network request runs while both are held, so reader
                            // callbacks that need either lock wait for it.
                            synchronized (readerManager.lock) {
                                readerManager.pendingInput = this.fetchPending();
                                readerManager.lock.notifyAll();
                            }

                            try {
                                // Waits for onTransactionResult or another notifyAll on the worker
                                // lock; an interruption is only logged and the outcome handling
                                // continues.
                                this.lock.wait();
                            } catch (InterruptedException ex) {
                                if (debug) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Outcome choice: non-deferred payments go to finishSingleStep unless
                // continueOnFailure is false and the transaction is not linked, manual or a
                // PaymentRequest, which go to finishTransaction. Deferred payments without card
                // data report the terminal result, and with card data produce the encoded result.
                if (!hasActiveTransaction()) {
                    if (!isContinueOnFailure() && !isLinkedCardPayment() && !isManualPayment() && !isCardPayment()) {
                        this.finishTransaction();
                    } else {
                        this.finishSingleStep();
                    }
                } else if (this.transaction.getReaderData() == null) {
                    this.handleTransactionResult();
                } else {
                    this.processResult(null);
                }
            } finally {
                attemptCount = attemptCount + 1;
                readerManager.cardInputAllowed = true;
            }

        }

        /**
         * SOFTPOS counterpart of runRefundFlow: CANCEL reversals call reverseCancel, other
         * reversals reverseReturn, in-app payments acceptPayment. A success with a non-empty
         * external id stores it as access code and the external data as pan hash before the server
         * request is built and processed; other results report EXT_APP_FAILED.
         */
        private void runOnlineFlow() {
            if (isLinkedCardPayment()) {
                PaymentService2.PaymentResult result = readerManager.requestCardData((SerializableBase) this.transaction.getTransactionData());
                if (result != null && result.isSuccess()) {
                    this.processResult(LinkedCardsResult.fromCardResult(result));
                } else {
                    reportExternalAppFailure(result);
                }
            } else if (!isInAppPayment() && !isCardPayment()) {
                reportExternalAppFailure(null);
            } else {
                paymentHandler.sendMessage(paymentHandler.obtainMessage(4));
                PaymentService2.PaymentResult result;
                if (isCardPayment()) {
                    if (((PaymentRequest) this.transaction).getReverseAction() == ReverseAction.CANCEL) {
                        result = readerManager.requestCancel((PaymentState) this.transaction.getTransactionData());
                    } else {
                        result = readerManager.requestReverse((PaymentState) this.transaction.getTransactionData());
                    }
                } else {
                    result = readerManager.acceptPayment((TransactionRequest2) this.transaction.getTransactionData());
                }

                if (result != null && result.isSuccess() && StringUtils.isNotEmpty(result.getExternalId())) {
                    this.transaction.setAccessCode(result.getExternalId());
                    this.transaction.setPanHash(result.getExternalData());
                    TransactionResponse response = this.transaction.buildRequest(this.context);
                    this.processResult(response);
                } else {
                    reportExternalAppFailure(result);
                }
            }

        }

        /**
         * Produces the response text handed back to the reader. The deferred path returns a fixed
         * string without contacting the server. Otherwise it sends the online request, saves the
         * response for later steps and, on success, adopts the server's transaction id and returns
         * the EMV online processing result; a failed request returns null, which requestInput
         * passes to the reader.
         */
        private String fetchPending() {
            notifyReaderString(this.transaction.getTransactionId());
            if (hasActiveTransaction()) {
                // Deferred payments answer the reader with this constant; the server is not asked.
                return "8A023030";
            }
            TransactionResponse response = this.transaction.buildRequest(resolveContext());
            this.processingResult = response;
            if (response != null && response.isSuccess()) {
                String readerResponse = this.processingResult.getEmvOnlineProcessingResult();
                if (this.processingResult.getTransaction() != null) {
                    TransactionItem item = this.processingResult.getTransaction();
                    this.transaction.setTransactionId(item.getId());
                }
                return readerResponse;
            }
            return null;
        }

        /**
         * Decides whether an EMV confirmation counts as approved. A success always does. A failure
         * with a critical-error flag counts when the flag is false and the code is not -1; without
         * the flag only codes 0, 5028, 5006 and 5000 count. Example: success false, no flag, code
         * 5006 gives true, while code 5001 gives false.
         */
        private boolean isApproved(EmvResponse response) {
            if (response == null) {
                return false;
            } else if (!response.isSuccess()) {
                if (response.getEmvCriticalError() != null) {
                    return !response.getEmvCriticalError().booleanValue() && response.getErrorCode() != -1;
                } else {
                    return response.getErrorCode() == 0 || response.getErrorCode() == 5028 || response.getErrorCode() == 5006 || response.getErrorCode() == 5000;
                }
            } else {
                return true;
            }
        }

        /**
         * Confirms the terminal result with the server on a background thread without waiting for
         * it or using its answer, while this thread reports the outcome: the terminal result when
         * neither a server response nor card data exists, otherwise the saved server response.
         */
        private void finishSingleStep() {
            Thread listener = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchResult();
                }
            }, "SingleStepFinalizeThread");
            listener.start();
            if (this.processingResult == null && this.transaction.getReaderData() == null) {
                this.handleTransactionResult();
            } else {
                this.processResult(this.processingResult);
            }

        }

        /**
         * Starts a new attempt on the same transaction. For chip or NFC input the listener first
         * gets EJECT_CARD, posted directly so it is not filtered, and the worker sleeps five
         * seconds; an interrupt during that pause cancels the restart. The transaction is reset
         * and a new worker is started, which cancels and joins this one before running.
         */
        private void restartWorker() {
            if (this.transaction.getInputType() == PaymentInputType.CHIP || this.transaction.getInputType() == PaymentInputType.NFC) {
                paymentHandler.sendMessage(paymentHandler.obtainMessage(2, ReaderEvent.EJECT_CARD.ordinal(), 0));

                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException ex) {
                    if (debug) {
                        ex.printStackTrace();
                    }

                    return;
                }
            }

            this.transaction.reset();
            new PaymentWorker(this.context, this.transaction).start();
        }

        /**
         * Maps the reader's final result to a PaymentError; a missing result or one not listed
         * becomes EMV_ERROR, and for example CONDITION_NOT_SATISFIED and DECLINED both become
         * EMV_DECLINED.
         */
        private void handleTransactionResult() {
            if (this.terminalResult == null) {
                reportErrorSimple(PaymentError.EMV_ERROR);
            } else {
                switch (this.terminalResult) {
                    case ZERO_TRAN_EMV:
                        reportErrorSimple(PaymentError.EMV_ZERO_TRAN_EMV);
                        break;
                    case CAPK_FAIL:
                    case NOT_ICC:
                    case MISSING_MANDATORY_DATA:
                    case INVALID_ICC_DATA:
                    case NO_EMV_APPS:
                        reportErrorSimple(PaymentError.EMV_CARD_ERROR);
                        break;
                    case CANCEL:
                        reportErrorSimple(PaymentError.EMV_CANCEL);
                        break;
                    case CARD_NOT_SUPPORTED:
                        reportErrorSimple(PaymentError.EMV_CARD_NOT_SUPPORTED);
                        break;
                    case CONDITION_NOT_SATISFIED:
                    case DECLINED:
                        reportErrorSimple(PaymentError.EMV_DECLINED);
                        break;
                    case TERMINATED:
                        reportErrorSimple(PaymentError.EMV_TERMINATED);
                        break;
                    case CARD_BLOCKED:
                    case APPLICATION_BLOCKED:
                        reportErrorSimple(PaymentError.EMV_CARD_BLOCKED);
                        break;
                    case EMV_NOT_ALLOWED:
                        reportErrorSimple(PaymentError.EMV_NOT_ALLOWED);
                        break;
                    case DEVICE_ERROR:
                        reportErrorSimple(PaymentError.EMV_DEVICE_ERROR);
                        break;
                    case NFC_LIMIT_EXCEEDED:
                        reportErrorSimple(PaymentError.NFC_LIMIT_EXCEEDED);
                        break;
                    case BLOCKLISTED:
                        reportErrorSimple(PaymentError.BLOCKLISTED);
                        break;
                    default:
                        reportErrorSimple(PaymentError.EMV_ERROR);
                }
            }

            // A new attempt starts only when restartOnFailure is set, whatever the error was.
            if (isReaderConnected()) {
                this.restartWorker();
            }

        }

        /**
         * Waits for the server confirmation of the terminal result, then decides. After a
         * successful online request, an approved terminal finishes with the confirmation, and a
         * non-approved one reports the confirmation as a server error and restarts, or reports the
         * terminal result when no confirmation came. After a failed online request, the terminal
         * result is reported without card data, otherwise the saved failing response is processed.
         */
        private void finishTransaction() {
            EmvResponse response = fetchResult();
            TransactionResponse current = this.processingResult;
            if (current != null && current.isSuccess()) {
                if (this.terminalResult != ReaderListener.TransactionResult.APPROVED) {
                    if (response != null) {
                        reportServerResponse(response);
                        if (isReaderConnected()) {
                            this.restartWorker();
                        }
                    } else {
                        this.handleTransactionResult();
                    }
                } else {
                    this.processResult(response);
                }
            } else if (this.transaction.getReaderData() == null) {
                this.handleTransactionResult();
            } else {
                this.processResult(this.processingResult);
            }

        }

        /**
         * Sends the terminal result to the server for the transaction id, trying up to three times
         * while nothing comes back, with a one-second pause after each empty answer. A response
         * with error code -1 is paused on once but then returned, since the loop repeats only on
         * null. An interrupt returns what was received so far.
         */
        private EmvResponse fetchResult() {
            EmvResponse response = null;
            int attempt = 0;

            while (response == null && attempt++ < 3) {
                response = PaymentApi.confirmEmv(resolveContext(), session, this.transaction.getTransactionId(), this.terminalResult, this.resultMessage);
                // The pause also follows a -1 response even though the loop condition then ends
                // the retries.
                if (response == null || response.getErrorCode() == -1) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ex) {
                        return response;
                    }
                }
            }

            return response;
        }

        /**
         * Turns a server response into the final outcome. The deferred path builds an encoded
         * result locally. Otherwise a missing response for an in-app payment with a reference is
         * polled for, a requested config update is run, approval is decided, and the result or an
         * error is reported, with a retry where the rules below allow it.
         */
        private void processResult(TransactionResponse t) {
            if (hasActiveTransaction()) {
                TransactionResult info = new TransactionResult().setPaymentData(this.transaction.getPaymentData()).setTransactionId(this.transaction.getTransactionId());
                String serializable = null;
                // For TransactionRequest2 data a deferred invoice reference is generated from the
                // POS id and the request's creation time, and the JSON form of the request is
                // encoded instead of the object; a missing creation time or POS id fails with
                // DEFERRED_FAILED.
                if (this.transaction.getTransactionData() instanceof TransactionRequest2) {
                    try {
                        TransactionRequest2 r = (TransactionRequest2) this.transaction.getTransactionData();
                        Date timestamp = r.getCreated();
                        int posId = readPosId(resolveContext());
                        if (timestamp == null || posId <= 0) {
                            throw new PaymentException("Account data not found, auth required");
                        }

                        r.setDeferredInvoice(ReferenceCodeGenerator.generate(posId, timestamp));
                        JSONObject serializedTranbsaction = r.toJson();
                        if (serializedTranbsaction != null) {
                            serializable = serializedTranbsaction.toString();
                        }
                    } catch (Exception ex) {
                        sendErrorMessage(PaymentError.DEFERRED_FAILED, ex.getMessage(), 0);
                        return;
                    }
                }

                // Without JSON the raw transaction data is encoded, XORed and hex-encoded by
                // encodeSerializable.
                info.setEncodedData(encodeSerializable(serializable == null ? this.transaction.getTransactionData() : serializable));
                finishPayment(info);
            } else {
                ReaderType readerType = getReaderType();
                // isExternalApp marks card payments whose outcome comes from a TTK or SOFTPOS
                // reader; for those the access code, not the transaction id, identifies the
                // transaction on the server.
                boolean isExternalApp = this.transaction.isCardPayment() && (readerType.isTTK() || readerType.isExternalApp());
                if (t == null && isInAppPayment() && !StringUtils.isEmpty(isExternalApp ? this.transaction.getAccessCode() : this.transaction.getTransactionId())) {
                    // Polling: a single-thread executor asks the server every 500 ms until a
                    // response has no in-process entries, and this thread waits at most
                    // resultTimeoutSeconds for it (30 by default). A timeout or error leaves the
                    // response null; the task is then cancelled with interruption, which ends its
                    // sleep.
                    if (resultTimeoutSeconds > 0) {
                        Callable<TransactionListResponse> fetchTransaction = new Callable<TransactionListResponse>() {
                            @Override
                            public TransactionListResponse call() throws InterruptedException {
                                while (true) {
                                    TransactionListResponse response;
                                    // TTK payments are looked up by RRN with the access code,
                                    // SOFTPOS payments by id with the access code, and others by
                                    // transaction id.
                                    if (isExternalApp && readerType.isTTK()) {
                                        response = ReportApi.getHistoryByRrn(context, session, transaction.getAccessCode());
                                    } else {
                                        response = ReportApi.getHistoryById(context, session, isExternalApp ? transaction.getAccessCode() : transaction.getTransactionId());
                                    }

                                    if (response != null && (response.getInProcess() == null || response.getInProcess().size() == 0)) {
                                        return response;
                                    }

                                    Thread.sleep(500L);
                                }
                            }
                        };
                        FutureTask<TransactionListResponse> task = null;
                        ExecutorService executor = null;

                        try {
                            task = new FutureTask<>(fetchTransaction);
                            executor = Executors.newFixedThreadPool(1);
                            executor.execute(task);
                            TransactionListResponse response = task.get(resultTimeoutSeconds, TimeUnit.SECONDS);
                            if (response != null) {
                                t = TransactionResponse.fromOutcome(response);
                            }
                        } catch (Exception ex) {
                            if (debug) {
                                ex.printStackTrace();
                            }
                        } finally {
                            // Cancelling with interruption only if the task has not finished stops
                            // a poll loop that would otherwise run on after the timeout.
                            if (task != null && !task.isDone()) {
                                task.cancel(true);
                            }

                            if (executor != null) {
                                executor.shutdown();
                            }

                        }
                    } else if (maxFetchAttempts > 0) {
                        // With the timeout at zero or below, up to maxFetchAttempts immediate
                        // lookups by transaction id are made without pauses, and the first
                        // non-null response is used.
                        for (int i = 0; i < maxFetchAttempts; ++i) {
                            TransactionListResponse response = ReportApi.getHistoryById(this.context, session, this.transaction.getTransactionId());
                            if (response != null) {
                                t = TransactionResponse.fromOutcome(response);
                                break;
                            }
                        }
                    }

                    // A response without a transaction item ends processing here: external
                    // payments go to handleResubmit, others report CONNECTION_ERROR.
                    if (t != null && t.getTransaction() == null) {
                        if (isExternalApp) {
                            this.handleResubmit(t);
                        } else {
                            reportErrorSimple(PaymentError.CONNECTION_ERROR);
                        }

                        return;
                    }
                }

                try {
                    // A server request for a reader config update triggers a synchronous update,
                    // with the two-second pre-send pause for chip payments on a Qpos reader;
                    // failures are only logged.
                    if (t != null && this.transaction.isCardPayment() && t.isEmvConfigUpdateRequired()) {
                        startReaderConfig(true, this.transaction.getInputType() == PaymentInputType.CHIP && readerType.isQpos(), false);
                    }
                } catch (SdkException ex) {
                    if (debug) {
                        ex.printStackTrace();
                    }
                }

                // Approval is the response's success flag, except that EMV confirmations follow
                // isApproved's rules.
                boolean approved = t != null && t.isSuccess();
                if (t instanceof EmvResponse) {
                    approved = this.isApproved((EmvResponse) t);
                }

                if (approved) {
                    TransactionResult info = new TransactionResult();
                    if (isLinkedCardPayment()) {
                        LinkedCardsResult lr = (LinkedCardsResult) t;
                        if (lr.getLinkedCards() != null && lr.getLinkedCards().size() > 0) {
                            info.setLinkedCard((LinkedCard) lr.getLinkedCards().get(0));
                        }
                    } else if (isManualPayment()) {
                        info.setTransactionData(((PaymentResponse) t).getTransaction2());
                        info.setOffline(true);
                    } else {
                        TransactionItem transaction = t.getTransaction();
                        if (transaction == null || StringUtils.isEmpty(transaction.getId())) {
                            reportErrorSimple(PaymentError.TRANSACTION_NULL_OR_EMPTY);
                            return;
                        }

                        // When an access code was stored, it must equal the server item's RRN for
                        // TTK or its id for SOFTPOS; a mismatch is reported as
                        // TRANSACTION_NULL_OR_EMPTY instead of a result.
                        if (this.transaction.getAccessCode() != null && !this.transaction.getAccessCode().equals(readerManager.hasCardReader() ? transaction.getRrn() : (readerManager.hasPaymentService() ? transaction.getId() : null))) {
                            reportErrorSimple(PaymentError.TRANSACTION_NULL_OR_EMPTY);
                            return;
                        }

                        info.setItem(transaction);
                        if (this.transaction.getReaderType() == ReaderType.SOFTPOS) {
                            info.setPaymentData(this.transaction.getPaymentData());
                        }
                    }

                    finishPayment(info);
                } else if (isCardPayment() && t != null && t.getErrorCode() == 5021 && isListenerReady()) {
                    ((PaymentRequest) this.transaction).setReverseAction(ReverseAction.RETURN);
                    // Reached for a reversal rejected with server code 5021 while the listener
                    // reports the payment as cancelable: the reverse action has just been switched
                    // to RETURN, and the reversal is retried.
                    this.restartWorker();
                } else {
                    // Other failures: external payments go through handleResubmit, the rest report
                    // the server response; card inputs then retry when restartOnFailure is set.
                    if (isExternalApp) {
                        this.handleResubmit(t);
                    } else {
                        reportServerResponse(t);
                    }

                    if (isReaderConnected() && this.transaction.getInputType() != null && this.transaction.getInputType().isCard()) {
                        this.restartWorker();
                    }
                }
            }
        }

        /**
         * Maps a failed external-app response to an error: no response is CONNECTION_ERROR, code 0
         * is TRANSACTION_NULL_OR_EMPTY, code 11 is reported as a server error with its messages,
         * and any other code is RESUBMIT_FAILED with the access code as message text and the
         * server code.
         */
        private void handleResubmit(TransactionResponse t) {
            if (t == null) {
                reportErrorSimple(PaymentError.CONNECTION_ERROR);
            } else {
                switch (t.getErrorCode()) {
                    case 0:
                        reportErrorSimple(PaymentError.TRANSACTION_NULL_OR_EMPTY);
                        break;
                    case 11:
                        reportServerResponse(t);
                        break;
                    default:
                        sendErrorMessage(PaymentError.RESUBMIT_FAILED, this.transaction.getAccessCode(), t.getErrorCode());
                }
            }

        }
    }

    /**
     * Each hash algorithm carries a numeric code; the controller's hashType field starts at
     * HMACSHA1.
     */
    public static enum HashType {
        HMACSHA1(11),
        HMACSHA256(1256),
        SHA256(256);

        private int code;

        private HashType(int code) {
            this.code = code;
        }
    }

    public enum PrintResult {
        SUCCESS,
        NO_PAPER,
        WRONG_CMD,
        OVERHEAT,
        TIMEOUT,
        PRINTER_ERROR
    }

    /**
     * Event ordinals travel in message arg1 and are mapped back with values() in PaymentHandler,
     * so the sender and the handler rely on this same order.
     */
    public enum ReaderEvent {
        CONNECTED,
        DISCONNECTED,
        START_INIT,
        INIT_SUCCESSFULLY,
        INIT_FAILED,
        EJECT_CARD_TIMEOUT,
        SWIPE_CARD,
        EMV_TRANSACTION_STARTED,
        NFC_TRANSACTION_STARTED,
        WAITING_FOR_CARD,
        PAYMENT_CANCELED,
        EJECT_CARD,
        BAD_SWIPE,
        LOW_BATTERY,
        CARD_TIMEOUT,
        CARD_INFO_RECEIVED,
        PIN_TIMEOUT,
        TAP_AGAIN,
        TRY_ANOTHER_INTERFACE,
        SEE_PHONE
    }

    public static enum PaymentMethod {
        CARD,
        CREDIT,
        CASH,
        OTHER,
        LINKED_CARD,
        OUTER_CARD,
        PREPAID;

        /**
         * MANUAL and the card inputs map to CARD; every other input maps to the method of the same
         * name, for example CASH to CASH. Each non-card input name listed has a matching method,
         * so valueOf finds one for all of them.
         */
        static PaymentMethod FromInputType(PaymentInputType inputType) {
            return !inputType.isCard() && inputType != PaymentInputType.MANUAL ? valueOf(inputType.toString()) : CARD;
        }
    }

    public static enum MifareKeyType {
        KEY_A,
        KEY_B
    }

    public static enum MifareCardType {
        CLASSIC,
        UlTRALIGHT
    }

    public static enum RequestType {
        MULTIPART,
        URLENCODED
    }

    /**
     * The ordinal is what sendErrorMessage stores in the message bundle and what PaymentHandler
     * turns back into a constant.
     */
    public enum PaymentError {
        CONNECTION_ERROR,
        SERVER_ERROR,
        TRANSACTION_NULL_OR_EMPTY,
        TTK_FAILED,
        EXT_APP_FAILED,
        BLOCKLISTED,
        NO_SUCH_TRANSACTION,
        INVALID_INPUT_TYPE,
        INVALID_AMOUNT,
        EMV_ERROR,
        EMV_TERMINATED,
        EMV_DECLINED,
        EMV_CANCEL,
        EMV_CARD_ERROR,
        EMV_CARD_BLOCKED,
        EMV_DEVICE_ERROR,
        EMV_CARD_NOT_SUPPORTED,
        EMV_ZERO_TRAN_EMV,
        EMV_NOT_ALLOWED,
        NFC_NOT_ALLOWED,
        NFC_LIMIT_EXCEEDED,
        SWIPE_NOT_ALLOWED,
        RESUBMIT_FAILED,
        DEFERRED_FAILED,
        INTERNAL_ERROR,
        READER_CONFIG_FAILED
    }

}
