/*
 * Adapts a card reader's callback service to the app's IReaderHandler and ReaderListener contract.
 * The lifecycle methods start, pause, reset and stop drive a delayed Bluetooth connect and
 * reconnect loop and a background reset thread. Once connected, the reader ID and then the reader
 * info are fetched on worker threads and reported. The transaction setters store the amount, type,
 * currency and entry-mode flags, which startCardCheck and onRequestSetAmount read when the reader
 * asks for them. Reader callbacks turn trade results, EMV steps, PIN and online requests into
 * listener events, and blocking listener calls run on new threads.
 */
package app.qpos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import tlv.MessageField;
import tlv.ResponseMessage;

import com.gardazo.xpos.CQPOSService;
import com.gardazo.xpos.QPOSService;
import com.galvevik.sdk.PaymentController;
import com.galvevik.sdk.hardware.reader.IReaderHandler;
import com.galvevik.sdk.hardware.reader.ReaderListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import devices.Hex;
import devices.ReaderInfo;

/**
 * context, posService and bluetoothAddress are not assigned in this class. posService must be set
 * before start, isConnected or most callbacks run, because those call it without a null check.
 * Most callbacks return at once while stopped or paused, so events from a reader that is being
 * torn down are dropped.
 */
public abstract class BaseQposReader extends CQPOSService implements IReaderHandler {
    private final static String LOG_TAG = "QPOS";

    /**
     * Splits an application entry of the form "name-AID", where the suffix is ten or more hex
     * digits. Group 1 is greedy, so "Name-Part-ABCDEF0123" gives the name "Name-Part" and the AID
     * "ABCDEF0123". An entry with a shorter or non-hex suffix does not match.
     */
    private final Pattern aidPattern = Pattern.compile("^(.*)[-]([0-9a-fA-F]{10,})$");

    /**
     * One daemon timer is shared by all instances and runs the delayed EMV termination tasks.
     * Because it is a daemon, it does not keep the process alive.
     */
    private static final Timer timer = new Timer(true);
    /**
     * connect and disconnect each hold this lock while their worker thread sleeps for 2 seconds. A
     * connect attempt therefore cannot reach the Bluetooth call until an earlier disconnect's hold
     * has ended.
     */
    private final Object lock = new Object();
    private final Object ioLock = new Object();

    /**
     * Volatile because it is read from worker threads, the main looper and timer tasks. Most paths
     * null-check it before use.
     */
    protected volatile ReaderListener listener = null;
    protected Context context;
    protected QPOSService posService;
    protected String bluetoothAddress;

    private double amount = 0;
    /**
     * Becomes non-zero while a card check is running and is capped at 5 by startCardCheck. Trade
     * results, reset and cancellation set it back to 0. onError and notifyWaitingUser read it to
     * tell whether a check is still open.
     */
    private int retryCount = 0;
    private int timeoutSeconds = 10;
    /**
     * Number of minor-unit digits used to turn amount into the integer string that the reader
     * receives.
     */
    private int decimalPlaces = 2;
    /**
     * Pending timer task that ends an EMV flow after the user cancels application selection. It is
     * cancelled by onRequestTransactionResult or onTradeCancelled.
     */
    private TimerTask emvTimeoutTask;
    /**
     * Holds the string passed as the third argument of startTransaction. onRequestSetAmount sends
     * it with a leading "0".
     */
    private String transactionInfo = null;
    /**
     * Set by showError and read by onRequestSetAmount to choose the amount icon. It must be
     * non-null by the time the reader asks for an amount, because equalsIgnoreCase is called on
     * it.
     */
    private String currency = null;
    /**
     * TLV text from onRequestBatchData. It is attached to the next transaction result and cleared
     * by beginTransaction and stop.
     */
    private String batchData = null;
    private QPOSService.TransactionType transactionType;
    private String posId;

    private volatile boolean paused;
    /**
     * Starts true, so nothing runs until start is called. stopped and paused are volatile because
     * worker threads poll them after their sleeps.
     */
    private volatile boolean stopped = true;
    /**
     * Guards connect against overlapping attempts. The connected and no-device callbacks clear it.
     */
    private volatile boolean connecting;
    /**
     * True while the pause reset thread runs. isConnected reports true during that time, and
     * requestQposInfo waits for it to clear.
     */
    private volatile boolean resetting;
    /**
     * Set when the reader shows its PIN prompt during a user transaction. It gates
     * onReturnGetPinResult and lets startCardCheck cancel a leftover PIN entry.
     */
    private volatile boolean pinPending;
    /**
     * Marks that card or transaction outcomes should be reported as results. NONE trade results
     * and generic errors are reported only while it is set.
     */
    private boolean transactionPending;
    /**
     * True while a user-facing transaction is in progress. It decides whether cancellations and
     * errors become CANCEL, ERROR or TERMINATED results or just onStopped.
     */
    private boolean awaitingUser;
    private boolean mixedMode = false;
    private boolean insertEnabled = true;
    private boolean tapEnabled = false;
    private boolean swipeOnly;
    private boolean emvMode;
    private boolean cardRead;
    private boolean notUp = false;         //setNotUp
    private String extraInfo = "";
    private Date startTime = new Date();

    private ReaderInfo qposInfo;

    /**
     * Stores the transaction fields through startTransaction, then drops any old batch data. It
     * marks the transaction pending and awaiting the user, so later errors and cancellations are
     * reported as results.
     */
    private void beginTransaction(IReaderHandler.TransactionType type, double newAmount, String cashBackAmount, int decimalPlaces) {
        startTransaction(type, newAmount, cashBackAmount, decimalPlaces);

        batchData = null;
        startTime = new Date();
        transactionPending = true;
        awaitingUser = true;
    }

    //3秒后触发这个
    private void notifyWaitingUser() {
        // Called 3 seconds after scheduleRetry. It fires onStarted only if the reader is still
        // running and no trade result or cancellation has set retryCount back to 0 in the
        // meantime.
        if (!stopped && !paused && retryCount != 0) {
            listener.onStarted();
        }
    }

