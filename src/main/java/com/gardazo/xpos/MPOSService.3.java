/*
 * Provides the device-side POS service: public calls check their input, make sure a terminal is
 * reachable through ensurePosReady or connectWithRetry, store the call's parameters in fields, and
 * then either pass a BusinessMode to sendCommand3 or call a helper (cardHandler, emvDataManager,
 * apduBatchSender) directly with the pos transport. The trade flag read by isForceCvmFlag chooses
 * between checked paths and NoCheck paths that skip the reachability checks. Listener callbacks go
 * to the registered listener, or are logged when none is set. The disconnect and no-device
 * handlers reset the shared connection state (isPosConnected, lastResponse, posExistFlag) so that
 * the next call reconnects.
 */
package com.gardazo.xpos;
import android.content.BroadcastReceiver;
import android.content.Context;

import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public final class MPOSService extends QPOSService {
    /**
     * Static, so it is shared by every instance; both handleNoQposDetected and
     * handleQposDisconnected reset it to null.
     */
    private static byte[] lastResponse;
    /**
     * Volatile because ensurePosReady polls it in a loop while another thread moves it from
     * DISCONNECTING to DISCONNECTED; static, so one state covers all instances.
     */
    private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;
    protected DoEmvApp emvApp;
    protected CardDevice tradeHelper;
    private macType macMode;
    /**
     * True when the input was already hex. calculateDataWithKey sets it and
     * calculateMacAndDataWithKey reads it, so a direct call to the latter uses whatever value the
     * previous call left.
     */
    private boolean hasCharacter;
    protected DeviceCommandHandler cardHandler;
    private EmvDataManager emvDataManager;
    private CardInputHandler cardInputHandler;
    private ApduBatchSender apduBatchSender;
    private AmountHandler amountHandler;
    // Stores the service context
    private Context appContext;
    private DeviceConfig deviceConfig;
    private SaveCustomParam customParamSaver;
    private String cardDataBuffer;
    protected boolean posCheckRequested;
    private VPosBluetoothBLE bleDevice;
    private CardHelper cardHelper2;
    private String cardData;
    private String dataHex;
    private String digEnvelopData;
    private String pinLength;
    private AnalyseDigEnvelopMode digEnvelopMode;
    private String bitStringValue;
    private String eccPublicKey;
    private String authData;
    private String pendingData;
    private int retryCount2;
    private String pinMap;
    private String iccParam;
    private ConnectWithTimeout connectionHelper;
    /**
     * Defaults to 5. The MAC, envelope and data-send paths also store a key index here before they
     * dispatch, so its value depends on the last such call.
     */
    private int maxRetries = 5;
    private String amountValue = "";
    private BroadcastReceiver receiver = null;
    private int asciiLength = 0;
    private String pinBlock = "";
    public Vpos pos;
    private boolean forceCvmFlag;
    private int emvVersion;
    private String amountPoint;
    private String commandPayload;
    private boolean directMode;
    /**
     * Set by setSendPinRequired; bypassPin uses it to choose between the CVM PIN path and the
     * gas-data path.
     */
    private boolean bluetoothOn;
    private int cardSlot;
    private boolean audioControlFlag;
    private int retryCount4;
    private int pollCount;
    private String batteryLevel;
    private String amountIcon;
    private String commandData;
    private boolean isPosConnected;
    private boolean forceReconnect;
    private boolean disconnectRequested;
    /**
     * Padding character appended to data in calculateMacAndDataWithKey until its length reaches a
     * whole block.
     */
    private Character encryptCharacter;
    /**
     * Block length in hex characters, chosen per call in calculateMacAndDataWithKey: 32 for AES
     * modes other than CMAC, otherwise 16.
     */
    private int blockSize;
    protected ResetState resetState;
    /**
     * APDU list stored by VIPOSBatchSendAPDU for the batch-send business mode.
     */
    private LinkedHashMap<Integer, String[]> apduBatch;
    private int batchNumber;

    protected enum ResetState {
        INIT, RESETING, RESETED;
    }

    private enum DisconnectState {
        UNKNOW, DISCONNECTING, DISCONNECTED
    }

    private enum macType {
        MAC_KEY_ENCRYPT, MAC_UNIONPAY_DOUBLE, MAC_UNIONPAY_SINGLE
    }

    public enum AnalyseDigEnvelopMode {
        ENCRYPT_ENV, SIGNATURE_ENV;
    }

    /**
     * Returns true only when a command may proceed. It fails with no listener, with an unknown
     * disconnect state, or while a trade is active, in which case it marks a reset, disconnects
     * and schedules a delayed update. When no device is known and Bluetooth is off, it makes one
     * connection attempt.
     */
    private boolean ensurePosReady() {
        Tip.w("QPOSService isPosExistFlag");
        posCheckRequested = true;

        if (listener == null) {
            Tip.e("[QPOSService] QPOSServiceListener is null");
            disconnect("isPosExistFlag listener is null");
            return false;
        }

        Tip.i("disconnectState = " + disconnectState);
        if (disconnectState == DisconnectState.DISCONNECTING) {
            // wait up to about 2 seconds for the disconnect to finish
            int counter = 0;
            // Polls every 10 ms and stops after 201 polls even if the state never reaches
            // DISCONNECTED; the checks below then run as usual.
            while (disconnectState != DisconnectState.DISCONNECTED) {
                // A state of UNKNOW during the wait means the disconnect did not finish in an
                // orderly way, so the call is rejected instead of waiting out the time limit.
                if (disconnectState == DisconnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    return false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                if (counter++ == 200)
                    break;
            }
        }

        if (isForceCvmFlag()) {
            Tip.w("error = is trade");
            resetState = ResetState.RESETING;
            disconnect("isPosExistFlag");
            runDelayedUpdate(30020);
            return false;
        }

        Tip.w("isTradeFlag: " + isForceCvmFlag());
        Tip.w("posExistFlag: " + posExistFlag);

        // When a device is already flagged or Bluetooth is on, no connection attempt is made here
        // and the call proceeds.
        if (!posExistFlag && !getBluetoothState()) {
            Tip.w("posExistFlag getBluetoothState(): " + getBluetoothState());

            if (!connectWithRetry(1)) {
                handleNoQposDetected();
                return false;
            }

            return true;
        }

        return true;
    }

    /**
     * Connects first, then has cardHandler send data using the transaction key and the current
     * maxRetries value.
     */
    protected void sendDataCommand() {
        if (!connectWithRetry(1)) return;

        cardHandler.sendData(pos, getTransactionKey(), maxRetries);
    }

    protected void notifyBluetoothBondFailed() {
        if (listener != null) {
            listener.onBluetoothBondFailed();
        } else {
            Tip.e("onBluetoothBondFailed; listener is null");
        }
    }

    protected void notifyBluetoothBondTimeout() {
        if (listener != null) {
            listener.onBluetoothBondTimeout();
        } else {
            Tip.e("onBluetoothBondTimeout; listener is null");
        }
    }

    protected void notifyBluetoothBonded() {
        if (listener != null) {
            listener.onBluetoothBonded();
        } else {
            Tip.e("onBluetoothBonded; listener is null");
        }
    }

    protected void notifyBluetoothBonding() {
        if (listener != null) {
            listener.onBluetoothBonding();
        } else {
            Tip.e("onBluetoothBonding; listener is null");
        }
    }

    protected void notifyRequestDevice() {
        if (listener != null) {
            listener.onRequestDevice();
        } else {
            Tip.e("onRequestDevice; listener is null");
        }
    }

    /**
     * Like sendDataCommand, but passes pinMap instead of the transaction key.
     */
    protected void sendSerialCommand() {
        if (!connectWithRetry(1)) return;

        cardHandler.sendSerialData(pos, maxRetries, pinMap);
    }

    protected void notifyRequestDeviceScanFinished() {
        if (listener == null) {
            Tip.e("onRequestDeviceScanFinished; listener is null");
            return;
        }
        listener.onRequestDeviceScanFinished();
    }

    protected void notifyRequestFinalConfirm() {
        if (listener != null) {
            listener.onRequestFinalConfirm();
        } else {
            Tip.e("onRequestFinalConfirm; listener is null");
        }
    }

    protected void notifyRequestIsServerConnected() {
        if (listener != null) {
            listener.onRequestIsServerConnected();
        } else {
            Tip.e("onRequestIsServerConnected; listener is null");
        }
    }

    /**
     * Stored in cardSlot, not in maxRetries.
     */
    protected void setMaxRetries(int retries) {
        cardSlot = retries;
    }

    /**
     * Clears all connection state so that the next ensurePosReady tries to connect again. The
     * listener is told at most once per armed notifyNoQposDetected flag, with the unbond variant
     * used when forceReconnect is set.
     */
    protected void handleNoQposDetected() {
        Tip.d("onRequestNoQposDetected");

        resetState();
        if (isForceCvmFlag()) {
            disconnect("onRequestNoQposDetected");
            setTradeFlag(false);
        }
        isPosConnected = false;
        lastResponse = null;

        // An empty address keeps the transport from reusing the previous device.
        pos.setDeviceAddress("");

        setPosExistFlag(false);

        if (listener != null && notifyNoQposDetected) {
            if (forceReconnect)
                listener.onRequestNoQposDetectedUnbond();
            else listener.onRequestNoQposDetected();
            notifyNoQposDetected = false;
        } else {
            Tip.e("onRequestNoQposDetected; listener is null");
        }
    }

    /**
     * During a trade, the key index goes to the no-check path; otherwise macKeyEncrypt receives
     * only the source and the index is not used.
     */
    public void MacKeyEncryptAll(String source, int mackeyIndex) {
        if (isForceCvmFlag()) MacKeyEncryptNoCheck(source, mackeyIndex);
        else macKeyEncrypt(source);
    }

    /**
     * Accepts only 16 or 24 character input, prefixes it with six zeros as command data, and sends
     * it straight through emvDataManager with the transaction key, without a reachability check.
     */
    public void MacKeyEncryptNoCheck(String source, int mackeyIndex) {
        maxRetries = mackeyIndex;

        if (source == null || source.equals("") || (source.length() != 16 && source.length() != 24)) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }

        macMode = macType.MAC_KEY_ENCRYPT;
        setCommandData("000000" + source);

        emvDataManager.encryptMacKey(pos, Util.HexStringToByteArray(getTransactionKey()), mackeyIndex);
    }

    protected void waitShortDelay() {
        handleQposConnected(500);
    }

    protected void setTimeoutMs(int ms) {
        retryCount4 = ms;
    }

    /**
     * A disconnect that this service asked for (disconnectRequested) consumes the flag and returns
     * early, without clearing state or notifying. Any other disconnect resets the connection
     * state, notifies the listener once, and reports an occupied UART.
     */
    protected void handleQposDisconnected() {
        resetState();

        if (disconnectRequested) {
            disconnectRequested = false;
            return;
        }

        isPosConnected = false;
        lastResponse = null;

        Tip.d("onRequestQposDisconnected");
        if (isForceCvmFlag()) {
            disconnect("onRequestQposDisconnected");
        }
        setPosExistFlag(false);

        if (listener != null) {
            if (notifyDisconnected) {
                listener.onRequestQposDisconnected();
                notifyDisconnected = false;
            }
        } else {
            Tip.e("onRequestQposDisconnected; listener is null");
        }

        if (pos != null && pos instanceof VPosServiceUart) {
            if (((VPosServiceUart) pos).getUartState() == VPosServiceUart.UartServiceState.BUSY) {
                onError(Error.DEVICE_IS_OCCUPIED);
            }
        }
        // When the companion service app is not installed, the LEDs are switched off here.
        if (!Util.isAppInstalled(appContext, "com.gardazo.sdkservice")) {
            isShowAllLed(false);
        }
    }

    protected void setEmvStep(int emvStep) {
        batchNumber = emvStep;
    }

    protected void notifyRequestSetMpocPin() {
        Tip.d("<<<<<<<<<<<<excute start: onRequestSetPin");
        if (listener != null) {
            listener.onRequestSetMPOCPin();
        } else {
            Tip.e("onRequestSetPin; listener is null");
        }
    }

    protected void setSendPinRequired(boolean isSendPin) {
        bluetoothOn = isSendPin;
    }

    protected void notifyRequestSetPin() {
        Tip.d("<<<<<<<<<<<<excute start: onRequestSetPin");
        if (listener != null) {
            listener.onRequestSetPin();
        } else {
            Tip.e("onRequestSetPin; listener is null");
        }
    }

    protected void setEmvVersion(int version) {
        this.emvVersion = version;
    }

    protected void notifyTradeCancelled() {
        if (listener != null) {
            listener.onTradeCancelled();
        } else {
            Tip.e("onTradeCancelled; listener is null");
        }
    }

    protected void setPinRequired(boolean required) {
        directMode = required;
    }

    /**
     * Sends the batch synchronously and returns the per-entry responses, with no device check.
     */
    public LinkedHashMap<Integer, String> SynVIPOSBatchSendAPDU(LinkedHashMap<Integer, String[]> APDUlist) {
        return apduBatchSender.batchSendApdu(pos, APDUlist);
    }

    protected void setTradeFlag(boolean isTradeFlag) {
        Tip.d("setTradeFlag;;;;;;;;;;;;;;;;;; " + isTradeFlag);
        forceCvmFlag = isTradeFlag;
    }

    /**
     * True only between ensurePosReady detecting an active trade and a later change of resetState.
     */
    boolean isResetting() {
        return resetState == ResetState.RESETING;
    }

    /**
     * Reads the stored device id from private shared preferences; it returns an empty string when
     * there is no context, no stored value, or any exception.
     */
    protected String readStoredQposId() {
        if (appContext != null) {
            try {
                return appContext.getSharedPreferences("dsp_data_x", Context.MODE_PRIVATE).getString("dsp_qposId_x", "");
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * The list is stored in apduBatch and the send happens in the business-mode handler. A null
     * list is rejected only after the device check has passed.
     */
    public void VIPOSBatchSendAPDU(LinkedHashMap<Integer, String[]> list) {
        if (!ensurePosReady()) return;

        if (list == null) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }

        this.apduBatch = list;
        sendCommand3(BusinessMode.BusinessMode_VIPOS_BATCH_SEND_APDU);
    }

    @Override
    protected CardHelper getPendingTrade() {
        return cardHelper2;
    }

    @Override
    public void addKsn(String keyValue) {
        if (!connectWithRetry(1)) return;

        cardHandler.addKsn(pos, keyValue);
    }

    /**
     * Stores the envelope, its mode and the RSA index (in maxRetries) for the ANALYSE_DIG_ENVELOP
     * command; they must be set before sendCommand3 runs.
     */
    @Override
    public void analyseDigEnvelop(AnalyseDigEnvelopMode mode, String envelopData, int rsaIndex) {
        if (!ensurePosReady()) return;

        maxRetries = rsaIndex;
        digEnvelopData = envelopData;
        digEnvelopMode = mode;
        sendCommand3(BusinessMode.BusinessMode_ANALYSE_DIG_ENVELOP);
    }

    @Override
    public Hashtable<String, String> anlysEmvIccData(String emvData) {
        return emvApp.parseEmvIccData(emvData);
    }

    public Hashtable<String, String> anlysEmvIccDataFor18(String emvData) {
        return emvApp.parseEmvIccDataFor18(emvData);
    }

    public Hashtable<String, String> anlysEmvIccData_lp(String emvData) {
        return Util.parseIccDataLp(emvData);
    }

    public Hashtable<String, String> anlysEmvIccData_qf(String emvData) {
        return Util.parseIccDataQf(emvData);
    }

    public Hashtable<String, String> anlysEmvIccData_zl(String emvData) {
        return Util.parseIccDataZl(emvData);
    }

    public String anlysEmvTLVData(String tlv) {
        return emvApp.parseEmvTlvData(tlv);
    }

    /**
     * Reads the certificate from the device, derives an RSA public key and checks a SHA256withRSA
     * signature. The hex-decoded sign string is the data given to update, and R is the signature
     * bytes given to verify. Any exception, including a bad certificate, gives false.
     */
    @Override
    public boolean authenticServerResponse(byte[] R, String sign) {
        try {
            String publicKey = parseAsn1HashedValue(customParamSaver.readCertificate(pos));
            // The last six characters of the parsed key text are taken as the exponent, and the
            // text after a fixed offset is handed to getPublicKey along with it.
            String ce = publicKey.substring(publicKey.length() - 6);
            RSAPublicKey publicKey1 = Util.getPublicKey(publicKey.substring(29), ce);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey1);
            signature.update(Util.HexStringToByteArray(sign));
            return signature.verify(R);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The block address and key are stored before doMifareCard runs. Ultralight cards use
     * operation code 0D, and every other type uses 02 followed by psdk_type.
     */
    @Override
    public void authenticateMifareCard(MifareCardType cardType, String psdk_type, String blockAddr, String keyIn, int timeout) {
        setBlockaddr(blockAddr);
        setKeyValue(keyIn);
        switch (cardType) {
            case UlTRALIGHT:
                doMifareCard("0D", timeout);
                break;
            default:
                doMifareCard("02" + psdk_type, timeout);
                break;
        }
    }

    @Override
    public void buildPinBLock(String cardNo, String pinType, int pinLength, int blockMode, int timeout, String pinKey, String aseMode) {
        buildPinBlockData(cardNo, pinType, pinLength, blockMode, timeout, pinKey, aseMode);
    }

    /**
     * Both branches submit an empty PIN and then mark the EMV trade state SET so the flow can
     * continue without PIN entry.
     */
    @Override
    public void bypassPin() {
        if (bluetoothOn) {
            sendCvmPin("", false);
            emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        } else {
            setGasData("");
            emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        }
    }

    /**
     * Takes exactly 32 hex characters; the key index is fixed at 5 and the double MAC mode is
     * recorded before dispatch.
     */
    @Override
    public void calcMacDouble(String macData) {
        if (!ensurePosReady()) return;

        if (macData == null || macData.equals("") || macData.length() != 32) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }

        this.maxRetries = 5;
        macMode = macType.MAC_UNIONPAY_DOUBLE;
        setCommandData(macData);
        sendCommand3(BusinessMode.BusinessMode_CALCULATE_MAC);
    }

    /**
     * During a trade both indexes go to the no-check path. Otherwise an overload of calcMacDouble
     * that takes both indexes is used, not the one-argument checked method above.
     */
    @Override
    public void calcMacDoubleAll(String data, int dataIndex, int macIndex) {
        if (isForceCvmFlag())
            calcMacDoubleNoCheck(data, dataIndex, macIndex);
        else calcMacDouble(data, dataIndex, macIndex);
    }

    /**
     * The data key index is rejected above 5 and appended as two digits, so index 3 turns the
     * 32-character source into 34 characters ending in 03.
     */
    public void calcMacDoubleNoCheck(String source, int datakeyIndex, int mackeyIndex) {
        this.maxRetries = mackeyIndex;

        if (source == null || source.equals("") || source.length() != 32) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }

        if (datakeyIndex > 5) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }

        macMode = macType.MAC_UNIONPAY_DOUBLE;
        setCommandData(source + "0" + datakeyIndex);
        emvDataManager.calcDoubleMac(pos, Util.HexStringToByteArray(getTransactionKey()), mackeyIndex);
    }

    /**
     * shaType must be a single digit. Command data is 010, the digit, the data length in bytes
     * (data.length()/2) and the data; for example, 64 hex characters with type 2 give 0102
     * followed by the encoded 32 and the data. There is no device check here.
     */
    public void calcMacDoubleSha(String data, int shaType, int mackeyid) {
        this.maxRetries = mackeyid;

        if (shaType > 9) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }

        setCommandData("010" + shaType + Util.byteArray2Hex(Util.IntToHex2(data.length() / 2)) + data);
        sendCommand3(BusinessMode.BusinessMode_DOUBLE_MAC_SHA);
    }

    /**
     * Same checks as calcMacDouble, but uses the single MAC mode.
     */
    @Override
    public void calcMacSingle(String sourceData) {
        if (!ensurePosReady()) return;

        if (sourceData == null || sourceData.equals("") || sourceData.length() != 32) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }

        this.maxRetries = 5;
        macMode = macType.MAC_UNIONPAY_SINGLE;
        setCommandData(sourceData);
        sendCommand3(BusinessMode.BusinessMode_CALCULATE_MAC);
    }

    @Override
    public void calcMacSingleAll(String data, int sourcekeyIndex) {
        if (isForceCvmFlag()) calcMacSingleNoCheck(data, sourcekeyIndex);
        else calcMacSingle(data);
    }

    /**
     * Sends directly through emvDataManager with the transaction key; maxRetries is updated before
     * the input check runs.
     */
    public void calcMacSingleNoCheck(String source, int mackeyIndex) {
        this.maxRetries = mackeyIndex;

        if (source == null || source.equals("") || source.length() != 32) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }

        macMode = macType.MAC_UNIONPAY_SINGLE;
        setCommandData(source);
        emvDataManager.calcSingleMac(pos, Util.HexStringToByteArray(getTransactionKey()), mackeyIndex);
    }

    /**
     * Records whether data is hex before delegating, so non-hex text is converted to the hex of
     * its bytes in the next step.
     */
    @Override
    public Hashtable<String, String> calculateDataWithKey(KeyPart _keyPart, CryptMode cryptMode, KeyManager keyManager, KeyUsage _keyUsaged,
                                                          KeyType _keyType, String data, boolean whetherAddPadding) {
        Tip.i("this usage  " + _keyUsaged);

        hasCharacter = Util.isHexString(data);
        return calculateMacAndDataWithKey(_keyPart, cryptMode, keyManager, _keyUsaged, _keyType, data, whetherAddPadding);
    }

    /**
     * Builds a command header from the key part, crypt mode, key manager, key type and usage. It
     * pads the data to whole blocks, sends it in slices of 512 hex characters, and chains CBC
     * state between slices. It returns result, the concatenated output or for CMAC only the last
     * slice's output, plus ksn when the device sends one; on any failure the table may be empty.
     */
    @Override
    public Hashtable<String, String> calculateMacAndDataWithKey(KeyPart _keyPart, CryptMode cryptMode, KeyManager keyManager, KeyUsage _keyUsaged,
                                                                KeyType keyType, String source, boolean whetherAddPadding) {
        Hashtable<String, String> calResp = new Hashtable<>();

        // During a trade the device checks are skipped because the connection is already in use.
        if (!isForceCvmFlag()) {
            if (!ensurePosReady()) return calResp;
            if (!connectWithRetry(1)) return calResp;
        }
        // When padding is requested, key group 0000 must be set first; if that fails, an empty
        // table is returned.
        if (whetherAddPadding && !cardHandler.setKeyGroup(pos, "00" + "00")) {
            return calResp;
        }
        if (!hasCharacter)
            source = Util.byteArray2Hex(source.getBytes());

        StringBuffer stringBuffer = new StringBuffer();
        if (_keyUsaged != KeyUsage.AES_CMAC && cryptMode.name().contains("AES")) {
            blockSize = 32;
        } else {
            blockSize = 16;
        }
        // For example, 20 DES hex characters give 20 % 16 = 4, so 12 padding characters bring the
        // length to 32. CMAC input is left unpadded.
        if ((source.length() % blockSize != 0) && _keyUsaged != KeyUsage.AES_CMAC)
            source = Util.padStringWithEnd(source, blockSize - source.length() % blockSize, encryptCharacter);
        Tip.i("data = " + source);
        Tip.i("this usage 22 =  " + _keyUsaged);
        if (!connectWithRetry(1))
            return calResp;

        // The header is built in two-character fields: key part, mode, 00, key type, usage, 00.
        // For example, left key, DES ECB encrypt, MKSK PIN key and a non-CMAC usage give
        // 010100210x00.
        String commandHeader;
        if (_keyPart == KeyPart.KEY_LEFT) {
            commandHeader = "01";
        } else if (_keyPart == KeyPart.KEY_RIGHT) {
            commandHeader = "02";
        } else {
            commandHeader = "03";
        }
        if (cryptMode == CryptMode.DES_ECB_ENCRYPT) {
            commandHeader = commandHeader + "01";
        } else if (cryptMode == CryptMode.DES_CBC_ENCRYPT) {
            commandHeader = commandHeader + "03";
        } else if (cryptMode == CryptMode.DES_CBC_DECRYPT) {
            commandHeader = commandHeader + "04";
        } else if (cryptMode == CryptMode.AES_CBC_ENCRYPT) {
            commandHeader = commandHeader + "07";
        } else if (cryptMode == CryptMode.AES_CBC_DECRYPT) {
            commandHeader = commandHeader + "08";
        } else if (cryptMode == CryptMode.AES_ECB_ENCRYPT) {
            commandHeader = commandHeader + "05";
        } else if (cryptMode == CryptMode.AES_ECB_DECRYPT) {
            commandHeader = commandHeader + "06";
        } else {
            commandHeader = commandHeader + "02";
        }
        commandHeader = commandHeader + "00";
        if (keyManager == KeyManager.DUKPT_KEY) {
            if (keyType == KeyType.TRACK_KEY) {
                commandHeader = commandHeader + "12";
            } else if (keyType == KeyType.PIN_KEY) {
                commandHeader = commandHeader + "22";
            } else if (keyType == KeyType.EMV_KEY) {
                commandHeader = commandHeader + "32";
            } else if (keyType == KeyType.TMK) {
                commandHeader = commandHeader + "52";
            }
        } else if (keyManager == KeyManager.MKSK_KEY) {
            if (keyType == KeyType.TRACK_KEY) {
                commandHeader = commandHeader + "11";
            } else if (keyType == KeyType.PIN_KEY) {
                commandHeader = commandHeader + "21";
            } else if (keyType == KeyType.MAC_KEY) {
                commandHeader = commandHeader + "41";
            } else if (keyType == KeyType.TMK) {
                commandHeader = commandHeader + "51";
            }
        } else {
            commandHeader = commandHeader + "00";
        }
        if (_keyUsaged == KeyUsage.AES_CMAC) {
            commandHeader = commandHeader + "1x";
        } else {
            commandHeader = commandHeader + "0x";
        }
        commandHeader = commandHeader + "00";

        Tip.d("bytes len = " + Util.HexStringToByteArray(source).length);
        // the data is sent in chunks of 512 hex chars; the tenth header char marks whether more chunks follow
        int llen = (int) Math.ceil(source.length() / 512.0);
        String lastPackage = null;
        int isCBC = 0;
        int isDes = 0;
        for (int x = 0; x < llen; x++) {
            String subSource;

            if (llen == 1) {
                // Character 9 is the x in the usage field, so this step replaces it with the
                // continuation digit.
                commandHeader = commandHeader.substring(0, 9) + "0" + commandHeader.substring(10);
                subSource = source;
            } else {
                if (x == llen - 1) {
                    commandHeader = commandHeader.substring(0, 9) + "0" + commandHeader.substring(10);
                    subSource = source.substring(x * 512);
                } else {
                    commandHeader = commandHeader.substring(0, 9) + "1" + commandHeader.substring(10);
                    subSource = source.substring(x * 512, (x + 1) * 512);
                }
                if (subSource.length() % blockSize != 0 && _keyUsaged != KeyUsage.AES_CMAC)
                    subSource = Util.padStringWithEnd(subSource, blockSize - subSource.length() % blockSize, encryptCharacter);
            }
            // Each packet is the header, the slice length in bytes (256 for a full 512-character
            // slice) and the slice.
            String packet = commandHeader + Util.byteArray2Hex(Util.IntToHex2(subSource.length() / 2)) + subSource;

            if (lastPackage != null) {
                // chain the previous block as the IV
                packet = packet + Util.intToHexStr(lastPackage.length() / 2) + lastPackage;
            } else {
                // On the first slice, CBC modes append a fixed initial chain field and other modes
                // append a single 00. The isDes and isCBC flags set here decide the chaining
                // below.
                if (cryptMode == CryptMode.DES_CBC_ENCRYPT || cryptMode == CryptMode.DES_CBC_DECRYPT) {
                    packet = packet + "080000000000000000";
                    isDes = 1;
                    isCBC = 1;
                } else if (cryptMode != CryptMode.AES_CBC_ENCRYPT && cryptMode != CryptMode.AES_CBC_DECRYPT) {
                    packet = packet + "00";
                    isCBC = 0;
                } else {
                    packet = packet + "1000000000000000000000000000000000";
                    isCBC = 1;
                    isDes = 0;
                }
            }
            PosCommand command = new PosCommand(0x11, 21, 10, Util.HexStringToByteArray(packet));
            pos.sendCommand(command);
            PosResponse response = pos.receiveResponse(10);
            // A transport failure outside a trade also disconnects; either way an empty table is
            // returned.
            if (!checkCommandResult(response)) {
                if (!isForceCvmFlag()) {
                    disconnect("calculateMacWithKey");
                }
                return calResp;
            }

            // A device-side error ends the loop and clears the trade flag; the table returned may
            // still hold ksn from an earlier slice.
            if (response.getResultCode() != 0) {
                setTradeFlag(false);
                break;
            }
            // The response is a two-byte length, the output bytes, and optionally a KSN length
            // byte followed by the KSN.
            int macLenArray = Util.byteArrayToInt(response.getBytes(0, 2));
            String result = Util.byteArray2Hex(response.getBytes(2, macLenArray));
            stringBuffer = stringBuffer.append(result);
            int k = macLenArray + 2;
            if (isCBC != 0) {
                // CBC chaining uses the last ciphertext block: the output when encrypting, the
                // input slice when decrypting. That is 16 hex characters for DES and 32 for AES.
                String chain = (cryptMode == CryptMode.AES_CBC_DECRYPT || cryptMode == CryptMode.DES_CBC_DECRYPT) ? subSource : result;
                if (isDes != 0) {
                    lastPackage = chain.substring(chain.length() - 16);
                } else {
                    lastPackage = chain.substring(chain.length() - 32);
                }
            }
            if (k < response.getLength()) {
                calResp.put("ksn", Util.byteArray2Hex(response.getBytes(macLenArray + 3, Util.byteToInt(response.getByte(k)))));
            } else {
                calResp.remove("ksn");
            }
            // Only the last slice fills in result and clears the trade flag.
            if (x == llen - 1) {
                if (_keyUsaged == KeyUsage.AES_CMAC)
                    calResp.put("result", result);
                else
                    calResp.put("result", stringBuffer.toString());
                setTradeFlag(false);
                return calResp;
            }
        }
        return calResp;
    }

}
