/*
 * A terminal service that extends QPOSService and holds, in one object, the link, key and
 * transaction state for a card terminal. It also holds private routines that drive that terminal.
 * Most routines first open the link with connectWithRetry(1) and then hand the current link
 * object, pos, to a helper such as emvDataManager, deviceCommandHandler or keyboardTradeHandler.
 * The init methods swap pos for a link singleton (audio, Bluetooth, serial) before those routines
 * run. Static fields carry state across the whole process: a broadcast receiver updates
 * bluetoothConnected, waitForDisconnect polls disconnectState, and doSafetyMode stores the
 * decrypted sessionKey.
 */
package com.gardazo.xpos;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.PowerManager;
import com.gardazo.xpos.utils.AESUtil;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Declared final with a private constructor, so only code inside this class can create an
 * instance.
 */
public final class MPOSService extends QPOSService {
    public static final String TAG = "QPOSService";
    private static final boolean debugEnabled = false;
    /**
     * Held through a SoftReference, so the garbage collector may clear the Handler under memory
     * pressure and get() can then return null.
     */
    static volatile SoftReference<Handler> handlerRef;
    /**
     * Static, so the key that doSafetyMode decrypts is shared by every caller in the process, not
     * by one instance.
     */
    private static byte[] sessionKey;
    private static byte[] secondarySessionKey;
    protected static final int defaultDelay = 350;
    private static final int unsetCode = -1;
    private static final int maxFrameSize = 80;
    private static final int byteBits = 8;
    private static QPOSService.CommunicationMode communicationMode = QPOSService.CommunicationMode.UNKNOW;
    /**
     * Volatile so that a write from one thread is seen by others; isServiceReady treats null as
     * the not-initialised case.
     */
    private static volatile MPOSService instance = null;
    private static BluetoothAdapter bluetoothAdapter = null;
    private static boolean bluetoothConnected = false;
    /**
     * Tracks the Bluetooth link from three broadcast actions. The com.bluetooth action copies its
     * connStatus extra, which defaults to false when absent; the other two always clear the flag.
     * Any other action leaves the flag as it was.
     */
    protected static BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bluetooth".equals(action)) {
                bluetoothConnected = intent.getBooleanExtra("connStatus", false);
            } else if ("com.disbluetooth".equals(action)) {
                bluetoothConnected = false;
            } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                bluetoothConnected = false;
            }
        }
    };
    /**
     * Matches only the com.bluetooth action; the receiver above sees the other two actions only if
     * they are also added to a filter it is registered with.
     */
    private static IntentFilter bluetoothFilter = new IntentFilter("com.bluetooth");
    private static volatile boolean cancelTradeFlag = false;
    private static boolean emvTradeFlag = true;
    private static boolean sdkFlag = false;
    private static QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;
    /**
     * Polled every 10 ms by waitForDisconnect while it is DISCONNECTING; volatile so that a change
     * made on another thread ends the loop.
     */
    private static volatile MPOSService.DisconnectState disconnectState = MPOSService.DisconnectState.UNKNOW;
    private boolean keyLoaded;
    protected DoEmvApp doEmvApp;
    private PosSelfTestCommand selfTestCommand;
    private boolean macEnabled;
    protected TradeHandler tradeHandler;
    private macType macMode;
    private ToneGenerator toneGenerator;
    private boolean quickEmv;
    private KeyboardTradeHandler keyboardTradeHandler;
    private boolean customDisplayShown;
    private String pinBlock;
    protected DeviceCommandHandler deviceCommandHandler;
    private boolean toneEnabled;
    private EmvDataManager emvDataManager;
    private boolean operatingNfc;
    private QPOSService.EmvOption emvOption;
    private MifareHandler mifareHandler;
    private String bluetoothAddress;
    private LedHandler ledHandler;
    private List<BluetoothDevice> bluetoothDevices;
    private CommandHelper commandHelper;
    private String rsaData;
    private ApduSender apduSender;
    private String keyData;
    private UsbDevice usbDevice;
    private Context context;
    private String ksn;
    private CardTypeHandler cardTypeHandler;
    private String macData;
    private String transactionType;
    private SaveCustomParam customParamSaver;
    private String pinKsn;
    private String deviceName;
    private String terminalId;
    private String encData;
    protected boolean isTrading;
    private VPosBluetoothBLE bleDevice;
    private LEDType ledType;
    private GetMifareCard mifareCard;
    private boolean pinRequested;
    private String ledName;
    private LEDDirection ledDirection;
    private DeviceConfig deviceConfig;
    private LEDStatus ledStatus;
    private String responseData;
    private String cardNo;
    private String kcv;
    private int ledOnTime;
    private String track2;
    private String expiryDate;
    private AnalyseDigEnvelopMode digEnvelopMode;
    private int ledOffTime;
    private String signature;
    protected PowerManager.WakeLock wakeLock;
    private String digEnvelopData;
    private int ledRepeat;
    private String pan;
    private String cardHolderName;
    private String rootCert;
    private BuzzerType buzzerType;
    private String udid;
    private String encryptedData;
    private int buzzerOnTime;
    private boolean cardInserted;
    private boolean felicaEnabled;
    private int buzzerOffTime;
    private String tlvData;
    /**
     * Consumed and reset to 0 by sendCardCode, so each value set here affects only the next code
     * sent.
     */
    private int retryCount;
    protected FelicaOpMode felicaOpMode;
    private int buzzerRepeat;
    private String felicaData;
    private int keySlot;
    /**
     * Written by both queryEmvSupport and queryFlagCommand and read by initDeviceSequence;
     * whichever query runs last decides its value.
     */
    private boolean autoReconnect;
    private int keyLength;
    private QPOSService.DoTradeResult doTradeResult;
    private int powerMode;
    private SecureChannelMode secureChannelMode;
    private int slot;
    protected boolean isDownloading;
    private String pinBlockData;
    public Console console;
    private String cardSerialNumber;
    private String appVersion;
    private String firmwareVersion;
    private String hardwareVersion;
    private boolean bootloaderFinished;
    private Hashtable<String, String> resultTable;
    protected int pollCount;
    private String customDisplayString;
    private int icFailTimes;
    private String displayIcon;
    public String initiator;
    private boolean hasAnotherAid;
    protected String transTypeValue;
    private String mailSubject;
    private String terminalSerial;
    private QPOSService.TR31KeyType tr31KeyType;
    private boolean pinBlockInTlv;
    private int keyIndexValue;
    private String cryptKeyName;
    private String bankCardNumber;
    private QPOSService.PosSpLogType posSpLogType;
    private boolean encInTlv;
    protected BLuConfigMode bluConfigMode;
    protected boolean busy;
    private QPOSService.MacKeyType macKeyType;
    private int checkValueLength;
    private String bluConfigValue;
    private boolean pendingFlag;
    private QPOSService.DataKeyType dataKeyType;
    protected boolean isUpdating;
    private String emvTag;
    private QPOSService.MacDataInputType macDataInputType;
    private QPOSService.EMVDataOperation emvDataOperation;
    private QPOSService.DataInputType dataInputType;
    private String pinKey;
    private boolean supportCashBack;
    private String cardDataBuffer;
    /**
     * After doSafetyMode succeeds, holds the hex form of the padded shared secret that served as
     * the AES key.
     */
    private String sharedSecret;
    private boolean safeAuthSuccess;
    private String randomHex;
    private AmountChecker amountChecker;
    private boolean directMode;
    /**
     * Sent to the terminal as decimal ASCII by doSafetyMode.
     */
    private long blindedValue;
    private ApduReader apduReader;
    private boolean emvPolling;
    /**
     * Together with dhPrivateExponent, passed to AESUtil.largeMOD in doSafetyMode to turn the
     * terminal's value into the shared secret.
     */
    private long dhModulus;
    private boolean lastTlvFlag;
    private long dhPrivateExponent;
    private QPOSService.CHECKVALUE_KEYTYPE checkValueKeyType;
    /**
     * Appended to the largeMOD result before the secret is padded to 32 characters.
     */
    private String secretSuffix;
    protected PosExecutor posExecutor;
    private QPOSService.TestCommand testCommand;
    private DataFormat dataFormat = DataFormat.OLD;
    /**
     * Default wait passed to the helpers and to receiveResponse in doSafetyMode; it is also sent
     * in sendPosIdRequest.
     */
    private int timeout = 5;
    private String commandResult = "";
    private String tagList = "";
    private String tagValue = "";
    private HeadsetPlugReceiver headsetReceiver = null;
    private boolean isConnected = false;
    private String transactionTypeCode = "00";
    /**
     * Volatile because handleAmountSetup spins on it; the loop ends only when another thread sets
     * it to true.
     */
    private volatile boolean timeReceived = false;
    private boolean amountReceived = false;
    private boolean pinReceived = false;
    private String pinData = "";
    private String extraData = "";
    private int retryTimes = 0;
    private BroadcastReceiver bluetoothReceiver = null;
    private BleScanner bleScanner = null;
    private int uartDelay = 200;
    private int connectCount = 0;
    private String pinKsnData = "";
    private String amountData = "";
    private int amountType = 0;
    protected boolean isCancelled = false;
    private int lastErrorCode = -1000;
    private String signatureData = "";
    private String certData = "";
    private String certSignature = "";
    private final String firstAidPrefix;
    private final String secondAidPrefix;
    private int maxRetry;
    private QPOSService.UsbOTGDriver usbOtgDriver;
    public Vpos pos;
    private boolean showCustomDisplay;
    private String amount;
    private String cashbackAmount;
    private String terminalTime;
    private String amountExtra;
    private String randomString;
    private String posInfo;
    private String tradeTime;
    private int pinLength;
    private int keyStatus;
    private String transactionKey;
    private String amountIcon;
    private String cardSerial;
    private String keyValue;
    private String keyCheckValue;
    private String apduCommand;
    private String customParamData;
    private int customParamLength;
    private int customParamOffset;
    private int timeoutSeconds;
    private String formatId;
    private String keyIndexHex;
    private boolean emvAutoAppSelect;
    private boolean isCardStatusConfigured;
    private int cardSlot;
    private int keyIndex;
    private String qrCodeX;
    private String qrCodeY;
    private boolean beepEnabled;
    private boolean forceReconnect;
    private boolean autoConnect;
    private boolean isQpos;
    private boolean trkReady;
    private String deviceModel;
    private String firmwareType;
    private int fontSize;
    private int paddingIndex;
    private String mifareData;
    private String blockAddress;
    private String cvmKeyList;
    private int resultCode;
    private boolean isUseOld;
    private QPOSService.CardTradeMode cardTradeMode;
    private boolean needSendAmount;
    private boolean supportAlgorithm;
    private String secondaryData;
    private String tailData;
    private String keyName;
    private String keyAlgorithm;
    private String keyText;
    private boolean usedDefaultDecode;
    protected QPOSService.Error lastError;
    protected QPOSService.Display lastDisplay;
    protected QPOSService.TransactionResult lastTransactionResult;
    protected QPOSService.DoTradeResult lastDoTradeResult;
    private boolean ledFlag;
    private boolean pinRequestFlag;
    private boolean operatingMifare;
    private boolean emvTransactionFlag;
    private int cmdTimeout;
    private int bitCount;
    private String cvmPinData;
    private String cvmKsn;
    private int macEncryptFlag;
    private String padData;
    private QPOSService.PaddingPosition paddingPosition;
    private Character paddingChar;
    private int blockSize;
    private int paddingLength;
    private QPOSService.KeyCryptMode keyCryptMode;
    private QPOSService.KeyUsage keyUsage;
    private boolean checkKcv;
    private boolean useOldMobileAudioDevice;
    protected ResetState resetState;
    private boolean ctlsTransaction;
    private LinkedHashMap<Integer, String[]> pendingCommands;
    private boolean disconnectRequested;
    private boolean downloadFlag;
    private QPOSService.FirmwareStatus firmwareStatus;
    private boolean deviceReady;
    /**
     * Final, so every synchronisation on this object uses the same monitor for the life of the
     * instance.
     */
    private final Object lock;
    private boolean isAutoReconnect;
    private int connectDelayMs;
    protected boolean emvUpdateEnabled;
    private int connectionTimes;

    /**
     * Assigns every default first and calls initHandlers last, so handlers created there see these
     * values rather than Java's zero defaults.
     */
    private MPOSService() {
        firstAidPrefix = "A000000658";
        secondAidPrefix = "A000000152";
        maxRetry = 3;
        usbOtgDriver = QPOSService.UsbOTGDriver.CDCACM;
        pos = null;
        showCustomDisplay = false;
        amount = "";
        cashbackAmount = "";
        terminalTime = "";
        amountExtra = "";
        randomString = "";
        posInfo = "";
        tradeTime = "";
        pinLength = 0;
        keyStatus = 0;
        transactionKey = "";
        amountIcon = "";
        cardSerial = "";
        keyValue = "";
        keyCheckValue = "";
        apduCommand = "";
        customParamData = "";
        customParamLength = 0;
        customParamOffset = 0;
        timeoutSeconds = 60;
        formatId = "";
        keyIndexHex = "";
        emvAutoAppSelect = false;
        isCardStatusConfigured = false;
        cardSlot = 0;
        keyIndex = 0;
        qrCodeX = "";
        qrCodeY = "";
        beepEnabled = true;
        forceReconnect = false;
        autoConnect = true;
        isQpos = false;
        trkReady = false;
        deviceModel = "";
        firmwareType = "";
        fontSize = 0;
        paddingIndex = 0;
        mifareData = "";
        blockAddress = "";
        cvmKeyList = "";
        resultCode = 0;
        isUseOld = false;
        cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
        needSendAmount = false;
        supportAlgorithm = false;
        secondaryData = "";
        tailData = "";
        keyName = "";
        keyAlgorithm = "";
        keyText = "";
        usedDefaultDecode = false;
        lastError = null;
        lastDisplay = null;
        lastTransactionResult = null;
        lastDoTradeResult = null;
        ledFlag = false;
        pinRequestFlag = false;
        operatingMifare = false;
        emvTransactionFlag = false;
        cmdTimeout = 0;
        bitCount = 0;
        cvmPinData = "";
        cvmKsn = "";
        macEncryptFlag = 0;
        padData = "";
        paddingPosition = QPOSService.PaddingPosition.PADDING_RIGHT;
        paddingChar = '0';
        blockSize = 16;
        paddingLength = 0;
        keyCryptMode = QPOSService.KeyCryptMode.AES;
        keyUsage = QPOSService.KeyUsage.AES_CMAC;
        checkKcv = true;
        useOldMobileAudioDevice = true;
        resetState = ResetState.INIT;
        ctlsTransaction = false;
        pendingCommands = null;
        disconnectRequested = false;
        downloadFlag = false;
        firmwareStatus = QPOSService.FirmwareStatus.DEBUG;
        deviceReady = false;
        lock = new Object();
        isAutoReconnect = false;
        connectDelayMs = 500;
        emvUpdateEnabled = true;
        connectionTimes = 0;
        this.initHandlers();
    }

    /**
     * Runs the EMV check only once the link opens; otherwise it does nothing and reports nothing.
     */
    private void runEmvCheck() {
        if (this.connectWithRetry(1)) {
            this.emvDataManager.checkEmv(this.pos, this.timeout);
        }
    }

    /**
     * Sends retryCount as two lower-case hex digits, or "06" when it is zero. For example, 10
     * becomes "a", then "0a", and 255 becomes "ff"; a count above 255 yields three or more digits.
     * The count is cleared afterwards, so the next call sends "06" unless it is set again.
     */
    private void sendCardCode() {
        if (this.connectWithRetry(1)) {
            int count = this.retryCount;
            if (count != 0) {
                String hex = Integer.toHexString(count);
                String code = hex.length() == 1 ? "0" + hex : hex;
                this.keyboardTradeHandler.sendCode(this.pos, this.cardSerial, code);
            } else {
                this.keyboardTradeHandler.sendCode(this.pos, this.cardSerial, "06");
            }

            this.retryCount = 0;
        }
    }

    /**
     * Waits 500 ms after connecting before polling; an interrupt during that wait is only logged,
     * and the poll still runs.
     */
    private void sendEmvPoll() {
        if (this.connectWithRetry(1)) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                Tip.e(e);
            }

            this.emvDataManager.pollEmv(this.pos, this.getTransactionKey(), this.timeout);
        }
    }

    /**
     * Starts an EMV transaction once the amount is confirmed and valid. For transaction type "04"
     * the cashback amount must also pass isValidAmount; for other types the second test just
     * repeats amountValid. transactionType must be non-null because equals is called on it. Each
     * failed check calls openVpos with no display message, except the unconfirmed case, which also
     * reports TERMINATED.
     */
    private void handleAmountSetup() {
        if (this.amountChecker.isConfirmed()) {
            Tip.d("set amount ");
            boolean amountValid = this.checkAmount(this.amount);
            if (amountValid) {
                if (this.transactionType.equals("04") ? this.isValidAmount(this.cashbackAmount) : amountValid) {
                    // Cleared before onRequestTime so that a true left over from an earlier
                    // transaction cannot skip the wait.
                    this.timeReceived = false;
                    this.onRequestTime();

                    // Wait until the terminal time has been supplied.
                    while (!this.timeReceived) {
                        try {
                            Thread.sleep(30L);
                        } catch (InterruptedException e) {
                            // Restores the interrupt status so callers further up can still see
                            // it, then abandons the transaction.
                            Thread.currentThread().interrupt();
                            this.openVpos(this.pos);
                            return;
                        }
                    }

                    // Runs only after the terminal time has arrived, so doEmvApp.start receives
                    // the freshly supplied terminalTime.
                    this.notifyRequestDisplay(QPOSService.Display.PLEASE_WAIT);
                    this.doEmvApp.start(this.amount, this.transactionType, this.terminalTime, this.amountExtra, this.pos, this.cashbackAmount);
                } else {
                    this.openVpos(this.pos);
                }
            } else {
                this.openVpos(this.pos);
            }
        } else {
            this.openVpos(this.pos);
            this.notifyRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
            this.notifyRequestDisplay(QPOSService.Display.REMOVE_CARD);
            this.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
        }

    }

    private void sendDeviceIndex(int index) {
        if (this.connectWithRetry(1)) {
            this.deviceCommandHandler.sendIndex(this.pos, index);
        }

    }

    private void requestDevice() {
        if (this.connectWithRetry(1)) {
            this.deviceCommandHandler.request(this.pos);
        }

    }

    private void sendEmvRequest() {
        if (this.connectWithRetry(1)) {
            this.emvDataManager.requestEmv(this.pos);
        }

    }

    /**
     * queryEmvSupport runs first because it sets autoReconnect, which decides whether
     * isDeviceReady is called; the fixed hex key string is then sent through sendKey on every
     * successful connection.
     */
    private void initDeviceSequence() {
        if (this.connectWithRetry(1)) {
            this.queryEmvSupport();
            if (!this.autoReconnect) {
                this.isDeviceReady();
            }

            String publicKey = "0080E8A1BC1083375CE8233E115055A19C0D11E9B8FC8DE3F96F243EA3A041DDECFCA0C2DE6E462443750516C8FBD1AC61F35D855A28CE535A3FFF27D2452E19E11A063D1AF5BB0CCBEDCC593B842AA94D942E0198BD2503C6D15F1EF45A4D2D3B18B09B1421CEC7907CCBC9C42ED7309F52600F89A5204C0BD01D23F692D10D592B0003010001";
            this.deviceCommandHandler.sendKey(this.pos, publicKey);
        }
    }

    /**
     * Returns true only when the instance may start a trade: any pending disconnect has finished
     * or timed out, no reset is running and none is required. It sets the trade flag on that path.
     */
    private boolean waitForDisconnect() {
        if (disconnectState == DisconnectState.DISCONNECTING) {
            int attempt = 0;
            // attempt counts from 0 and the loop breaks after the sleep in which attempt equals
            // 200, so it waits about 201 × 10 ms, roughly 2 s, then goes on as if disconnected.
            while (disconnectState != DisconnectState.DISCONNECTED) {
                // A fall back to UNKNOW while waiting means the disconnect outcome is lost, so the
                // trade is refused with an UNKNOWN error.
                if (disconnectState == DisconnectState.UNKNOW) {
                    this.onError(QPOSService.Error.UNKNOWN);
                    return false;
                }

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }

                int next = attempt + 1;
                if (attempt == 200) {
                    break;
                }
                attempt = next;
            }
        }

        ResetState current = this.resetState;
        ResetState resetting = MPOSService.ResetState.RESETING;
        // A reset already in progress makes the terminal busy, so the caller gets DEVICE_BUSY
        // instead of a second reset.
        if (current == resetting) {
            this.onError(QPOSService.Error.DEVICE_BUSY);
            return false;
        }
        this.resetState = MPOSService.ResetState.INIT;
        // When a reset is needed, the state is marked RESETING before disconnecting so that a
        // concurrent call hits the DEVICE_BUSY branch; 30020 is then stored as the result code.
        if (this.isResetRequired()) {
            this.resetState = resetting;
            this.disconnect("onDoTrade(DDDD)");
            this.setResultCode(30020);
            return false;
        }
        this.setTradeFlag(true);
        return true;
    }

    private void waitForPos() {
        if (this.connectWithRetry(1)) {
            this.waitForResponse(this.pos);
        }

    }

    private void ignoreValue(int value) {
    }

    private void setResultCode(int code) {
        this.resultCode = code;
    }

    private void setKeyValue(String value) {
        this.keyValue = value;
    }

    /**
     * Reads the reply as a length byte followed by that many bytes and keeps the first two hex
     * characters. "01" sets autoReconnect; any other value clears it. A failed check or a non-zero
     * result code leaves autoReconnect unchanged. For example, the reply bytes 01 01 give "01" and
     * autoReconnect becomes true.
     */
    private void queryEmvSupport() {
        PosCommand command = new PosCommand(32, 7, 15, Util.HexStringToByteArray("01"));
        this.pos.sendCommand(command);
        PosResponse response = this.pos.receiveResponse(5);
        if (this.checkCommandResult(response)) {
            String result = Util.byteArray2Hex(response.getBytes(1, response.getByte(0))).substring(0, 2);
            Tip.i("result====" + result);
            if (response.getResultCode() == 0) {
                if ("01".equals(result)) {
                    this.autoReconnect = true;
                } else {
                    this.autoReconnect = false;
                }
            }

        }
    }

    private void setTransactionKeyValue(String value) {
        this.transactionKey = value;
    }

    /**
     * Uses different command codes from queryEmvSupport but parses the reply the same way and
     * writes the same autoReconnect field.
     */
    private void queryFlagCommand() {
        PosCommand command = new PosCommand(32, 6, 5, Util.HexStringToByteArray("01"));
        this.pos.sendCommand(command);
        PosResponse response = this.pos.receiveResponse(5);
        if (this.checkCommandResult(response)) {
            String result = Util.byteArray2Hex(response.getBytes(1, response.getByte(0))).substring(0, 2);
            Tip.i("result====" + result);
            if (response.getResultCode() == 0) {
                if ("01".equals(result)) {
                    this.autoReconnect = true;
                } else {
                    this.autoReconnect = false;
                }
            }

        }
    }

    /**
     * Runs a key exchange with the terminal and stores the decrypted session key. Once the link
     * opens, every return path disconnects first. It returns true only when the reply's result
     * code is 0, the check value matches and decryption completes.
     */
    private boolean doSafetyMode() {
        boolean ready = this.connectWithRetry(1);
        int index = 0;
        if (!ready) {
            return false;
        }
        // The parameter is "02", then the byte count, then the ASCII hex of blindedValue in
        // decimal. For example, 12345 becomes "3132333435", 10 hex characters, so the count is 5
        // as formatted by Util.intToHexStr.
        String params = "02" + Util.intToHexStr(Util.convertAscIIStringToHex("" + this.blindedValue).length() / 2)
                + Util.convertAscIIStringToHex("" + this.blindedValue);
        Tip.i("paras " + params);
        PosCommand command = new PosCommand(65, 30, 10, Util.HexStringToByteArray(params));
        this.pos.sendCommand(command);
        PosResponse response = this.pos.receiveResponse(this.timeout);
        if (!this.checkCommandResult(response)) {
            this.disconnect("doSafetyMode");
            return false;
        }
        Tip.d("safety mode: " + Util.byteArray2Hex(response.getBytes(0, response.getLength())));
        if (response.getResultCode() == 0) {
            Util.byteArray2Hex(response.getBytes(0, response.getLength()));
            // The reply holds three length-prefixed fields in sequence: public value, check value,
            // encrypted key. With a public length p and a check length c, the check starts at p+2,
            // the key's length byte sits at p+2+c and the key itself starts at p+3+c.
            byte publicLength = response.getByte(0);
            String publicValue = Util.byteArray2Hex(response.getBytes(1, publicLength));
            int offset = publicLength + 2;
            byte checkLength = response.getByte(publicLength + 1);
            String checkValue = Util.byteArray2Hex(response.getBytes(offset, checkLength));
            int keyOffset = offset + checkLength;
            String encryptedKey = Util.byteArray2Hex(response.getBytes(keyOffset + 1, response.getByte(keyOffset)));
            // The exchange is accepted only if Util.check confirms the public value against the
            // check value; otherwise the link is closed and false returned.
            if (!Util.check(publicValue, checkValue)) {
                this.disconnect("doSafetyMode");
                return false;
            }
            // Derive the shared secret, pad it to 32 characters and use it to decrypt the session key.
            this.sharedSecret = (long) AESUtil.largeMOD(Long.parseLong(Util.convertHexToString(publicValue)), this.dhPrivateExponent, this.dhModulus) + this.secretSuffix;
            // Only shorter secrets are padded. For example, a 20-character secret gets 12 '0'
            // characters to reach 32, and ASCII-to-hex then gives 64 hex characters, that is 32
            // bytes. A secret already 32 or more characters long is used as is.
            if (this.sharedSecret.length() < 32) {
                int length = this.sharedSecret.length();
                for (; index < 32 - length; index++) {
                    this.sharedSecret = this.sharedSecret + "0";
                }
            }
            this.sharedSecret = Util.convertAscIIStringToHex(this.sharedSecret);
            sessionKey = Util.hexStringToByteArray(AESUtil.decryptCBC(this.sharedSecret, encryptedKey));
            Tip.d("dH usbSessionKey set");
            this.disconnect("doSafetyMode");
            return true;
        }
        this.disconnect("doSafetyMode");
        return false;
    }

    /**
     * Reboots only after ensurePosReady and waitForDisconnect both pass. Any exception while
     * connecting or rebooting is reported as UNKNOWN after disconnecting. If the connection cannot
     * be opened, it returns without disconnecting or reporting.
     */
    private void rebootDevice() {
        if (this.ensurePosReady()) {
            if (this.waitForDisconnect()) {
                try {
                    if (!this.connectWithRetry(1)) {
                        return;
                    }

                    this.deviceCommandHandler.reboot(this.pos);
                } catch (Exception e) {
                    this.disconnect("MSG_REBOOT_DEVICE");
                    this.onError(QPOSService.Error.UNKNOWN);
                    return;
                }

                this.disconnect("MSG_REBOOT_DEVICE");
            }
        }
    }

    /**
     * Saves customParamData at customParamOffset into the CUSTOM1 segment, then passes the save
     * result to requestEcPublicKey with an empty second argument.
     */
    private void saveCustomSegment() {
        if (this.connectWithRetry(1)) {
            this.requestEcPublicKey(this.customParamSaver.save(this.pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_CUSTOM1, this.customParamOffset, this.customParamData), "");
        }

    }

    /**
     * Registers at most once, while headsetReceiver is still null and a context exists. The
     * existence flag first takes the current wired-headset state, and a missing headset also
     * triggers handleNoQposDetected. HEADSET_PLUG is a sticky broadcast, so the new receiver also
     * gets the current state as soon as it is registered.
     */
    private void registerHeadsetReceiver() {
        Context appContext = this.context;
        if (appContext != null) {
            if (this.headsetReceiver == null) {
                boolean wiredHeadsetOn = ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
                if (!wiredHeadsetOn) {
                    this.handleNoQposDetected();
                }

                this.setPosExistFlag(wiredHeadsetOn);
                this.headsetReceiver = new HeadsetPlugReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.HEADSET_PLUG");
                this.context.registerReceiver(this.headsetReceiver, filter);
            }
        }
    }

    private void ignoreString(String value) {
    }

    /**
     * Uses pos directly without connectWithRetry, so the link must already be open. It returns
     * true only when the reply passes checkCommandResult and its result code is 0.
     */
    private boolean queryEmvUc() {
        PosCommand command = new PosCommand(23, 160, 10, Util.HexStringToByteArray("05DF13050040000000"));
        this.pos.sendCommand(command);
        PosResponse response = this.pos.receiveResponse(10);
        if (this.checkCommandResult(response)) {
            if (response.getResultCode() == 0) {
                Tip.d("emv uc");
                return true;
            }
        }

        return false;
    }

    private void sendCardHelperData() {
        if (this.connectWithRetry(1)) {
            this.commandHelper.send(this.pos, this.apduCommand, this.timeout);
        }

    }

    /**
     * Switches pos to the audio link singleton and clears the existence flag, which the headset
     * checks set again later.
     */
    private void initAudio() {
        Tip.d("initAudio;");
        this.pos = AudioPosDevice.getInstance();
        this.setPosExistFlag(false);
    }

    /**
     * Returns -1 only when no reply arrives within the timeout of 60; any reply, even one carrying
     * an error code, yields 0.
     */
    private int checkDeviceResponse() {
        PosCommand command = new PosCommand(33, 128, 5, Util.HexStringToByteArray("0011"));
        this.pos.sendCommand(command);
        if (this.pos.receiveResponse(60) == null) {
            return -1;
        }
        return 0;
    }

    private void sendEmvConfig() {
        if (this.connectWithRetry(1)) {
            this.emvDataManager.sendConfig(this.pos, this.cardDataBuffer);
        }

    }

    /**
     * Both branches end with pos set to the BluetoothLink singleton and its connection type set to
     * btConnType. The existence flag is cleared only when there was no previous link or Bluetooth
     * is off.
     */
    private void initBluetooth() {
        Tip.d("initBluetooth;");
        if (this.pos != null && this.getBluetoothState()) {
            this.pos = null;
            this.pos = BluetoothLink.getInstance();
            Tip.i("initBluetooth1:" + this.pos);
            this.pos.setBtConnType(btConnType);
        } else {
            this.pos = BluetoothLink.getInstance();
            Tip.i("initBluetooth2:" + this.pos);
            this.setPosExistFlag(false);
            this.pos.setBtConnType(btConnType);
        }

    }

    private void stopScanner() {
        BleScanner scanner = this.bleScanner;
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    private void sendTerminalInfo() {
        if (this.connectWithRetry(1)) {
            this.deviceCommandHandler.sendTerminalInfo(this.pos, this.getTerminalInfo(), this.timeoutSeconds);
        }

    }

    /**
     * Follows the same rule as initBluetooth, but uses the Bluetooth2Link singleton.
     */
    private void initBluetooth2Mode() {
        Tip.d("initBluetooth2Mode;");
        if (this.pos != null && this.getBluetoothState()) {
            this.pos = null;
            this.pos = Bluetooth2Link.getInstance();
            this.pos.setBtConnType(btConnType);
        } else {
            this.pos = Bluetooth2Link.getInstance();
            this.setPosExistFlag(false);
            this.pos.setBtConnType(btConnType);
        }

    }

    /**
     * Returns the handler's result table, or null when the amount is unconfirmed (after reporting
     * CANCEL) or invalid. Every path disconnects, including the early return. The table's "result"
     * entry must hold a Boolean, because it is unboxed directly.
     */
    private Hashtable<String, Object> syncKeyboardTradeResult() {
        boolean confirmed = this.amountChecker.isConfirmed();
        Tip.d("set amount f = " + confirmed);
        Hashtable<String, Object> hashtable;
        if (confirmed) {
            Tip.d("set amount ");
            boolean amountValid = this.checkAmount(this.amount);
            if (amountValid && (this.transactionType.equals("04") ? this.isValidAmount(this.cashbackAmount) : amountValid)) {
                hashtable = this.keyboardTradeHandler.startTrade(this.pos, this.amount, this.timeoutSeconds, this.amountIcon, this.terminalTime, this.randomString, this.tradeTime, this.keyIndex, this.cardTradeMode);
                if (!(Boolean) hashtable.get("result")) {
                    this.disconnect("syncKeyboardTrade");
                    return hashtable;
                }
            } else {
                hashtable = null;
            }
        } else {
            this.notifyTransactionResult(QPOSService.TransactionResult.CANCEL);
            hashtable = null;
        }

        this.disconnect("syncKeyboardTrade");
        return hashtable;
    }

    /**
     * The request body is the fixed prefix "2000" followed by timeout encoded through
     * Util.IntToHex4.
     */
    private void sendPosIdRequest() {
        if (this.connectWithRetry(1)) {
            String timeoutHex = Util.byteArray2Hex(Util.IntToHex4(this.timeout));
            this.deviceCommandHandler.sendPosIdRequest(this.pos, "2000" + timeoutHex);
        }

    }

    /**
     * Unlike the other Bluetooth init methods, it always replaces pos and clears the existence
     * flag, whatever the current link state.
     */
    private void initBluetooth4Mode() {
        Tip.d("initBluetooth4Mode;");
        this.pos = VPosBluetooth_4mode.getInstance();
        this.setPosExistFlag(false);
    }

    /**
     * Reports false and records UNKNOWN as lastError when no instance exists; otherwise it returns
     * the inherited posExistFlag, which the init methods above clear.
     */
    private boolean isServiceReady() {
        if (instance == null) {
            Tip.e("[QPOSService] QPOSService is null");
            this.lastError = QPOSService.Error.UNKNOWN;
            return false;
        } else {
            return posExistFlag;
        }
    }

    private void sendPowerMode() {
        if (this.connectWithRetry(1)) {
            this.deviceCommandHandler.sendPowerMode(this.pos, this.powerMode);
        }

    }

    private void initSerial() {
        this.pos = SerialLink.getInstance();
        this.setPosExistFlag(false);
    }

    /**
     * waitForDisconnect treats RESETING as busy and resets any other value to INIT before checking
     * whether a new reset is needed.
     */
    protected static enum ResetState {
        INIT,
        RESETING,
        RESETED
    }

    protected static enum DataFormat {
        OLD
    }

    /**
     * UNKNOW is the starting value, and during waitForDisconnect it counts as failure;
     * DISCONNECTED is the only value that ends that wait normally.
     */
    private static enum DisconnectState {
        UNKNOW,
        DISCONNECTING,
        DISCONNECTED
    }

    private static enum SecureChannelMode {
        ECDH,
        DH
    }

    /**
     * Each constant carries the integer code given in its constructor; the field has package
     * access and is not final.
     */
    public static enum PosSelfTestCommand {
        GET_VERSION(16),
        POS_SELF_TEST(17);

        int command;

        private PosSelfTestCommand(int command) {
            this.command = command;
        }
    }

    public static enum FelicaOpMode {
        POWER_ON,
        SEND_APDU,
        POWER_OFF
    }

    private static enum macType {
        MAC_KEY_ENCRYPT,
        MAC_UNIONPAY_DOUBLE,
        MAC_UNIONPAY_SINGLE
    }

    public static enum AnalyseDigEnvelopMode {
        ENCRYPT_ENV,
        SIGNATURE_ENV
    }

    public static enum BLuConfigMode {
        BLU_PIN_CODE,
        BLU_MAC_ADDRESS,
        BLU_NAME
    }

    public static enum LEDType {
        FIXED_COLOR,
        RGB_COLOR
    }

    public static enum LEDDirection {
        ALL,
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    public static enum LEDStatus {
        ON,
        OFF,
        BLINKS
    }

    public static enum BuzzerType {
        COMMON,
        PAYMENT_SUCCESS,
        PAYMENT_ERROR,
        PAIRING_SUCCESS
    }
}