    private void scheduleRetry() {
        // Setting retryCount to 1 arms notifyWaitingUser. Any path that zeroes it before the
        // 3-second delay ends stops the notification.
        retryCount = 1;
        final BaseQposReader reader = this;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            reader.notifyWaitingUser();
        }, 3000);
    }

    private void startCardCheck() {
        // Math.min keeps the counter at most 5. The non-zero value tells onError that a card check
        // is outstanding.
        retryCount = Math.min(5, retryCount + 1);
        transactionPending = true;
        if (posService != null && isConnected()) {
            // Cancels an open PIN entry from an earlier trade first, so the new card check does
            // not start while that prompt is still active.
            if (pinPending) {
                posService.cancelPin();
                pinPending = false;
            }

            // Trade mode choice: swipeOnly gives swipe only. mixedMode gives tap only when both
            // insert and tap are off, otherwise swipe/tap/insert, using the NOTUP variant when
            // notUp is set. Otherwise, tap off gives swipe only, tap on with insert off gives
            // insert only, and both on gives swipe+insert. Example: mixedMode false, tapEnabled
            // true and insertEnabled true selects SWIPE_INSERT_CARD.
            QPOSService.CardTradeMode cardTradeMode = QPOSService.CardTradeMode.ONLY_SWIPE_CARD;
            if (swipeOnly) {
                cardTradeMode = QPOSService.CardTradeMode.ONLY_SWIPE_CARD;
            } else if (mixedMode) {
                if (!insertEnabled && !tapEnabled) {
                    cardTradeMode = QPOSService.CardTradeMode.ONLY_TAP_CARD;
                } else {
                    cardTradeMode = notUp ? QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP : QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
                }
            } else {
                if (!tapEnabled) {
                    cardTradeMode = QPOSService.CardTradeMode.ONLY_SWIPE_CARD;
                } else {
                    if (!insertEnabled) {
                        cardTradeMode = QPOSService.CardTradeMode.ONLY_INSERT_CARD;
                    } else {
                        cardTradeMode = QPOSService.CardTradeMode.SWIPE_INSERT_CARD;
                    }
                }
            }

            posService.setCardTradeMode(cardTradeMode);
            boolean ret = true;
            posService.setPanSalt(ret);
            if (swipeOnly) {
                posService.setPanStatus(QPOSService.PanStatus.PLAINTEXT);
            }
            // Starts the card check. The reader reports what it read through onDoTradeResult, or
            // reports failures through onError.
            posService.doCheckCard();
        }
    }

    private void logMifare(String s) {
        Log.i("Mifare", s);
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Runs on its own thread so the sleeps do not block the caller. If a reset is in progress it
     * polls every 100 ms until the reset ends; otherwise it waits 500 ms. It gives up if the
     * reader was stopped or paused meanwhile. The answer arrives in onQposInfoResult.
     */
    protected void requestQposInfo() {
        if (posService != null) {
            final Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (resetting) {
                            while (resetting) {
                                Thread.sleep(100);
                            }
                        } else {
                            Thread.sleep(500);
                        }
                        if (stopped || paused) {
                            return;
                        }
                        posService.getQposInfo();
                    } catch (Exception localException) {
                        Log.e(LOG_TAG, localException.toString());
                    }
                }
            }, "QposInfoThread");
            t.start();
        }
    }

    /**
     * Returns false here. A subclass that overrides it to true skips battery reporting and the
     * card-check restart after a bad swipe.
     */
    protected boolean isDeviceInfoSkipped() {
        return false;
    }

    protected void setNotUp(boolean skip) {
        notUp = skip;
    }


    @Override
    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void setConfig(Hashtable pairs) {
        // Only the "NOTUP" key is read, and its value must be a Boolean. A wrong type, or a null
        // table, raises an exception that is logged and ignored.
        try {
            if (pairs.containsKey("NOTUP")) {
                setNotUp((Boolean) pairs.get("NOTUP"));
            }
        } catch (Exception ex) {
            Log.i(LOG_TAG, ex.toString());
        }

    }

    @Override
    public void setBeepEnabled(boolean enabled) {
        // Stores the flag as mixedMode, which startCardCheck reads to choose the trade mode. start
        // and stop reset mixedMode to false, so the value must be set again after start.
        this.mixedMode = enabled;
    }

    @Override
    public void setLedEnabled(boolean enabled) {
        // Stored as insertEnabled, one of the inputs to the trade mode chosen in startCardCheck.
        insertEnabled = enabled;
    }

    @Override
    public void cancel() {
        // When running, this clears the swipe, EMV and card-read flags and starts a new card
        // check. It is also posted 3 seconds after a TRY_ANOTHER_INTERFACE result.
        if (stopped || paused) {
            return;
        }
        if (PaymentController.debug) {
            Log.d(LOG_TAG, "requestInsertCard");
        }
        swipeOnly = false;
        emvMode = false;
        cardRead = false;
        startCardCheck();
    }

    @Override
    public void setPollingEnabled(boolean enabled) {
        // Stored as tapEnabled. Besides the trade mode, onDoTradeResult reads it: when false, ICC
        // and NOT_ICC results become EMV_NOT_ALLOWED.
        tapEnabled = enabled;
    }

    @Override
    public void reset() {
        // A stopped reader is started instead. A running, unpaused reader is left unchanged. A
        // paused reader resumes: it reconnects if the link is gone, or it re-reads the reader info
        // unless a user transaction is still awaiting.
        if (stopped) {
            start();
            return;
        }
        if (!paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "Resume");
        }

        paused = false;
        retryCount = 0;

        if (!isConnected()) {
            connect();
        } else if (!awaitingUser) {
            requestQposInfo();
        }
    }

    @Override
    public void startTransaction(final IReaderHandler.TransactionType nType, final double nAmount, final String sCashbackAmount, int decimalPlaces) {
        if (PaymentController.debug) {
            Log.d(LOG_TAG, "setAmount " + nType + " " + nAmount + ", " + sCashbackAmount + ", " + this.decimalPlaces);
        }

        // Only stores the values; nothing is sent to the reader until it calls onRequestSetAmount.
        // SALE maps to GOODS, RETURN and CANCEL map to REFUND, and any other or null type leaves
        // transactionType null.
        amount = nAmount;
        transactionInfo = sCashbackAmount;
        this.decimalPlaces = decimalPlaces;
        if (nType != null) {
            switch (nType) {
                case SALE:
                    transactionType = QPOSService.TransactionType.GOODS;
                    break;
                case RETURN:
                case CANCEL:
                    transactionType = QPOSService.TransactionType.REFUND;
                    break;
                default:
                    transactionType = null;
                    break;
            }
        } else {
            transactionType = null;
        }
    }

    @Override
    public void showMessage(String sXMLConfig) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "setXmlConfig\n" + sXMLConfig);
        }

        // Forwards the text argument to the reader's EMV configuration update.
        posService.updateEmvConfig(sXMLConfig);
    }

    @Override
    public boolean isConnected() {
        // Reports true during a pause reset even if the link state is unknown. The no-device retry
        // threads therefore do not start a connect while the reset runs.
        return resetting || posService.isQposPresent();
    }

    @Override
    public void showError(String currency) {
        // Stored as the currency used for the amount icon in onRequestSetAmount.
        this.currency = currency;
    }

    @Override
    public void restartTransaction(final IReaderHandler.TransactionType type, final double newAmount, final String cashBackAmount, int decimalPlaces) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "StartEMVTransaction " + type);
        }

        // Records the transaction first so that onRequestSetAmount, which the reader calls during
        // the EMV flow, finds the new amount and type.
        beginTransaction(type, newAmount, cashBackAmount, decimalPlaces);
        posService.doEmvApp(QPOSService.EmvOption.START);
    }

    @Override
    public void ejectCard() {
        // Clearing awaitingUser makes later cancel results call onStopped instead of reporting
        // CANCEL. It also stops onTradeCancelled from reporting TERMINATED.
        awaitingUser = false;
    }

    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable decodeData) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onDoTradeResult: " + result.toString());
        }

        // A trade result ends the card check. Zeroing the counter also suppresses any pending
        // scheduleRetry notification.
        retryCount = 0;

        if (decodeData != null) {
            Set<String> set = decodeData.keySet();
            for (String key : set) {
                if (PaymentController.debug) {
                    Log.d(LOG_TAG, key + " : " + (String) decodeData.get(key));
                }
            }
        } else {
            Log.d(LOG_TAG, "decodeData is NULL!");
        }

        if (listener != null) {
            if (decodeData != null) {
                // The last four digits come from the masked PAN, for example "123456******7890"
                // gives "7890". A masked PAN of four characters or fewer leaves last null.
                String pan = (String) decodeData.get("hashPan");
                String last = null;
                String maskedPan = (String) decodeData.get("maskedPAN");
                if (maskedPan != null && maskedPan.length() > 4) {
                    last = maskedPan.substring(maskedPan.length() - 4);
                }

                // Reports the card identity through onMessageUpdate unless swipeOnly is set. In
                // emvMode, the result handling ends here once the card is identified.
                if (!swipeOnly && (StringUtils.isNotEmpty(pan) || StringUtils.isNotEmpty(last))) {
                    cardRead = true;
                    listener.onMessageUpdate(pan, last);
                    if (emvMode) {
                        return;
                    }
                }
            }

            // In emvMode, any result other than ICC ends here. NONE first reports CARD_TIMEOUT and
            // then, because NONE is not BAD_SWIPE, also reports onCardInserted. BAD_SWIPE reports
            // only the bad swipe event.
            if (emvMode && result != QPOSService.DoTradeResult.ICC) {
                if (result == QPOSService.DoTradeResult.NONE) {
                    listener.onReaderEvent(ReaderListener.ReaderEvent.CARD_TIMEOUT);
                }

                if (result == QPOSService.DoTradeResult.BAD_SWIPE) {
                    listener.onReaderEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
                } else {
                    listener.onCardInserted();
                }
                return;
            }
        }

        // Outside emvMode, a NONE result is reported as a card timeout only while a transaction is
        // pending.
        if (result == QPOSService.DoTradeResult.NONE) {
            if (transactionPending && listener != null) {
                listener.onReaderEvent(ReaderListener.ReaderEvent.CARD_TIMEOUT);
            }
            return;
        }

        //检查到卡
        if (result == QPOSService.DoTradeResult.ICC) {
            // With tapEnabled false, a chip card is refused with EMV_NOT_ALLOWED. In emvMode the
            // EMV flow starts. Otherwise a pending transaction asks the listener for a PIN.
            if (!tapEnabled) {
                if (listener != null) {
                    listener.onTransactionResult(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
                }
            } else if (emvMode) {
                posService.doEmvApp(QPOSService.EmvOption.START);
            } else if (transactionPending && listener != null) {
                listener.onPinRequested();
            }
            return;
        }

        if (result == QPOSService.DoTradeResult.NOT_ICC) {
            if (!tapEnabled) {
                if (listener != null) {
                    listener.onTransactionResult(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
                }
            } else if (listener != null) {
                listener.onTransactionResult(ReaderListener.TransactionResult.NOT_ICC, null);
            }
            return;
        }

        //刷卡不合规
        if (result == QPOSService.DoTradeResult.BAD_SWIPE) {
            if (listener != null) {
                listener.onReaderEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
            }
            // Unless a subclass skips device info, the check restarts right after a bad swipe, and
            // retryCount grows by one up to 5.
            if (isDeviceInfoSkipped()) {
                return;
            }
            startCardCheck();
            return;
        }

        //刷卡了
        if (result == QPOSService.DoTradeResult.MCR) {
            String msg;
            // The swipe-only path shows the masked PAN. The other path needs decodeData with a
            // formatID entry, because formatID.equals is called directly.
            if (swipeOnly) {
                msg = (String) decodeData.get("maskedPAN");
                if (listener != null) {
                    listener.onDisplayMessage(msg);
                }
            } else {
                String formatID = (String) decodeData.get("formatID");
                String encTrack2 = (String) decodeData.get("encTrack2");
                String encTrack1 = (String) decodeData.get("encTrack1");
                String trackksn = (String) decodeData.get("trackksn");

                // encTrack1, encTrack2 and trackksn are read for every format; the branches also
                // fill their own local values.
                if (formatID.equals("31") || formatID.equals("40") || formatID.equals("37") || formatID.equals("17") || formatID.equals("11") || formatID.equals("10")) {
                    String maskedPAN = (String) decodeData.get("maskedPAN");
                    String expiryDate = (String) decodeData.get("expiryDate");
                    String cardholderName = (String) decodeData.get("cardholderName");
                    String serviceCode = (String) decodeData.get("serviceCode");
                    String trackblock = (String) decodeData.get("trackblock");
                    String psamId = (String) decodeData.get("psamId");
                    String posId = (String) decodeData.get("posId");
                    String pinblock = (String) decodeData.get("pinblock");
                    String macblock = (String) decodeData.get("macblock");
                    String activateCode = (String) decodeData.get("activateCode");
                    String trackRandomNumber = (String) decodeData.get("trackRandomNumber");

                } else if (formatID.equals("FF")) {
                    String type = (String) decodeData.get("type");
                    String encTrack12 = (String) decodeData.get("encTrack1");
                    String encTrack22 = (String) decodeData.get("encTrack2");
                    String encTrack32 = (String) decodeData.get("encTrack3");

                } else {
                    String maskedPAN1 = (String) decodeData.get("maskedPAN");
                    String expiryDate1 = (String) decodeData.get("expiryDate");
                    String cardholderName1 = (String) decodeData.get("cardholderName");
                    String serviceCode1 = (String) decodeData.get("serviceCode");
                    String track1Length = (String) decodeData.get("track1Length");
                    String track2Length = (String) decodeData.get("track2Length");
                    String track3Length = (String) decodeData.get("track3Length");
                    String encTracks = (String) decodeData.get("encTracks");
                    encTrack1 = (String) decodeData.get("encTrack1");
                    encTrack2 = (String) decodeData.get("encTrack2");
                    trackksn = (String) decodeData.get("trackksn");
                    String encTrack3 = (String) decodeData.get("encTrack3");
                    String partialTrack = (String) decodeData.get("partialTrack");
                    String pinKsn = (String) decodeData.get("pinKsn");
                    String trackksn1 = (String) decodeData.get("trackksn");
                    String pinBlock = (String) decodeData.get("pinBlock");
                    String encPAN = (String) decodeData.get("encPAN");
                    String trackRandomNumber1 = (String) decodeData.get("trackRandomNumber");
                    String pinRandomNumber = (String) decodeData.get("pinRandomNumber");
                }
                if (listener != null) {
                    // The three track fields are joined as trackksn, encTrack2, ";" and encTrack1.
                    // For example "K", "T2" and "T1" give "KT2;T1", and a missing field appears as
                    // the text "null" through string concatenation.
                    listener.onError(trackksn + encTrack2 + ";" + encTrack1);
                }
            }
            return;
        }

        // && binds tighter than ||, so this matches NFC_ONLINE, NFC_OFFLINE, or NFC_DECLINED only
        // for a REFUND. An NFC_DECLINED on a GOODS sale skips this block and is reported as
        // DECLINED below.
        if (result == QPOSService.DoTradeResult.NFC_ONLINE ||
                result == QPOSService.DoTradeResult.NFC_OFFLINE ||
                result == QPOSService.DoTradeResult.NFC_DECLINED && transactionType == QPOSService.TransactionType.REFUND) {

            if (listener != null && !emvMode) {
                listener.onTimeout();
            }

            // The NFC batch data's "tlv" entry becomes the data sent to the host. decodeData must
            // be non-null here, because the PIN fields are read from it.
            Hashtable<String, String> nfcBatchData = posService.getNFCBatchData();
            if (nfcBatchData != null) {
                Set<String> set = nfcBatchData.keySet();
                for (String key : set) {
                    if (PaymentController.debug) {
                        Log.d(LOG_TAG, key + " " + nfcBatchData.get(key));
                    }
                }

                String tlvData = nfcBatchData.get("tlv");
                final String pinKsn = (String) decodeData.get("pinKsn");
                final String pinBlock = (String) decodeData.get("pinBlock");
                if (StringUtils.isNotEmpty(pinKsn)) {
                    // Appends tag C1 with a one-byte length equal to half the hex length, written
                    // as two uppercase hex digits. For example, a 20-character KSN adds "C10A"
                    // followed by the KSN.
                    tlvData += String.format("C1%02X%s", pinKsn.length() / 2, pinKsn);
                }

                if (StringUtils.isNotEmpty(pinBlock)) {
                    // Appends tag C7 in the same way. A 16-character PIN block adds "C708"
                    // followed by the block.
                    tlvData += String.format("C7%02X%s", pinBlock.length() / 2, pinBlock);
                }

                final String data = tlvData;

                // requestInput may block while the host is contacted, so it runs on a new thread.
                // A reply starting with "8A023030", in any letter case, is reported as APPROVED;
                // any other reply, including null, is reported as DECLINED. Exceptions are printed
                // only in debug builds.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String result = (listener == null ? null : listener.requestInput(data));
                            if (result != null && result.toUpperCase().startsWith("8A023030")) {
                                listener.onTransactionResult(ReaderListener.TransactionResult.APPROVED, data);
                            } else {
                                listener.onTransactionResult(ReaderListener.TransactionResult.DECLINED, data);
                            }
                        } catch (Exception ex) {
                            if (PaymentController.debug) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }).start();
            } else {
                // When no batch data is available, the problem is only logged and no result
                // reaches the listener.
                Log.d(LOG_TAG, "NFC batch data is NULL");
            }
            return;
        }

        if (result == QPOSService.DoTradeResult.NFC_DECLINED) {
            listener.onTransactionResult(ReaderListener.TransactionResult.DECLINED, null);
            return;
        }

        if (result == QPOSService.DoTradeResult.TRY_ANOTHER_INTERFACE) {
            listener.onReaderEvent(ReaderListener.ReaderEvent.TRY_ANOTHER_INTERFACE);
            // After the event, a new card check starts 3 seconds later through cancel(), as long
            // as the reader is still running then.
            new Handler(Looper.getMainLooper()).postDelayed(this::cancel, 3000);
            return;
        }

        if (result == QPOSService.DoTradeResult.PLS_SEE_PHONE) {
            listener.onReaderEvent(ReaderListener.ReaderEvent.SEE_PHONE);
            // Shows the see-phone event, then re-announces waiting for the user 3 seconds later
            // unless a new result arrives first.
            scheduleRetry();
            return;
        }

        if (result == QPOSService.DoTradeResult.CARD_NOT_SUPPORT) {
            listener.onTransactionResult(ReaderListener.TransactionResult.CARD_NOT_SUPPORTED, null);
            return;
        }

        // Any result not handled above is reported as DECLINED.
        listener.onTransactionResult(ReaderListener.TransactionResult.DECLINED, null);
    }


    @Override
    public void onError(QPOSService.Error errorState) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onError: " + errorState.toString());
        }

        // A command timeout during an open card check clears the counter. With no user transaction
        // it ends as CARD_TIMEOUT. With a user transaction awaiting, it falls through to the
        // pending-transaction handling at the end.
        if (errorState == QPOSService.Error.CMD_TIMEOUT && retryCount > 0) {
            retryCount = 0;
            if (!awaitingUser) {
                if (listener != null) {
                    listener.onReaderEvent(ReaderListener.ReaderEvent.CARD_TIMEOUT);
                }
                return;
            }
        }

        // On a link timeout, this drops the connection, waits 500 ms on the calling thread and
        // reconnects. connect adds its own 2-second delay before dialling.
        if (errorState == QPOSService.Error.TIMEOUT && !stopped && !paused) {
            disconnect();
            try {
                Thread.sleep(500);
                connect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

        if (errorState == QPOSService.Error.INPUT_INVALID) {
            if (listener != null) {
                listener.onTransactionResult(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
            }
            return;
        }

        // Any other error ends a pending transaction once, since the flag is cleared. The listener
        // first gets onCardInserted, and gets an ERROR result only when a user transaction is
        // awaiting.
        if (transactionPending) {
            transactionPending = false;
            if (listener != null) {
                listener.onCardInserted();

                if (awaitingUser) {
                    listener.onTransactionResult(ReaderListener.TransactionResult.ERROR, null);
                }
            }
        }
    }

    @Override
    public void onFinishMifareCardResult(boolean arg0) {

    }


    @Override
    public void onQposIdResult(Hashtable posIdTable) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onQposIdResult");
        }

        // posId is kept until onQposInfoResult adds it to the reader info. This callback is the
        // second step of the chain onRequestQposConnected, getQposId, getQposInfo.
        if (posIdTable.containsKey("posId")) {
            posId = (String) posIdTable.get("posId");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取qpos的硬件信息
                if (stopped || paused) {
                    return;
                }
                posService.getQposInfo();
            }
        }).start();
    }

    @Override
    public void onQposInfoResult(Hashtable posInfo) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onQposInfoResult");
        }
        // The previous info object is cleared before it is replaced. A null table leaves that
        // cleared object as qposInfo.
        if (qposInfo != null) {
            qposInfo.clear();
        }
        if (posInfo != null) {
            String firmwareVersion = (String) posInfo.get("firmwareVersion");
            qposInfo = new ReaderInfo(posInfo);

            if (firmwareVersion != null) {
                qposInfo.setFirmwareVersion(firmwareVersion);
            }
            if (posId != null) {
                qposInfo.setPosId(posId);
            }
        }

        if (!isDeviceInfoSkipped()) {
            try {
                // Battery text such as "85%" becomes 85. A missing value gives "", which fails to
                // parse and is ignored without a battery event. Values below 10 also raise
                // LOW_BATTERY.
                String voltage = posInfo.get("batteryPercentage") == null ? "" : (String) posInfo.get("batteryPercentage");
                int percent = Integer.parseInt(voltage.replace("%", ""));
                if (listener != null) {
                    listener.onBatteryLevel(percent);
                    if (percent < 10) {
                        listener.onReaderEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
                    }
                }
            } catch (NumberFormatException ex) {
            }
        }

        // The reader info is delivered through onCardRead with true, and only while the reader
        // counts as connected.
        if (isConnected()) {
            if (listener != null) {
                listener.onCardRead(true, qposInfo);
            }
        }
    }

    @Override
    public void onReadMifareCardResult(Hashtable arg0) {

    }

    @Override
    public void onRequestBatchData(String tlv) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestBatchData");
        }

        // Kept for the next onRequestTransactionResult, which passes it with every mapped result.
        batchData = tlv;
    }

    @Override
    public void onRequestDisplay(final QPOSService.Display displayMsg) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestDisplay : " + displayMsg);
        }

        // A PIN-entry display counts as a pending PIN only during a user transaction. Otherwise
        // onReturnGetPinResult ignores the PIN result.
        if (awaitingUser && displayMsg == QPOSService.Display.INPUT_PIN_ING) {
            pinPending = true;
        }

        if (displayMsg == QPOSService.Display.PlEASE_TAP_CARD_AGAIN && listener != null) {
            listener.onReaderEvent(ReaderListener.ReaderEvent.TAP_AGAIN);
        }
    }

    @Override
    public void onRequestFinalConfirm() {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestFinalConfirm");
        }

        // The final confirmation is answered yes automatically, and the transaction is marked as
        // awaiting the user.
        awaitingUser = true;
        posService.finalConfirm(true);
    }

    @Override
    public void onRequestIsServerConnected() {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestIsServerConnected");
        }

        // The reader is told the server is reachable without any check here.
        posService.isServerConnected(true);
    }

    @Override
    public void onRequestNoQposDetected() {
        // connecting is cleared before the stopped check, so connect can run again after a later
        // resume or start.
        connecting = false;

        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestNoQposDetected");
        }

        if (listener != null) {
            listener.onCardPresence(false);
        }

        // Retries after 2.5 seconds on a new thread, and only if the reader is still running and
        // not connected. Added to connect's own 2-second wait, attempts come roughly every 4.5
        // seconds plus the dial time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!stopped && !paused && !isConnected()) {
                    connect();
                }
            }
        }).start();
    }

    @Override
    public void onRequestNoQposDetectedUnbond() {
        // Handled the same way as onRequestNoQposDetected: presence is reported false and a
        // delayed reconnect is tried.
        connecting = false;

        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestNoQposDetectedUnbond");
        }

        if (listener != null) {
            listener.onCardPresence(false);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!stopped && !paused && !isConnected()) {
                    connect();
                }
            }
        }).start();
    }

    @Override
    public void onRequestOnlineProcess(final String sTlv) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestOnlineProcess");
        }

        // Tags are looked up by the numbers 208 and 196. pan takes tag 208's value, and last takes
        // the final four characters of tag 196. If tag 208 is absent, or parsing throws, the
        // values stay as far as they were set, starting from "".
        awaitingUser = true;

        String last = "";
        String pan = "";

        if (StringUtils.isNotEmpty(sTlv)) {
            try {
                byte[] data = Hex.decode(sTlv);
                ResponseMessage msg = MessageField.parse(data);
                if (msg.find(208) != null) {
                    pan = msg.find(208).getValue();

                    MessageField tag05 = msg.find(196);
                    last = tag05.getValue().substring(tag05.getValue().length() - 4);
                }
            } catch (Exception ex) {
                if (PaymentController.debug) {
                    ex.printStackTrace();
                }
            }
            // The card identity is reported here only if onDoTradeResult has not already reported
            // it.
            if (listener != null && !cardRead) {
                listener.onMessageUpdate(pan, last);
            }
            // In emvMode, the online step is not run. The card is marked as read and the trade is
            // cancelled, and the resulting transaction result is then dropped because cardRead is
            // set.
            if (emvMode) {
                cardRead = true;
                posService.cancelTrade();
                return;
            }
        }

        // requestInput can block while the host answers, so it runs off the callback thread. The
        // reply is returned to the reader, and it is null when there is no listener or the call
        // throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    if (listener != null) {
                        result = listener.requestInput(sTlv);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                posService.sendOnlineProcessResult(result);
            }
        }).start();
    }

    @Override
    public void onRequestQposConnected() {
        // Clearing connecting lets later connect calls dial again.
        connecting = false;

        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestQposConnected");
        }

        if (listener != null) {
            listener.onCardPresence(true);
        }

        if (listener != null) {
            listener.onCancelled();
        }

        // The format ID is set before the ID and info chain starts.
        posService.setFormatId("0000");

        // After 500 ms the reader ID is requested. onQposIdResult then asks for the info, and
        // onQposInfoResult reports it.
        if (posService != null) {
            //得到详细信息 onQposIdResult
            final Thread t = new Thread(new Runnable() {

                public void run() {
                    try {
                        Thread.sleep(500);
                        if (stopped || paused) {
                            return;
                        }
                        posService.getQposId();

                    } catch (Exception localException) {
                        Log.e(LOG_TAG, localException.toString());

                    }
                }
            });
            t.start();
        }

    }

    @Override
    public void onRequestQposDisconnected() {
        // Only presence is reported here. No reconnect is scheduled from this callback.
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestQposDisconnected");
        }

        if (listener != null) {
            listener.onCardPresence(false);
        }
    }

    @Override
    public void onRequestSelectEmvApp(final ArrayList appNameList) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestSelectEmvApp");
        }

        // The selection runs on a new thread because selectApplication waits for the user.
        awaitingUser = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    int selectedIndex = -1;

                    // MIR应用（AID A000000658 或名称以mir开头）单独收集，其余去掉AID后缀
                    LinkedHashMap<Integer, String> nameMap = new LinkedHashMap<>();
                    // Entries whose AID begins with A000000658, and entries not of the "name-AID"
                    // form that begin with "mir" in any case, are collected under their original
                    // index. Other matching entries with a name are renamed in place to that name.
                    // Example: "A-0123456789", "B-A000000658FF" and "mir pay" give the list "A",
                    // "B-A000000658FF", "mir pay" and the collected entries 1 → "B" and 2 → "mir
                    // pay".
                    for (int i = 0; i < appNameList.size(); i++) {
                        String nameEntry = (String) appNameList.get(i);
                        try {
                            Matcher matcher = aidPattern.matcher(nameEntry);
                            if (matcher.matches()) {
                                String entryName = matcher.group(1);
                                String aid = matcher.group(2);
                                if (aid != null && aid.toUpperCase().startsWith("A000000658")) {
                                    nameMap.put(i, entryName);
                                } else if (StringUtils.isNotEmpty(entryName)) {
                                    appNameList.set(i, entryName);
                                }
                            } else if (nameEntry.toLowerCase(Locale.ROOT).startsWith("mir")) {
                                nameMap.put(i, nameEntry);
                            }
                        } catch (Exception ex) {
                            if (PaymentController.debug) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // When anything was collected, only the collected names are offered. In the
                    // example the user sees "B" and "mir pay".
                    List<String> selectionList = nameMap.size() > 0 ? new ArrayList<>(nameMap.values()) : appNameList;
                    //弹窗选择
                    selectedIndex = listener.selectApplication(selectionList);

                    // A pick in the reduced list is mapped back through the insertion-ordered
                    // keys. In the example, pick 1 becomes original index 2.
                    if (selectionList != appNameList && selectedIndex >= 0 && selectedIndex < selectionList.size()) {
                        // 映射回原始列表的索引
                        Integer[] keyArray = nameMap.keySet().toArray(new Integer[0]);
                        selectedIndex = keyArray[selectedIndex];
                    }

                    if (PaymentController.debug) {
                        Log.d(LOG_TAG, "onRequestSelectEmvApp result = " + selectedIndex);
                    }
                    // A returned 9999 or any negative index is handled as a cancel. The app
                    // selection is cancelled, and a 5-second task then ends the trade through
                    // onTradeCancelled unless a transaction result or cancellation arrives first.
                    if (selectedIndex == 9999 || selectedIndex < 0) {
                        posService.cancelSelectEmvApp();
                        if (PaymentController.debug) {
                            Log.d(LOG_TAG, "onRequestSelectEmvApp canceled");
                        }

                        if (emvTimeoutTask != null) {
                            emvTimeoutTask.cancel();
                        }

                        emvTimeoutTask = new TimerTask() {
                            // The field is cleared only if it still points at this task, so
                            // cancelling an old task does not drop a newer one.
                            @Override
                            public boolean cancel() {
                                if (emvTimeoutTask == this) emvTimeoutTask = null;
                                return super.cancel();
                            }


                            @Override
                            public void run() {
                                if (PaymentController.debug) {
                                    Log.w(LOG_TAG, "timed emv termination");
                                }
                                onTradeCancelled();
                                if (emvTimeoutTask == this) emvTimeoutTask = null;
                            }
                        };
                        timer.schedule(emvTimeoutTask, 5000);
                    } else {
                        posService.selectEmvApp(selectedIndex);
                        if (PaymentController.debug) {
                            Log.d(LOG_TAG, "onRequestSelectEmvApp selected");
                        }
                    }
                } else if (PaymentController.debug) {
                    Log.d(LOG_TAG, "onRequestSelectApplication readerListener = null");
                }
            }
        }).start();
    }

    @Override
    public void onRequestSetAmount() {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestSetAmount");
        }

        // The amount becomes minor units with HALF_UP rounding. For example, 10.5 with 2 decimal
        // places gives unscaled 1050, sent as "1050". A zero amount cancels the amount request and
        // reports ZERO_TRAN_EMV.
        if (amount != 0) {
            //金额
            String amountStr = String.format(Locale.ENGLISH, "%d", new BigDecimal(amount).setScale(decimalPlaces, RoundingMode.HALF_UP).unscaledValue().longValue());

            // RUB uses a one-character string made from the byte 0x04, CAD uses "C$", and any
            // other code is shown as the code itself.
            if (currency.equalsIgnoreCase("RUB")) {
                try {
                    posService.setAmountIcon(new String(new byte[]{0x04}, "UTF-8"));
                } catch (Exception ex) {
                    if (PaymentController.debug) {
                        ex.printStackTrace();
                    }
                }
            } else if (currency.equalsIgnoreCase("CAD")) {
                posService.setAmountIcon("C$");
            } else {
                posService.setAmountIcon(currency);
            }

            // The stored transactionInfo is sent with a "0" in front, for example "12" becomes
            // "012". A null transaction type is passed through unchanged.
            posService.setAmount(amountStr, "0", "0" + transactionInfo, transactionType);
        } else {
            posService.cancelSetAmount();
            if (listener != null) {
                listener.onTransactionResult(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
            }
        }
    }


    @Override
    public void onRequestSetPin() {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestSetPin");
        }

        if (listener != null) {
            // A PIN request from the reader is only passed on as onReady; no PIN is sent to the
            // reader here.
            listener.onReady();
        }
    }

    @Override
    public void onRequestTime() {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestTime");
        }

        // Local time as fourteen digits, from the four-digit year down to seconds, in the device's
        // current time zone.
        String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        posService.sendTime(terminalTime);
    }

    @Override
    public void onRequestTransactionLog(String tlv) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestTransactionLog");
        }
    }

    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult result) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestTransactionResult : " + result);
        }

        // Any result stops a pending EMV termination task, so the timed onTradeCancelled does not
        // fire after a real outcome.
        TimerTask task = emvTimeoutTask;
        if (task != null) {
            task.cancel();
        }

        // With no user transaction, or in emvMode, a CANCEL becomes onStopped. In emvMode a result
        // that arrives after the card was identified is dropped; otherwise onCardInserted comes
        // first and the result is then mapped below.
        if (!awaitingUser || emvMode) {
            if (result == QPOSService.TransactionResult.CANCEL) {
                if (listener != null) {
                    listener.onStopped();
                }
                return;
            }

            if (emvMode) {
                if (cardRead) {
                    return;
                }
                if (listener != null) {
                    listener.onCardInserted();
                }
            }
        }

        transactionPending = false;
        if (listener == null) {
            return;
        }

        // NFC_TERMINATED, TERMINATED and FALLBACK all map to TERMINATED, and unlisted results map
        // to DECLINED. batchData, possibly null, goes with each result.
        switch (result) {
            case APPROVED:
                listener.onTransactionResult(ReaderListener.TransactionResult.APPROVED, batchData);
                break;
            //卡被阻止或无emv应用程序。
            case CARD_BLOCKED_OR_NO_EMV_APPS:
                listener.onTransactionResult(ReaderListener.TransactionResult.CARD_BLOCKED, batchData);
                break;
            case NOT_ICC:
                listener.onTransactionResult(ReaderListener.TransactionResult.NOT_ICC, batchData);
                break;
            case SELECT_APP_FAIL:
                listener.onTransactionResult(ReaderListener.TransactionResult.SELECT_APP_FAIL, batchData);
                break;
            case DEVICE_ERROR:
                listener.onTransactionResult(ReaderListener.TransactionResult.DEVICE_ERROR, batchData);
                break;
            case NFC_TERMINATED:
                listener.onTransactionResult(ReaderListener.TransactionResult.TERMINATED, batchData);
                break;
            case TERMINATED:
                listener.onTransactionResult(ReaderListener.TransactionResult.TERMINATED, batchData);
                break;
            case CARD_NOT_SUPPORTED:
                listener.onTransactionResult(ReaderListener.TransactionResult.CARD_NOT_SUPPORTED, batchData);
                break;
            case MISSING_MANDATORY_DATA:
                listener.onTransactionResult(ReaderListener.TransactionResult.MISSING_MANDATORY_DATA, batchData);
                break;
            case CAPK_FAIL:
                listener.onTransactionResult(ReaderListener.TransactionResult.CAPK_FAIL, batchData);
                break;
            case INVALID_ICC_DATA:
                listener.onTransactionResult(ReaderListener.TransactionResult.INVALID_ICC_DATA, batchData);
                break;
            case FALLBACK:
                listener.onTransactionResult(ReaderListener.TransactionResult.TERMINATED, batchData);
                break;
            case CANCEL:
                if (awaitingUser) {
                    listener.onTransactionResult(ReaderListener.TransactionResult.CANCEL, batchData);
                } else {
                    listener.onStopped();
                }
                break;
            default:
                listener.onTransactionResult(ReaderListener.TransactionResult.DECLINED, batchData);
                break;
        }
    }

    @Override
    public void onRequestWaitingUser() {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onRequestWaitingUser");
        }

        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void onReturnAnalyseDigEnvelop(String externalAuth) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onReturnAnalyseDigEnvelop " + externalAuth);
        }
    }

    @Override
    public void onReturnCustomConfigResult(boolean success, String config) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.i(LOG_TAG, "onReturnCustomConfigResult " + success + " " + config);
        }

        if (listener != null) {
            // A successful configuration result is reported as connected with no text. A failure
            // is reported with the configuration text returned by the reader.
            if (success) {
                listener.onConnectionChanged(true, null);
            } else {
                listener.onConnectionChanged(false, config);
            }
        }
    }

    @Override
    public void onReturnGetPinResult(Hashtable result) {
        //输入密码时才会调用
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onReturnGetPinResult");
        }

        // Only a PIN that this class marked as pending is forwarded. The KSN and PIN block are
        // passed as one string through onWarning, and the flag is cleared so a repeated result is
        // ignored.
        if (listener != null && pinPending) {
            pinPending = false;
            listener.onWarning((String) result.get("pinKsn") + (String) result.get("pinBlock"));
        }
    }

    @Override
    public void onReturnUpdateIPEKResult(boolean arg0) {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "onReturnUpdateIPEKResult " + arg0);
        }
    }

    @Override
    public void onSearchMifareCardResult(Hashtable cardInfo) {
        // Only logs each entry. This runs even while stopped or paused.
        if (cardInfo != null) {
            Set<String> set = cardInfo.keySet();
            for (String key : set) {
                logMifare(key + " : " + (String) cardInfo.get(key));
            }
        }
    }

    @Override
    public void onTradeCancelled() {
        // The timer is cancelled and retryCount cleared before the stopped check, so a
        // cancellation during teardown still stops both.
        TimerTask task = emvTimeoutTask;
        if (task != null) {
            task.cancel();
        }

        retryCount = 0;
        if (stopped || paused) {
            return;
        }

        Log.i(LOG_TAG, "onTradeCancelled");
        // TERMINATED is reported once per user transaction, since awaitingUser is cleared here.
        if (awaitingUser) {
            awaitingUser = false;
            if (listener != null) {
                listener.onTransactionResult(ReaderListener.TransactionResult.TERMINATED, null);
            }
        }
    }

    @Override
    public void onVerifyMifareCardResult(boolean arg0) {

    }

    @Override
    public void onWriteMifareCardResult(boolean arg0) {

    }

    @Override
    public void pause() {
        if (stopped || paused) {
            return;
        }

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "Pause");
        }
        // paused is set before the cancels below, so callbacks they trigger return early.
        paused = true;


        if (isConnected()) {
            posService.cancelPin();
            posService.cancelSetAmount();
            posService.cancelSelectEmvApp();
        }

        // resetting is set before the thread starts, so isConnected stays true and requestQposInfo
        // waits. The thread cancels the trade, resets the reader status and holds the flag for 3
        // more seconds. The finally block clears it even if a call throws.
        if (!resetting && isConnected()) {
            resetting = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (PaymentController.debug) {
                            Log.d(LOG_TAG, "start reset");
                        }

                        if (isConnected()) {
                            resetting = true;
                            posService.cancelTrade();
                            posService.resetQPosStatus();
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } finally {
                        if (PaymentController.debug) {
                            Log.d(LOG_TAG, "finish reset");
                        }
                        resetting = false;
                    }
                }
            }, "QposResetThread").start();
        }
    }


    @Override
    public void start() {
        // A running reader is only resumed if paused. A second start does not register the
        // listener again or reconnect.
        if (!stopped) {
            if (paused) {
                reset();
            }
            return;
        }

        // Clears the stored amount, cashback and type, and sets 2 decimal places, so no values
        // from an earlier session reach the reader.
        startTransaction(null, 0, null, 2);

        // Callbacks are registered before connect, so the connected or no-device callback reaches
        // this instance.
        posService.initListener(this);

        paused = false;
        mixedMode = false;
        retryCount = 0;
        transactionPending = true;
        // stopped is cleared last. The connect thread checks it after its 2-second delay and needs
        // to see the reader as running.
        stopped = false;

        if (PaymentController.debug) {
            Log.d(LOG_TAG, "Started");
        }

        connect();
    }

    @Override
    public void stop() {
        if (stopped) {
            return;
        }

        // stopped is set first so that callbacks triggered by the cancels below return early and
        // report nothing.
        stopped = true;
        retryCount = 0;
        mixedMode = false;
        transactionPending = false;
        awaitingUser = false;
        pinPending = false;
        batchData = null;

        startTransaction(null, 0, null, 2);

        // Every pending reader request is cancelled and the status reset before the link is
        // dropped.
        if (isConnected()) {
            posService.cancelTrade();
            posService.cancelPin();
            posService.cancelSelectEmvApp();
            posService.cancelSetAmount();
            posService.resetQPosStatus();
        }

        disconnect();
        if (PaymentController.debug) {
            Log.d(LOG_TAG, "Stopped");
        }
    }

    protected synchronized void connect() {
        // Only one connect attempt runs at a time. connecting is cleared by the connected and
        // no-device callbacks, or below when the reader was stopped or paused during the wait
        // or no Bluetooth address is set.
        if (connecting) {
            return;
        }

        Log.d(LOG_TAG, "Connect");
        // The attempt waits 2 seconds under lock, which also lets a disconnect's hold finish, and
        // then checks again that the reader is still running. The outcome arrives through
        // onRequestQposConnected or one of the no-device callbacks.
        connecting = true;
        new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    if (!stopped && !paused) {
                        if (StringUtils.isNotEmpty(bluetoothAddress)) {
                            posService.connectBluetoothDevice(true, 25, 3, bluetoothAddress);
                        } else {
                            connecting = false;
                            if (listener != null) {
                                listener.onCardPresence(false);
                            }
                        }
                    } else {
                        connecting = false;
                    }
                }
            }
        }).start();
    }

    protected void disconnect() {
        // With an address, the link is dropped and a thread holds lock for 2 seconds, which delays
        // any connect started meanwhile. Without an address, the listener is told there is no
        // reader.
        if (StringUtils.isNotEmpty(bluetoothAddress)) {
            posService.disconnectBT();
            final Thread t = new Thread(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();

                        }
                    }
                }
            });
            t.start();
        } else if (listener != null) {
            listener.onCardPresence(false);
        }
    }
}
