/*
 * Exposes a point-of-sale card terminal reached through the pos transport, turning public API
 * calls into device commands and turning device results into listener callbacks. Most command
 * methods check ensurePosReady, store their arguments in fields such as commandTimeout,
 * cardOperation or the LED and buzzer settings, and then dispatch a BusinessMode through
 * sendCommand3. A second group works synchronously: it calls connectWithRetry(1) and hands pos to
 * a helper (cardHandler, emvDataManager) or exchanges a PosCommand and PosResponse directly. The
 * onXxx result methods disconnect first and then forward to listener, only logging when no
 * listener is set. onDestroy relies on the shared static disconnectState and on resetState before
 * it closes and drops pos.
 */
package com.gardazo.xpos;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.text.TextUtils;
import com.gardazo.xpos.utils.TaskExecutor;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public final class MPOSService extends QPOSService {

    /**
     * Active device transport; methods cast it to UsbOtgService, VPosServiceUart, AudioPosDevice
     * or DeviceModeSwitcher depending on the connection, and onDestroy sets it to null.
     */
    public Vpos pos;

    private Context appContext;
    /**
     * Operation code stored for the shared OPERATE_ALL_CARDS business mode: powerOnCard stores
     * "00", powerOffCard "01" and readCard "03".
     */
    private String cardOperation = "";
    private QPOSService.EMVDataOperation emvDataOperation;
    private String cardsType = "";
    private String cardData = "";
    private String pinMap;
    /**
     * Static, so it is shared by every instance; openUart only takes its state-check path for the
     * two UART modes.
     */
    private static CommunicationMode communicationMode = CommunicationMode.UNKNOW;
    /**
     * Read by OpenUartTask on a worker thread and handed to pos.setService in initListener, so it
     * must be assigned before either runs.
     */
    private static volatile MPOSService instance = null;
    private BroadcastReceiver receiver = null;
    private boolean connectedFlag2;
    protected CardDevice tradeHelper;
    private PaymentHandler cardHelper2;
    private String signatureData;
    private String pendingData;
    private int retryCount;
    private String sessionText;
    private String keyText;
    private String configText;
    private int stateCode;
    private int delayCount;
    private String statusText;
    private boolean audioEnabled;

    private ToneGenerator toneGenerator;
    /**
     * Guards the lazy creation and use of toneGenerator so concurrent playTone calls share a
     * single generator.
     */
    private final Object toneLock = new Object();
    private macType macMode;
    /**
     * Polled by onDestroy, which waits while it is DISCONNECTING and gives up if it falls back to
     * UNKNOW.
     */
    private volatile static DisconnectState disconnectState = DisconnectState.UNKNOW;
    private GetMifareCard mifareCard;
    protected DoEmvApp emvApp;
    protected DeviceCommandHandler cardHandler;
    private EmvDataManager emvDataManager;
    protected ResetState resetState;
    private CommandHelper cardHelper;
    /**
     * Written by the worker thread in isBootMode; a non-empty reply without the expected prefix
     * leaves the previous value in place.
     */
    private boolean bootMode;
    private String randomData;
    private boolean nfcPowerOnFlag;
    private boolean customDisplayShown;
    /**
     * Set by both close-display methods after the custom display is taken down, together with
     * clearing customDisplayShown.
     */
    private boolean customDisplayPending;
    private boolean uartForced;

    private LEDType ledType;
    private String ledName;
    private LEDDirection ledDirection;
    private LEDStatus ledStatus;
    private int ledOnTime;
    private int ledOffTime;
    private int ledRepeat;
    private BuzzerType buzzerType;
    private int buzzerOnTime;
    private int buzzerOffTime;
    private int buzzerRepeat;
    private Hashtable<String, String> cvmKeyMap;
    private String authData;
    private String commandData;
    /**
     * Shared by many command methods; each call overwrites it, so the next dispatched command uses
     * the value from the most recent caller.
     */
    private int commandTimeout = 5;
    private String dataLength;
    private int timeoutSeconds;

    public enum MifareCardOperationType {
        ADD, REDUCE, RESTORE
    }

    protected enum ResetState {
        INIT, RESETING, RESETED
    }

    private enum DisconnectState {
        UNKNOW, DISCONNECTING, DISCONNECTED
    }

    private enum macType {
        MAC_KEY_ENCRYPT, MAC_UNIONPAY_DOUBLE, MAC_UNIONPAY_SINGLE
    }

    public enum LEDType {
        FIXED_COLOR, RGB_COLOR
    }

    public enum LEDDirection {
        ALL, LEFT, RIGHT, UP, DOWN
    }

    public enum LEDStatus {
        ON, OFF, BLINKS
    }

    public enum BuzzerType {
        COMMON, PAYMENT_SUCCESS, PAYMENT_ERROR, PAIRING_SUCCESS
    }

    public enum FelicaOpMode {
        POWER_ON, SEND_APDU, POWER_OFF
    }

    @Override
    public void getSmartDeviceSPLog(PosSpLogType type) {
        // Delegates with a fixed first argument of 0; only the log type is chosen by the caller.
        getSpLog(0, type);
    }

    @Override
    public void getTR31Token() {
        if (!ensurePosReady())
            return;
        sendCommand3(BusinessMode.BusinessMode_GET_TOKEN);
    }

    /**
     * Returns entries keyed by their position in parse order, not by tag, so repeated tags are
     * kept as separate entries; an input that parses to nothing gives an empty map.
     */
    public HashMap<Integer, Tlv> getTag(String str) {
        HashMap<Integer, Tlv> map = new HashMap<>();
        List<Tlv> tlvs = TlvParser.parse(str);
        for (int i = 0; i < tlvs.size(); i++) {
            Tlv tlv = tlvs.get(i);

            tlv.setTag(tlv.getTag());
            tlv.setValue(tlv.getValue());
            map.put(i, tlv);
            Tip.i("tag:" + tlv.getTag() + "value:" + tlv.getValue() + "\n");
        }
        return map;
    }

    @Override
    public void getTrack2Ciphertext(String cardnumber) {
        // The card number goes in the first slot, with "123" and mode "03"; inquireECQAmount uses
        // mode "00" and iccCashBack mode "02" with the same helper.
        requestEmvData(cardnumber, "123", "03");
    }

    @Override
    public String getUpdateCheckValue() {
        // Returns null rather than throwing when the device cannot be reached after one connect
        // attempt.
        if (!connectWithRetry(1))
            return null;
        return emvDataManager.getUpdateCheckValue(pos);
    }

    @Override
    public int getUpdateProgress() {
        // -1 signals that no device exists, for example after onDestroy has cleared pos.
        if (pos == null) {
            return -1;
        }
        return pos.getUpdateProgress();
    }

    public int getUpdateTime() {
        // The cast assumes a USB OTG transport; any other pos type throws ClassCastException, and
        // a null pos throws NullPointerException.
        return ((UsbOtgService) pos).getUpdateTime();
    }

    public void get_encpin(String pwd, String cardNo) {

        // The PIN is formatted into a PIN block, hex-encoded, then XORed with the card number; the
        // result is computed even when no listener exists to receive it.
        String pinBlock = Util.byteArray2Hex(Util.pin2PinBlock(pwd));
        String encPin = Util.pinXorPan(pinBlock, cardNo);
        if (listener == null) {
            Tip.e("get_encpin; listener is null");
            return;
        }
        listener.onWaitingforData(encPin);
    }

    @Override
    public void iccCashBack(String terminalTime, String transactionType) {

        // The trade flag is cleared before the EMV request so the cash-back request starts without
        // a trade marked as running.
        setTradeFlag(false);
        requestEmvData(terminalTime, transactionType, "02");

    }

    public void initD20Mode() {

        if (!ensurePosReady())
            return;
        sendCommand3(BusinessMode.BusinessMode_INIT_PKI);
    }

    public boolean initDevicePKI(String ktype) {

        if (!connectWithRetry(1))
            return false;
        // Runs synchronously on the caller's thread, so the result reflects the device's reply to
        // the PKI init for the given key type.
        boolean result = cardHandler.initPki(pos, ktype);
        return result;
    }

    @Override
    public void initListener(QPOSServiceListener listener) {

        // Both readiness flags are raised together with the listener, so callbacks can be
        // delivered from this point on.
        this.listener = listener;
        listenerReady = true;
        callbackReady = true;
        // Only an audio-jack transport needs a volume change, and only while a wired headset is
        // plugged in.
        if (this.pos instanceof AudioPosDevice) {
            AudioManager audioManager = (AudioManager) this.appContext.getSystemService(Context.AUDIO_SERVICE);
            boolean isAudioPlugged = audioManager.isWiredHeadsetOn();
            if (isAudioPlugged)
                setVolume(this.appContext);
        }
        // Registers the static singleton rather than this, so pos must be non-null here or a
        // NullPointerException is thrown.
        pos.setService(instance);
    }

    public void inquireECQAmount(String amount) {

        requestEmvData(amount, "123", "00");
    }

    public void intoMenu(int timeout) {

        if (!ensurePosReady())
            return;
        // The timeout is stored only after the readiness check passes, whereas isAsyncCardExist
        // stores it before the check.
        this.commandTimeout = timeout;
        sendCommand3(BusinessMode.BusinessMode_DO_INTO_MENU);
    }

    @Override
    public void isAsyncCardExist(int timeout) {

        this.commandTimeout = timeout;
        if (!ensurePosReady())
            return;
        sendCommand3(BusinessMode.BusinessMode_IS_CARD_EXIST);
    }

    @Override
    public boolean isBootMode() {

        // The probe runs on a separate thread while the caller blocks on join, so the call stays
        // synchronous for the caller.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                {
                    if (pos != null) {
                        // Fixed probe frame written before raw mode is turned on; the reply is
                        // compared as hex against a fixed prefix.
                        pos.writeBytes(Util.HexStringToByteArray("445000010000050000000010"));
                        pos.setRawMode(true);
                        byte[] bs = pos.readBytes(1);
                        // An empty read means the device did not answer in boot mode, so the flag
                        // is cleared.
                        if (bs.length != 0) {
                            String bootStr = Util.byteArray2Hex(bs);
                            if (bootStr.startsWith("445000010000000000000015")) {
                                bootMode = true;
                            }
                        } else {
                            bootMode = false;
                        }
                    }
                }
            }
        });
        thread.start();
        try {
            // An interrupt while joining is swallowed, and the method then returns whatever
            // bootMode holds at that moment.
            thread.join();
        } catch (InterruptedException e) {
        }
        // Raw mode is switched back off after the probe so that normal packet handling resumes.
        if (pos != null)
            pos.setRawMode(false);
        return bootMode;
    }

    @Override
    public boolean isCardExist(int timeOut) {

        if (!connectWithRetry(1))
            return false;
        boolean result = cardHandler.isCardExist(pos, timeOut, "");
        return result;
    }

    @Override
    public boolean isCardExistInOnlineProcess(int timeOut) {

        if (!connectWithRetry(1))
            return false;
        boolean result = cardHandler.isCardExistInOnlineProcess(pos, timeOut);
        return result;
    }

    @Override
    public boolean isIdle() {

        // The device counts as idle exactly when the force-CVM flag is not set.
        if (isForceCvmFlag()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isIssScriptRes() {

        boolean result = emvApp.isIssScriptRes();
        return result;
    }

    @Override
    public void isServerConnected(boolean isConnected) {

        // Maps the host connection result onto the EMV flow: connected continues the trade with
        // SET, not connected cancels it.
        if (isConnected)
            emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        else
            emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
    }

    public void isShowAllLed(boolean status) {
        if (cardHelper2 != null) {
            cardHelper2.showAllLed(status);
        }
    }

    @Override
    public void lcdShowCloseDisplay() {
        // Nothing is sent unless a custom display is currently marked as shown.
        if (!customDisplayShown)
            return;
        setTradeFlag(false);
        if (!ensurePosReady())
            return;
        setAppTag("");
        timeoutSeconds = this.commandTimeout;
        if (!isDisplayReady())
            return;
        if (!connectWithRetry(1))
            return;

        String dataStr = getSessionId();
        // Uses the same command codes as lcdShowCustomDisplayNew, but sends the session id as the
        // payload instead of text.
        PosCommand command = new PosCommand(65, 16, timeoutSeconds, Util.HexStringToByteArray(dataStr));
        pos.sendCommand(command);
        PosResponse packet = pos.receivePacket(timeoutSeconds);

        // A successful result ends the session with a disconnect; on failure the session stays
        // open.
        if (checkCommandResult(packet)) {
            disconnect("onLcdShowCustomDisplay");
        }
        // The display flags are updated whether or not the device accepted the close command.
        this.customDisplayPending = true;
        this.customDisplayShown = false;
    }

    @Override
    public void lcdShowCloseDisplayWithoutCommand() {
        if (!customDisplayShown) {
            return;
        }
        setTradeFlag(false);
        if (!ensurePosReady())
            return;
        // Updates the same state as lcdShowCloseDisplay but skips the device exchange, only
        // disconnecting.
        disconnect("onLcdShowCustomDisplay");
        this.customDisplayPending = true;
        this.customDisplayShown = false;
    }

    @Override
    public void lcdShowCustomDisplay(LcdModeAlign align, String msg) {
        // Uses a default timeout of 5.
        lcdShowCustomDisplay(align, msg, 5);
    }

    @Override
    public void lcdShowCustomDisplayNew(LcdModeAlign lcdModeAlign, String lcdCustomDisplay, int timeout) {
        if (!connectWithRetry(1))
            return;
        String str = "";
        // Alignment prefix byte: null gives "80", left "00", right "20", centre "40"; any other
        // value keeps "00".
        String lcdModeAlignStr = "00";
        if (lcdModeAlign == null) {
            lcdModeAlignStr = "80";
        } else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNLEFT) {
            lcdModeAlignStr = "00";
        } else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNRIGHT) {
            lcdModeAlignStr = "20";
        } else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNCENTER) {
            lcdModeAlignStr = "40";
        }
        // The message must already be hex text and is followed by a "00" terminator; for example
        // centre with "41" gives "404100", while a null or empty message sends an empty payload.
        if (lcdCustomDisplay != null && !"".equals(lcdCustomDisplay)) {
            str = lcdModeAlignStr + lcdCustomDisplay + "00";
        }
        byte[] data = Util.HexStringToByteArray(str);
        PosCommand command = new PosCommand(65, 16, timeout, data);
        pos.sendCommand(command);
        PosResponse p = pos.receivePacket(timeout);
        // Both a missing reply and a non-zero result code are reported as UNKNOWN, and onError
        // also disconnects.
        if (p == null || p.getResultCode() != 0) {
            onError(Error.UNKNOWN);
        }
    }

    @Override
    public void loadCertificates(String certAuth, String CA) {

        if (!ensurePosReady())
            return;
        // Empty arguments return silently without a callback; a null argument throws
        // NullPointerException here.
        if (certAuth.length() == 0 || CA.length() == 0) {
            return;
        }
        authData = certAuth;
        commandData = CA;
        sendCommand3(BusinessMode.BusinessMode_STORE_CERTIFICATES);

    }

    @Override
    public void loadSessionKeyByTR_34(String TR34key) {

        if (!ensurePosReady())
            return;
        // The timeout is reset to 5 and the TR-34 key is stored as the command string before the
        // mode is dispatched.
        this.commandTimeout = 5;
        connectedFlag2 = true;
        setCommandString(TR34key);
        sendCommand3(BusinessMode.BusinessMode_UPDATE_FIRMWARE);
    }

    public void macKeyEncrypt(String data) {

        if (!ensurePosReady())
            return;
        // Accepts only 16- or 24-character input; anything else, including null or empty, is
        // reported as INPUT_INVALID_FORMAT.
        if (data == null || data.equals("") || (data.length() != 16 && data.length() != 24)) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        this.commandTimeout = 5;
        macMode = macType.MAC_KEY_ENCRYPT;
        // The data is prefixed with six zero characters, so a 16-character input becomes a
        // 22-character command string.
        data = "000000" + data;
        setCommandString(data);
        sendCommand3(BusinessMode.BusinessMode_CALCULATE_MAC);
    }

    public void makeSignature(String data) {

        // Empty or null data returns without any callback.
        if (TextUtils.isEmpty(data))
            return;
        if (!ensurePosReady())
            return;
        signatureData = data;
        sendCommand3(BusinessMode.BusinessMode_MAKE_DATA_SIGNATURE);
    }

    public void onDestroy() {
        int i = 0;
        // Waits for the force-CVM flag to clear, sleeping 10 ms per pass; the check on i++ breaks
        // after 151 passes, about 1.5 seconds.
        while (isForceCvmFlag()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            if (i++ == 150) {
                break;
            }
        }
        // While a disconnect is in progress, polls every 10 ms until it reaches DISCONNECTED, and
        // aborts with UNKNOWN if the state falls back to UNKNOW.
        if (disconnectState == DisconnectState.DISCONNECTING) {
            while (disconnectState != DisconnectState.DISCONNECTED) {
                if (disconnectState == DisconnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
        // During a reset the device is left open and DEVICE_BUSY is reported, so the caller must
        // call onDestroy again later.
        if (resetState == ResetState.RESETING) {
            onError(Error.DEVICE_BUSY);
            return;
        }
        Tip.d(">>>>>>>>>>>>>>>>>>>>onDestroy");

        // After this point pos is null, so methods that use pos without a null check throw
        // NullPointerException until a new device is set.
        this.pos.close();
        this.appContext = null;
        this.pos = null;
        Tip.d(">>>>>>>>>>>>>>>>>>>>onDestroy end");
    }

    @Override
    public void onError(Error errorState) {

        // DEVICE_BUSY keeps the current session open; every other error disconnects first, tagged
        // with the error name.
        if (errorState != Error.DEVICE_BUSY)
            disconnect("onError" + errorState.toString());
        if (listener == null) {
            Tip.e("onError; listener is null");
            return;
        }
        listener.onError(errorState);
    }

    public void onGetDevicePubKey(Hashtable<String, String> result) {

        // Like the other result callbacks below, the session is disconnected before the listener
        // is notified, so the listener sees a free device.
        disconnect("onGetDevicePubKey");
        if (listener == null) {
            Tip.e("onGetDevicePubKey; listener is null");
            return;
        }
        listener.onGetDevicePubKey(result);
    }

    public void onRequestGenerateTransportKey(Hashtable result) {

        disconnect("onRequestGenerateTransportKey");
        if (listener == null) {
            Tip.e("onRequestGenerateTransportKey; listener is null");
            return;
        }
        listener.onRequestGenerateTransportKey(result);
    }

    public void onRequestNFCBatchData(TransactionResult statu, String tlv) {

        disconnect("onRequestNFCBatchData");
        if (listener == null) {
            Tip.e("onRequestNFCBatchData; listener is null");
            return;
        }
        listener.onRequestNFCBatchData(statu, tlv);
    }

    public void onReturnConverEncryptedBlockFormat(String data) {

        disconnect("onReturnConverEncryptedBlockFormat");
        if (listener == null) {
            Tip.e("onReturnConverEncryptedBlockFormat; listener is null");
            return;
        }
        listener.onReturnConverEncryptedBlockFormat(data);
    }

    public void onReturnSignature(boolean isSuccess, String result) {

        disconnect("onReturnSignature");
        if (listener == null) {
            Tip.e("onReturnSignature; listener is null");
            return;
        }
        listener.onReturnSignature(isSuccess, result);
    }

    public void onReturnUpdateKeyByTR_31Result(boolean isSuccess) {

        disconnect("onReturnupdateKeyByTR_31Result");
        if (listener == null) {
            Tip.e("onReturnupdateKeyByTR_31Result; listener is null");
            return;
        }
        listener.onReturnUpdateKeyByTR_31Result(isSuccess);
    }

    public void onSetPosBluConfig(boolean isSuccess) {

        disconnect("onSetPosBluConfig");
        if (listener == null) {
            Tip.e("onSetPosBluConfig; listener is null");
            return;
        }
        listener.onSetPosBluConfig(isSuccess);
    }

    public void open() {

        // The result of opening the device is ignored here, unlike openUsb and OpenUartTask.
        pos.open();
    }

    public void openAudio() {

        trackListenerForType();
    }

    @Override
    public void openLog(boolean isOpenlog) {

        // Sets a static flag, so logging changes for every user of Tip, not just this instance.
        Tip.logEnabled = isOpenlog;
    }

    /**
     * Static nested task that reads the singleton at run time instead of holding a reference to
     * the outer instance; it does nothing if the singleton or its pos is null.
     */
    private static class OpenUartTask implements Runnable {
        private boolean uartSetup;

        public OpenUartTask(boolean uartSetup) {
            this.uartSetup = uartSetup;
        }

        @Override
        public void run() {
            if (MPOSService.instance == null)
                return;

            if (MPOSService.instance.pos != null) {
                // The forced flag is copied at construction and applied only to a UART transport,
                // so it must be set before open is called.
                if (uartSetup)
                    ((VPosServiceUart) MPOSService.instance.pos).setForced(true);

                boolean openResult = MPOSService.instance.pos.open();

                Tip.d("thread open :" + openResult);
                // The open result chooses the connected handler, with the configured connect
                // delay, or the disconnected handler.
                if (openResult) {
                    MPOSService.instance.handleQposConnected(MPOSService.instance.connectDelayMs);
                } else {
                    MPOSService.instance.handleQposDisconnected();
                }
            }
        }
    }

    @Override
    public void openUart() {
        if (communicationMode == CommunicationMode.UART_SERVICE || communicationMode == CommunicationMode.UART) {
            // A UART transport is created on demand before its state can be queried.
            if (pos == null) {
                initServiceUart();
            }

            final VPosServiceUart.UartServiceState state = ((VPosServiceUart) pos).getState();
            // An already opened port reports connected at once with no delay, and a port that is
            // still opening is left alone to avoid a second open.
            if (state == VPosServiceUart.UartServiceState.OPENED) {
                handleQposConnected(0);
                return;
            } else if (state == VPosServiceUart.UartServiceState.OPENING) {
                return;
            }
        }

        // opened on a worker thread
        TaskExecutor.getInstance().execute(new OpenUartTask(uartForced));
        // The forced request applies to a single open: the task keeps its own copy, and the field
        // is cleared right after submission.
        uartForced = false;
    }

    public void openUartK7() {

        // Only transports that can switch mode are handled; for other types the call does nothing.
        if (pos != null && pos instanceof DeviceModeSwitcher) {
            DeviceModeSwitcher vPosK7 = (DeviceModeSwitcher) pos;
            vPosK7.switchMode();
            setPosExistFlag(true);
            waitShortDelay();
        }
    }

    public void openUsb() {
        if (pos != null) {
            Tip.w("open usb");
            boolean openResult = pos.open();
            // The exist flag follows the open result, and a failure is also reported through the
            // disconnected handler.
            setPosExistFlag(openResult);
            if (openResult) {
                waitShortDelay();
            } else {
                setPosExistFlag(false);
                handleQposDisconnected();
            }
        } else {
            setPosExistFlag(false);
            handleQposDisconnected();
        }
    }

    public void operateLEDByType(LEDType type, String color, LEDDirection direction, LEDStatus status, int onTime, int offTime, int times) {
        if (!ensurePosReady())
            return;
        // The LED settings are kept in fields for the dispatched business mode rather than passed
        // as arguments.
        ledType = type;
        ledName = color;
        ledDirection = direction;
        ledStatus = status;
        ledOnTime = onTime;
        ledOffTime = offTime;
        ledRepeat = times;
        sendCommand3(BusinessMode.BusinessMode_OPERATE_LED_BY_TYPE);
    }

    public void operateMifareCardData(MifareCardOperationType _type, String blockAddr, String value, int timeout) {
        this.setBlockaddr(blockAddr);
        this.setKeyValue(value);

        // The operation name is lower-cased and prefixed, so ADD becomes "05add" and RESTORE
        // becomes "05restore".
        String _typeNum = _type.name().toLowerCase();
        doMifareCard("05" + _typeNum, timeout);
    }

    public void pinKey_TDES(int keyIndex, String masterKey, int timeOut) {
        pinKey_TDES(keyIndex, masterKey, timeOut, 0);
    }

    public void pinKey_TDES_ALL(int keyIndex, String masterKey, int timeOut) {

        Tip.d("QPOSSerivce pinKey_TDES_ALL");
        // With the force-CVM flag set, the key goes straight to emvDataManager instead of through
        // the checked pinKey_TDES path.
        if (isForceCvmFlag()) {
            pinKey_TDES_NOCHECK(keyIndex, masterKey, timeOut);
        } else {
            pinKey_TDES(keyIndex, masterKey, timeOut);
        }
    }

    public void pinKey_TDES_NOCHECK(int keyIndex, String masterKey, int timeOut) {

        // The master key must be exactly 16 characters; null, empty or other lengths are reported
        // as INPUT_INVALID_FORMAT.
        if (masterKey == null || "".equals(masterKey) || masterKey.length() != 16) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        // Only the low 8 bits of keyIndex survive the byte cast; for example index 1 with a
        // 16-character key gives "000001" followed by the key, 22 characters in all.
        byte[] index = new byte[]{(byte) keyIndex};
        String str = "0000" + Util.byteArray2Hex(index) + masterKey;

        setCommandString(str);

        // Runs without a readiness check or connect attempt, using the current pos directly.
        emvDataManager.updatePinKey(pos, getTransactionKey(), timeOut);
    }

    @Override
    public void pinMapSync(String mapIndex, int timeout) {

        if (!ensurePosReady())
            return;
        this.commandTimeout = timeout;
        String tmpStr = mapIndex;

        this.pinMap = tmpStr;
        sendCommand3(BusinessMode.BusinessMode_PIN_MAP_Sync);
    }

    public void playBuzzerByType(BuzzerType type, int onTime, int offTime, int times) {

        if (!ensurePosReady())
            return;
        // The buzzer settings are stored in fields before the business mode is dispatched.
        buzzerType = type;
        buzzerOnTime = onTime;
        buzzerOffTime = offTime;
        buzzerRepeat = times;
        sendCommand3(BusinessMode.BusinessMode_PLAY_BUZZER_BY_TYPE);
    }

    public void playTone(int toneType, int durationMs) {
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Silent and vibrate ringer modes suppress the tone completely.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return;
        } else {
            synchronized (toneLock) {
                if (toneGenerator == null) {
                    try {
                        // Created lazily at volume 80 on the DTMF stream; if construction fails,
                        // the field stays null and the next call tries again.
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                    } catch (RuntimeException e) {
                        toneGenerator = null;
                        return;
                    }
                }
                toneGenerator.startTone(toneType, durationMs);
            }

        }
    }

    @Override
    public void pollOnMifareCard(int timeout) {

        // Mifare sub-command "01" is used for polling; readMifareCard and operateMifareCardData
        // use other codes through the same helper.
        doMifareCard("01", timeout);
    }

    public void powerOffCard(CardsType cardType, int timeout) {

        if (!ensurePosReady())
            return;
        cardsType = getCardsType(cardType);
        // Powering a card on or off sends no payload, so any data left over from an earlier
        // readCard is cleared.
        cardData = "";
        cardOperation = "01";
        this.commandTimeout = timeout;
        sendCommand3(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    public void powerOffFelica(int timeout) {
        doFelicaOp(FelicaOpMode.POWER_OFF, null, timeout);
    }

    @Override
    public void powerOffIcc() {

        if (!ensurePosReady())
            return;
        sendCommand3(BusinessMode.BusinessMode_POWER_OFF_ICC);
    }

    @Override
    public void powerOffNFC(int timeOut) {

        if (!ensurePosReady())
            return;
        this.commandTimeout = timeOut;

        sendCommand3(BusinessMode.BusinessMode_POWER_OFF_NFC);
    }

    public void powerOnCard(CardsType cardType, int timeout) {

        if (!ensurePosReady())
            return;
        cardsType = getCardsType(cardType);
        cardData = "";
        cardOperation = "00";
        this.commandTimeout = timeout;
        sendCommand3(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    public void powerOnFelica(int timeout) {
        doFelicaOp(FelicaOpMode.POWER_ON, null, timeout);
    }

    @Override
    public void powerOnIcc() {

        if (!ensurePosReady())
            return;
        sendCommand3(BusinessMode.BusinessMode_POWER_ON_ICC);
    }

    @Override
    public void powerOnNFC(boolean mode, int timeOut) {

        // Unlike the other NFC and ICC commands, this one dispatches without an ensurePosReady
        // check.
        this.commandTimeout = timeOut;
        nfcPowerOnFlag = mode;
        sendCommand3(BusinessMode.BusinessMode_POWER_ON_NFC);
    }

    protected void storeRandomData(Hashtable<String, String> data) {

        // Keeps the whole map and separately caches its "RandomData" entry; a null map throws
        // NullPointerException.
        cvmKeyMap = data;
        randomData = data.get("RandomData");
    }

    public void readBusinessCard(String operateType, String tType, int maxReturn, String selectedAids, int appAmount, int timeOut) {

        if (!ensurePosReady())
            return;
        this.commandTimeout = timeOut;
        String str = "0000" + operateType;
        str += "02";
        str += Util.byteArray2Hex(Util.IntToHex2(appAmount));
        // A null or empty AID list becomes "", so it is encoded with a zero length byte.
        if (selectedAids != null && !selectedAids.equals(""))
            ;
        else
            selectedAids = "";
        int len = selectedAids.length();
        // The length byte counts bytes, not hex characters; for example "A000000003" has 10
        // characters and is encoded as "05".
        str += (Util.byteArray2Hex(new byte[]{(byte) (len / 2)}) + selectedAids);
        str += "00";
        str += tType;
        str += Util.byteArray2Hex(Util.IntToHex2(maxReturn));
        setCommandString(str);
        sendCommand3(BusinessMode.BusinessMode_READ_BUSINESS_CARD);
    }

    public void readCard(CardsType cardType, String cardData, int timeout) {

        if (!ensurePosReady())
            return;
        cardsType = getCardsType(cardType);
        this.cardData = cardData;
        cardOperation = "03";
        this.commandTimeout = timeout;
        sendCommand3(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    public void readEmvAppConfig() {
        if (!ensurePosReady())
            return;
        sendCommand3(BusinessMode.BusinessMode_READ_EMV_APP_CONFIG);
    }

    public void readEmvCapkConfig() {
        if (!ensurePosReady())
            return;
        sendCommand3(BusinessMode.BusinessMode_READ_EMV_CAPK_CONFIG);
    }

    @Override
    public void readGasCard(String operateType, String tType, int maxReturn, int timeOut) {

        if (!ensurePosReady())
            return;
        this.commandTimeout = timeOut;
        String str = "";
        // The payload is operateType, then tType, then maxReturn in hex, with no fixed header.
        str += operateType;
        Tip.d("cardtype==" + operateType);
        str += tType;
        str += Util.byteArray2Hex(Util.IntToHex2(maxReturn));
        Tip.d("readlen=" + maxReturn);
        Tip.d("str111=" + str);
        setCommandString(str);
        sendCommand3(BusinessMode.BusinessMode_READ_GAS_CARD);
    }

    @Override
    public void readMifareCard(MifareCardType mifareCardType, String blockAddr, int timeout) {

        this.setBlockaddr(blockAddr);
        // Ultralight cards use sub-command "07"; every other Mifare type falls through to the
        // default "03".
        switch (mifareCardType) {
            default:
                doMifareCard("03", timeout);
                break;
            case UlTRALIGHT:
                doMifareCard("07", timeout);
                break;
        }

    }

}
