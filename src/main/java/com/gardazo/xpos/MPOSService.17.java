/*
 * Drives a card terminal through a process-wide singleton that talks over a Vpos channel. Public
 * calls check their input and store their parameters in instance fields, then either run a
 * business mode or send a PosCommand and read a PosResponse directly. Direct operations such as
 * getICCTag and closeEngineeringModel call ensurePosReady and connectWithRetry, build a hex
 * parameter string, convert it to bytes, send it and wait for a reply. Results reach the
 * registered QPOSServiceListener through the notify methods defined here, and each of them calls
 * disconnect first, so per-trade fields are cleared before the listener runs. Fields such as
 * terminalTime, keyIndex and the key data must be set before runBusinessMode is called.
 */
package com.gardazo.xpos;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import java.util.Hashtable;

public final class MPOSService extends QPOSService {
    private String amountExtra;
    private String bootloaderVersion = "";
    public Vpos pos;
    private String deviceAddress;
    protected DeviceCommandHandler cardHandler;
    /**
     * Static, so the mode set through setCommunicationMode applies to the singleton;
     * handleQposConnected reads it to choose how to treat a new connection.
     */
    private static CommunicationMode communicationMode = CommunicationMode.UNKNOW;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile MPOSService instance = null;
    private String masterKeyId;
    private int connectDelayMs;
    /**
     * Reset to AUTO on every getInstance call, whatever value it held before.
     */
    private static BTCONNTYPE btConnType =  BTCONNTYPE.AUTO;
    private VPosBluetoothBLE bleDevice;
    private ConfigHandler bleHandler;
    private String aesKey;
    private QPOSService.EMVDataOperation emvDataOperation;
    private String cachedText;
    private String cachedData;
    private int customSegB;
    private int keyIndex;
    private AmountChecker amountChecker;
    private enum macType
    {
        MAC_KEY_ENCRYPT,
        MAC_UNIONPAY_DOUBLE,
        MAC_UNIONPAY_SINGLE
    }

    private macType macMode;
    private String commandData;

    private enum DisconnectState
    {
        UNKNOW,
        DISCONNECTING,
        DISCONNECTED
    }

    /**
     * Cleared in handleQposConnected for the UART modes and for non-Cr100 devices; when it stays
     * true, the connected callback depends on scanActive.
     */
    private boolean isPosConnected;
    /**
     * Holds whether the ECDH or DH secure channel setup succeeded in handleQposConnected.
     */
    private boolean scanActive;
    /**
     * Set to DISCONNECTING when disconnect starts and to DISCONNECTED when it ends, so other
     * threads can see a teardown in progress.
     */
    private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;
    private SecureChannelMode secureChannelMode;
    private String pendingData;

    private enum SecureChannelMode {
        ECDH, DH
    }

    protected CardDevice tradeHelper;
    protected DoEmvApp emvApp;
    private Context appContext;
    private EmvDataManager emvDataManager;
    private ApduBatchSender apduBatchSender;
    private DataFormat dataFormat = DataFormat.OLD;
    private boolean downloadingFlag;
    private String terminalTime;
    private String randomString;
    private String tradeTime;
    private String tradeType;
    private int timeoutSeconds;
    private boolean isCr100Mode;
    /**
     * Defaults to 5; updateWorkKey and updateKeyTr31 overwrite it, and calculateMac restores 5
     * when it is zero.
     */
    private int maxRetries = 5;
    private String cardDataOld;
    private String emvConfigData2;

    private boolean isScanListening;
    /**
     * Set to true by each disconnect.
     */
    private boolean busy = false;
    private int retryCount2;
    private int retryCount4;
    private  BroadcastReceiver receiver = null;
    /**
     * Only when true does disconnect close the Vpos channel; otherwise the channel stays open
     * across operations.
     */
    private boolean automaticDisconnect;
    private String cardDataBuffer;
    private CardTradeMode cardTradeMode;
    private int transport;

    /**
     * Returns the shared service bound to the given context and mode, or null when setPosMode
     * rejects the mode; a null context throws IllegalArgumentException before any state changes.
     */
    public static MPOSService getInstance(Context context, CommunicationMode mode) {
        if (context == null) {
            Tip.w("getInstance; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        }
        btConnType =  BTCONNTYPE.AUTO;
        // Double-checked locking on QPOSService.class, so at most one MPOSService is ever created
        // even when several threads call at once.
        if (instance == null) {
            synchronized (QPOSService.class) {
                if (instance == null) {
                    Tip.d("[QPOSService] qposService getInstance() == null");
                    instance = new MPOSService();
                }
            }

        }
        Tip.d("getInstance: "+ mode);
        Tip.d("qposService: "+ instance);
        // A ContextMarker is kept as given, and any other context is replaced by its application
        // context so the singleton does not hold an Activity.
        if (context instanceof ContextMarker) {
            instance.appContext = context;
        } else {
            instance.appContext = context.getApplicationContext();
        }
        // Any mode whose name starts with UART falls back to UART_DIRECT when the
        // com.gardazo.spdaemon package is not installed.
        if(mode.name().toUpperCase().startsWith("UART")){
            if(!Util.isAppInstalled(getQposService().appContext, "com.gardazo.spdaemon")){
                Tip.i("test insnt ====");
                mode = CommunicationMode.UART_DIRECT;
            }
        }
        // On failure the singleton still exists but the caller gets null, and setContext is
        // skipped.
        if(!instance.setPosMode(mode)){
            return null;
        }
            instance.setContext(instance.appContext);

        return instance;
    }

    private void readMifareCard2(int cardType) {
        // A failed connection returns silently, with no listener callback.
        if (!connectWithRetry(1)) {
            return;
        }
        emvDataManager.readMifareCard(pos, getTransactionKey(), cardType);
    }


    protected void notifyMifareFinished(boolean status) {
        disconnect("onFinishMifareCardResult");
        // The listener is copied to a local so that the null check and the call use the same
        // reference even if the field changes meanwhile.
        QPOSServiceListener listener = this.listener;

        if(listener != null){
            listener.onFinishMifareCardResult(status);
        }else{
            Tip.e("onFinishMifareCardResult; listener is null");
        }
    }

    /**
     * Returns an empty table when the terminal is not ready, the connection fails or the reply is
     * missing or non-zero; on success the single key "tlv" holds the tag data as hex.
     */
    @Override
    public Hashtable<String, String> getICCTag(int encryType, int cardType, String tagList) {
        Hashtable<String, String> result = new Hashtable<>();
        // With the force-CVM flag set, the readiness and connection checks are skipped and the
        // channel is assumed to be open already.
        if(!isForceCvmFlag()){
            if (!ensurePosReady()) {
                return result;
            }
            if (!connectWithRetry(1)) {
                return result;
            }
        }
        // The first byte is "02" only when the format id is exactly "0002"; a null or any other id
        // gives "00".
        String str = (getFormatId() != null && "0002".equals(getFormatId()) ? "02" : "00");
        // The encryption type is written twice, followed by the card type.
        str += Util.byteArray2Hex(Util.IntToHex(encryType));
        str += Util.byteArray2Hex(Util.IntToHex(encryType));
        str += Util.byteArray2Hex(Util.IntToHex(cardType));
        // A null or empty tag list is sent as the single byte "00".
        str += tagList == null || "".equals(tagList) ? "00" : tagList;
        Tip.w("str: " + str);
        byte[] param = Util.HexStringToByteArray(str.trim());
        PosCommand command = new PosCommand(22, 81, 10, param);
        pos.sendCommand(command);
        com.gardazo.xpos.PosResponse receipt = pos.receiveResponse(10);
        // A reply with command code 0x49 is decoded by emvApp using the request parameters; any
        // other successful reply is returned as the raw data in hex.
        if (receipt != null && receipt.resultCode() == 0) {
            result.put("tlv", receipt.commandCode() == 0x49 ? emvApp.getTagData(param) : Util.byteArray2Hex(receipt.readBytes(0, receipt.dataLength())));
        } else {
            // Reports the failed or missing reply through checkCommandResult, and the caller still
            // gets the empty table.
            checkCommandResult(receipt);
        }
        return result;
    }

    private Hashtable<String, String> readKsnAndTrack2(String keyIndex) {
        Hashtable<String, String> result = new Hashtable<>();

        if(!isForceCvmFlag()){
            if (!ensurePosReady()) {
                return result;
            }
            if (!connectWithRetry(1)) {
                return result;
            }
        }
        // The key index is a hex string and is sent as bytes; a null value throws here.
        byte[] param = Util.HexStringToByteArray(keyIndex.trim());

        PosCommand command = new PosCommand(24, 0x00, 10, param);
        pos.sendCommand(command);
        com.gardazo.xpos.PosResponse receipt = pos.receiveResponse(10);
        // A missing reply or a non-zero result gives an empty table and no error callback.
        if(receipt != null ){
            if(receipt.resultCode() == 0){
                // The reply reads as [ksn length][ksn][track2 length][track2]: a first byte of
                // 0x0A means the ksn takes bytes 1 to 10, the track2 length sits at offset 11 and
                // the track2 data starts at offset 12.
                int ksnLen = Util.byteArrayToInt(receipt.readBytes(0,1));
                Tip.d("ksnLen: " + ksnLen);

                String ksn = Util.byteArray2Hex(receipt.readBytes(1,ksnLen));
                Tip.d("ksn: " + ksn);

                byte track2DataLen_byte = receipt.readByte(1 + ksnLen);
                int track2DataLen = track2DataLen_byte;
                Tip.d("track2DataLen: " + track2DataLen);

                String track2Data = Util.byteArray2Hex(receipt.readBytes(1 + ksnLen + 1, track2DataLen));
                Tip.d("track2Data: " + track2Data);

                result.put("ksn", ksn);
                result.put("track2Data", track2Data);
            }
        }
        return result;
    }


    protected void notifyQposTestResult(Hashtable<String, String> datas) {
        disconnect("onQposTestResult");
        QPOSServiceListener listener = this.listener;
        if(listener != null){
            listener.onQposTestResult(datas);
        }else{
            Tip.e("onQposTestResult; listener is null");
        }
    }

    @Override
    public void updateEmvConfig(String emvAppCfg, String emvCapkCfg) {
        if (!ensurePosReady()) {
            return;
        }
        // Both configurations must be non-empty hex strings of even length, so that each converts
        // into whole bytes.
        if (emvAppCfg == null || "".equals(emvAppCfg) || emvAppCfg.length() % 2 != 0
                || emvCapkCfg == null || "".equals(emvCapkCfg) || emvCapkCfg.length() % 2 != 0) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        // Joined with a comma into one field that the UPDATE_EMV_CONFIG business mode runs with.
        emvConfigData2 = emvAppCfg + "," + emvCapkCfg;
        runBusinessMode(BusinessMode.BusinessMode_UPDATE_EMV_CONFIG);
    }

    protected void notifyQposTestSelfCommandResult(boolean isTestcmd, String data) {
        disconnect("onQposTestSelfCommandResult");
        QPOSServiceListener listener = this.listener;
        if(listener != null){
            listener.onQposTestSelfCommandResult(isTestcmd,data);
        }else{
            Tip.e("onQposTestSelfCommandResult; listener is null");
        }
    }

    private void sendEncryptCommand(int keyIndex) {
        if (!connectWithRetry(1)) {
            return;
        }
        emvDataManager.encryptData(pos, Util.HexStringToByteArray(getTransactionKey()), keyIndex);
    }

    public void doTrade(String randomVal, String tradeTimeVal, int timeout) {
        if (!ensurePosReady()) {
            return;
        }
        // The random value must be exactly 6 characters; anything else, including null, reports
        // INPUT_INVALID_FORMAT.
        if (randomVal == null || "".equals(randomVal) || randomVal.length() != 6) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        randomString = randomVal;
        tradeTime = tradeTimeVal;
        // Clears the trade type and extra amount so values from an earlier trade do not carry into
        // this one.
        tradeType = "";
        amountExtra = "";
        timeoutSeconds = timeout;
        runBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
    }

    protected void notifySetLedColorResult(boolean status) {
        disconnect("onQposSetLEDColorResult");
        QPOSServiceListener listener = this.listener;
        if(listener != null){
            listener.onQposSetLEDColorResult(status);
        }else{
            Tip.e("onQposSetLEDColorResult; listener is null");
        }
    }

    private void updateKeyTr31(int keyType, String keyData, int keyIndex) {
        // Key types 0 to 9 are accepted, and the input is checked before the terminal readiness.
        if (TextUtils.isEmpty(keyData) || keyType > 9 || keyType < 0) {
            onError(Error.INPUT_INVALID);
            return;
        }
        if (!ensurePosReady()) {
            return;
        }

        // The key type goes to the keyIndex field, and the keyIndex parameter goes to maxRetries.
        this.keyIndex = keyType;
        maxRetries = keyIndex;
        setKeyData(keyData);
        runBusinessMode(BusinessMode.BusinessMode_UPDATE_KEY_TR_31);

    }

    /**
     * Returns 0 only when the terminal answers with result code 0; readiness, connection or reply
     * failures all return -1.
     */
    private int closeEngineeringModel() {
        if (!ensurePosReady()) {
            return -1;
        }
        if (!connectWithRetry(1)) {
            return -1;
        }
        PosCommand command = new PosCommand(32, 64, 5);
        pos.sendCommand(command);
        com.gardazo.xpos.PosResponse receipt = pos.receiveResponse(5);
        boolean result = checkCommandResult(receipt);
        Tip.w("QPOSService CloseEngineeringModel() disConnect()");
        // The disconnect runs before the result is examined, so the channel is released on both
        // success and failure.
        disconnect("CloseEngineeringModel");
        if (!result) {
            return -1;
        }
        return receipt.resultCode() == 0 ? 0 : -1;
    }

    protected void notifyReadGasCardResult(boolean status, String additionalAmountData) {
        disconnect("onReadGasCardResult");
        QPOSServiceListener listener = this.listener;
        if(listener != null){
            listener.onReadGasCardResult(status, additionalAmountData);
        }else{
            Tip.e("onReadGasCardResult; listener is null");
        }
    }

    protected void notifyVerifyMifareCardResult(boolean status) {
        disconnect("onVerifyMifareCardResult");
        QPOSServiceListener listener = this.listener;

        if(listener != null){
            listener.onVerifyMifareCardResult(status);
        }else{
            Tip.e("onVerifyMifareCardResult; listener is null");
        }
    }

    protected void notifyD20Status(String openstatus) {
        disconnect("onD20StatusResult");
        QPOSServiceListener listener = this.listener;
        if(listener != null){
            listener.onD20StatusResult(openstatus);
        }else{
            Tip.e("onD20StatusResult; listener is null");
        }
    }

    protected boolean openVpos(Vpos vpos) {
        // Delegates to resetDeviceWithCheck and returns its result unchanged.
        return resetDeviceWithCheck(vpos, true, -1);
    }

    public void doTrade(String dateTime, int timeout) {
        if (!ensurePosReady()) {
            return;
        }
        // The date-time must be exactly 14 characters; "FF" is appended, so terminalTime holds 16
        // characters.
        if (dateTime == null || "".equals(dateTime) || dateTime.length() != 14) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        terminalTime = dateTime + "FF";
        timeoutSeconds = timeout;
        tradeType = "";
        amountExtra = "";
        // Resets keyIndex to 0, so a crypt type from an earlier trade is not reused.
        keyIndex = 0;
        runBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
    }

    public void updateMasterKey(String masterKey, String masterKeyCheckValue, int cipherMethod) {
        Hashtable<String, String> ipekGroupStatus;
        Hashtable<String, String> keyCheckStatus;
        // Key check values are read before the connection checks, so the MKSK_TMK_KCV entry is
        // included in every result callback, success or failure.
        ipekGroupStatus = emvDataManager.getKeyCheckValues(pos);
        keyCheckStatus = new Hashtable<String, String>();
        keyCheckStatus.put("MKSK_TMK_KCV", ipekGroupStatus.get("MKSK_TMK_KCV"));
        // The connection is tried before the readiness check, and an empty key or check value
        // fails through the listener rather than onError.
        if (!connectWithRetry(1) || !ensurePosReady() || TextUtils.isEmpty(masterKey) || TextUtils.isEmpty(masterKeyCheckValue)) {
            notifySetMasterKeyResult(false,  keyCheckStatus);
            return;
        }
        char[] kep = masterKeyCheckValue.toCharArray();
        // Any character other than '0' in the check value ends the call with a failed result.
        for (char al : kep) {
            if (!"0".equalsIgnoreCase(String.valueOf(al))) {
                notifySetMasterKeyResult(false, keyCheckStatus);
                return;
            }
        }
        // Requests the terminal's public key, passing the current maxRetries.
        com.gardazo.xpos.PosResponse keyExchange = cardHandler.requestPublicKey(pos, maxRetries);
        if (!checkCommandResult(keyExchange)) {
            notifySetMasterKeyResult(false, keyCheckStatus);
            return;
        }
        String keyResponse = Util.byteArray2Hex(keyExchange.readBytes(0, keyExchange.dataLength()));
        // The first 4 hex characters give the modulus length in bytes. Each digit is parsed with
        // Integer.parseInt in base 16. For example,
        // "0100" gives 1*16^2 = 256 bytes, so 512 hex characters are read from offset 4.
        String publicKeyLengthHex = keyResponse.substring(0, 4);
        int publicKeyLength = 0;
        for (int i = 0; i < 4; i++) {
            publicKeyLength += (int) (Integer.parseInt(publicKeyLengthHex.substring(i, i + 1), 16) * Math.pow(16, 3 - i));
        }
        // Takes exactly publicKeyLength bytes of modulus after the 4-character length prefix; a
        // shorter reply throws StringIndexOutOfBoundsException.
        String publicModulus = keyResponse.substring(4, 4 + publicKeyLength * 2);
        String encryptedKey = com.gardazo.xpos.utils.RsaUtil.encrypt(masterKey, publicModulus, cipherMethod);
        // When the encrypted key cannot be sent, the method returns without a listener callback.
        if (!emvDataManager.sendMasterKey(pos, Util.HexStringToByteArray(encryptedKey), false)) {
            return;
        }
        com.gardazo.xpos.PosResponse applicationSelect = emvDataManager.readMasterKeyResult(pos);
        // A failed read of the result also returns without a callback after checkCommandResult has
        // handled it.
        if (!checkCommandResult(applicationSelect)) return;
        Tip.d("=======uc.result()=" + (int) applicationSelect.resultCode());
        if (applicationSelect.resultCode() == 0) {
            notifySetMasterKeyResult(true,  keyCheckStatus);
        } else {
            notifySetMasterKeyResult(false,  keyCheckStatus);
        }
    }

    @Override
    public void updateWorkKey(String pinKey, String pinKeyCheckValue, String macKey, String macKeyCheckValue, String trackKey, String trackKeyCheckValue, int cipherMethod) {
        // Uses a key type of 5 for the overload that takes none.
        updateWorkKey(pinKey, pinKeyCheckValue, macKey, macKeyCheckValue, trackKey, trackKeyCheckValue, cipherMethod, 5);
    }

    private void updateEmvCapk(QPOSService.EMVDataOperation operType, String data) {
        if (!connectWithRetry(1)) {
            return;
        }
        // The data is kept in bootloaderVersion together with the operation type, for the
        // UPDATE_EmvCAPK business mode to run with.
        bootloaderVersion = data;
        this.emvDataOperation = operType;
        Tip.i("updateEmvCAPK;data====" + bootloaderVersion);
        runBusinessMode(BusinessMode.BusinessMode_UPDATE_EmvCAPK);

    }

    protected void notifySetVendorIdResult(boolean status, Hashtable<String, Object> map) {
        disconnect("onSetVendorIDResult");
        QPOSServiceListener listener = this.listener;

        if(listener != null){
            listener.onSetVendorIDResult(status, map);
        }else{
            Tip.e("onSetVendorIDResult; listener is null");
        }
    }

    @Override
    public void updateWorkKey(String pinKey, String pinKeyCheckValue, String macKey, String macKeyCheckValue, String trackKey, String trackKeyCheckValue, int workingKeyIndex, int keyType) {

        Tip.d("QPOSService udpateWorkKey");
        // Stored before the readiness check, so the new value stays in effect even when the call
        // returns early.
        maxRetries = keyType;
        if (!ensurePosReady()) {
            return;
        }

        // Rejects the call only when all three keys are empty strings; null keys pass this check.
        if ("".equals(pinKey) && "".equals(trackKey) && "".equals(macKey)) {
            onError(Error.INPUT_INVALID);
            return;
        }
        buildWorkKeysWithDefault(pinKey, pinKeyCheckValue, macKey, macKeyCheckValue, trackKey, trackKeyCheckValue, workingKeyIndex);
        runBusinessMode(BusinessMode.BusinessMode_UPDATE_FIRMWARE_TMK_ZZ);
    }

    // Calculates the MAC with the algorithm selected by macMode
    private void calculateMac(int mode) {
        if (!connectWithRetry(1)) {
            return;
        }
        // Restores the default of 5 when an earlier call set maxRetries to 0.
        if (maxRetries == 0) {
            maxRetries = 5;
        }
        // When macMode is unset or unmatched, the final branch disconnects and reports
        // CMD_NOT_AVAILABLE.
        if (macMode == macType.MAC_KEY_ENCRYPT) {
            emvDataManager.calculateMacEncrypt(pos, Util.HexStringToByteArray(getTransactionKey()), mode);
        } else if (macMode == macType.MAC_UNIONPAY_DOUBLE) {
            emvDataManager.calculateMacDouble(pos, Util.HexStringToByteArray(getTransactionKey()), mode);
        } else if (macMode == macType.MAC_UNIONPAY_SINGLE) {
            emvDataManager.calculateMacSingle(pos, Util.HexStringToByteArray(getTransactionKey()), mode);
        } else {
            Tip.w("QPOSService doCalculateMac disConnect()");
            disconnect("doCalculateMac");
            onError(Error.CMD_NOT_AVAILABLE);
        }
    }

    /**
     * Handles a new connection: it resets state, may set up a secure channel, waits connectDelayMs
     * milliseconds and then notifies the listener.
     */
    protected void handleQposConnected(int connectDelayMs) {
        Tip.d("onRequestQposConnected:"+connectDelayMs);
        connected = true;
        flagConnected = true;
        resetState();

        setPosExistFlag(true);
        initCancelTrade();
        // The disconnect here clears trade fields and, when automaticDisconnect is set, closes the
        // channel before the connected callback.
        disconnect("onRequestQposConnected");
        Tip.d("communicationMode:"+communicationMode);
        // Every UART variant turns off the secure-channel path.
        if(communicationMode == CommunicationMode.UART || communicationMode == CommunicationMode.UART_SERVICE
                || communicationMode == CommunicationMode.UART_DIRECT || communicationMode == CommunicationMode.UART_GOOD || communicationMode == CommunicationMode.UART_K7){

            isPosConnected = false;
        }else if(isCr100Device()){
            cancelSafetyMode();

        }else{
            isPosConnected =false;
        }

        if(isPosConnected){
            try {
                if(secureChannelMode == SecureChannelMode.ECDH){
                    scanActive = exchangeSessionKeys();
                }else if(secureChannelMode == SecureChannelMode.DH){
                    scanActive = buildSafeMode();
                }
            } catch (Exception e) {

            }
        }
        try {
            Thread.sleep(connectDelayMs);
        } catch (InterruptedException e) {
            // An interrupt during the delay is rethrown unchecked, so no connected callback is
            // sent.
            throw new RuntimeException(e);
        }
        if (listener != null) {
            Tip.i("isSupportSecureChannel = " + isPosConnected);
            // When a secure channel is expected but was not set up, the listener is not told about
            // the connection at all.
            if(isPosConnected){
                if(scanActive){
                    listener.onRequestQposConnected();
                }
            }else{
                listener.onRequestQposConnected();
            }


        } else {
            Tip.e("onRequestQposConnected; listener is null");
        }
        // Sets the field, not the parameter, to 500 after the callback.
        this.connectDelayMs = 500;
    }

    /**
     * Drops the last four characters, so "ABCDEF12" becomes "ABCD"; a null input or one shorter
     * than four gives "".
     */
    private String removeTrailingFour(String raw) {
        String result = "";
        try {
            result = raw.substring(0, raw.length() - 4);
        } catch (Exception e) {
        }
        return result;
    }

    private void scanBle(boolean scan, int timeoutSeconds){
        // Fetches the BLE singleton when no device is held yet.
        if (instance == null || bleDevice == null) {
            bleDevice = VPosBluetoothBLE.getInstance();
        }
        if(bleDevice != null){
            bleDevice.scan(scan,timeoutSeconds);
            Tip.i("scanQposBLE");
        }

    }

    private String sendApdu2(String apduStr, int keyIndex) {
        // Returns null when the connection fails; otherwise it returns the hex reply from the
        // batch sender.
        if (!connectWithRetry(1)) {
            return null;
        }
        String hexString = apduBatchSender.sendApdu(pos, apduStr, keyIndex);
        Tip.i("sendApdu  -----2" + hexString);
        return hexString;
    }

    protected void notifyLcdCustomDisplay(boolean status) {
        disconnect("onLcdShowCustomDisplay");
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onLcdShowCustomDisplay(status);

        } else {
            Tip.e("onLcdShowCustomDisplay; listener is null");
        }
    }


    @Override
    public void doTrade(int cryptType, int timeout) {
        if (!ensurePosReady()) {
            return;

        }
        // Crypt types above 10 are rejected; negative values are not checked here.
        if(cryptType > 10){
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        timeoutSeconds = timeout;
        terminalTime = "";
        randomString = "";
        tradeTime = "";
        tradeType = "";
        amountExtra = "";
        keyIndex = cryptType;
        runBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
    }

    /**
     * Designates the communication mode
     */
    protected void setCommunicationMode(CommunicationMode _mode) {
        communicationMode = _mode;
        AudioController.setMode(String.valueOf(_mode));
    }

    /**
     * Builds the key data from three groups (PIN, MAC, track), each laid out as [key
     * length][key][check length][check], with lengths in bytes; a 32-character PIN key gives the
     * length byte "10".
     */
    private void sendWorkKeys(String pinKey, String pinKeyCheckValue, String macKey, String macKeyCheckValue, String trackKey, String trackKeyCheckValue, int cipherMethod) {
        int pinKeyLength = 0;
        int pinKeyCheckLength = 0;
        // When either the key or its check value is null or empty, both are dropped and the group
        // becomes "00" "00".
        if (pinKey == null || "".equals(pinKey) || pinKeyCheckValue == null || "".equals(pinKeyCheckValue)) {
            pinKey = "";
            pinKeyCheckValue = "";
        } else {
            pinKeyLength = pinKey.length() / 2;
            pinKeyCheckLength = pinKeyCheckValue.length() / 2;
        }
        String tmp = Util.byteArray2Hex(new byte[]{(byte) pinKeyLength}) + pinKey + Util.byteArray2Hex(new byte[]{(byte) pinKeyCheckLength}) + pinKeyCheckValue;
        int macLength = 0;
        int macLength_ = 0;
        if ("".equals(macKey) || macKey == null || macKeyCheckValue == null || "".equals(macKeyCheckValue)) {
            macKey = "";
            macKeyCheckValue = "";
        } else {
            macLength = macKey.length() / 2;
            macLength_ = macKeyCheckValue.length() / 2;
        }
        tmp += Util.byteArray2Hex(new byte[]{(byte) macLength}) + macKey + Util.byteArray2Hex(new byte[]{(byte) macLength_}) + macKeyCheckValue;
        int trackKeyLength = 0;
        int trackKeyLength_ = 0;
        if (trackKey == null || "".equals(trackKey) || trackKeyCheckValue == null || "".equals(trackKeyCheckValue)) {
            trackKey = "";
            trackKeyCheckValue = "";
        } else {
            trackKeyLength = trackKey.length() / 2;
            trackKeyLength_ = trackKeyCheckValue.length() / 2;
        }
        tmp += Util.byteArray2Hex(new byte[]{(byte) trackKeyLength}) + trackKey + Util.byteArray2Hex(new byte[]{(byte) trackKeyLength_}) + trackKeyCheckValue;
        Tip.d("work keys: " + tmp);
        // The cipher method is prefixed with "0", so method 1 is sent as "01" in front of the
        // three groups.
        setKeyData("0" + cipherMethod + tmp);
    }

    @Override
    protected void disconnect(String tag) {
        Tip.w("<<<<<<<<<<<<disConnect start: " + tag);
        // Marks the teardown before the channel is closed, so a concurrent reader sees it as in
        // progress.
        disconnectState = DisconnectState.DISCONNECTING;
        Tip.i( "automaticDisconnectFlag: " + automaticDisconnect);
        try {
            if (pos != null) {
                // The channel is closed only when automaticDisconnect is set; close failures are
                // logged and do not stop the field resets that follow.
                if(automaticDisconnect){
                    pos.close();
                }
            }
        } catch (Exception e) {
            Tip.e("disConnect pos close exception: " + e.toString());
        }

        // Clears the per-trade fields so the next operation starts without values from this one.
        this.downloadingFlag = false;
        randomString = "";
        tradeTime = "";
        terminalTime = "";
        keyIndex = 0;
        setTradeFlag(false);
        amountChecker.reset();

        busy = true;
        // Puts the EMV flow into CANCEL and restores the default card mode, so an unfinished trade
        // cannot continue after the disconnect.
        emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
        cardTradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD;
        retryCount4 = 0;

        Tip.d("disConnect end>>>>>>>>>>>");
        disconnectState = DisconnectState.DISCONNECTED;
    }


    protected void notifyEncryptData(Hashtable<String, String> decryptData) {
        disconnect("onEncryptData");
        QPOSServiceListener listener = this.listener;
        if(listener == null){
            Tip.e("onEncryptData; listener is null");
        }else{
            listener.onEncryptData(decryptData);
        }
    }

    protected void notifyOperateMifareCardResult(Hashtable<String, String> decodeData) {
        disconnect("onOperateMifareCardResult");
        QPOSServiceListener listener = this.listener;
        if(listener != null){
            listener.onOperateMifareCardResult(decodeData);
        }else{
            Tip.e("onOperateMifareCardResult; listener is null");
        }
    }


    public void updateWorkKey(String pinKey, String pinKeyCheckValue, String macKey, String macKeyCheckValue, String trackKey,String trackKeyCheckValue, String macRight, String macLeft, int cipherMethod, int maxRetryLimit) {
        // Stored before any check, so it stays in effect even if the call is rejected.
        this.maxRetries = maxRetryLimit;
        if (!ensurePosReady()) {
            return;
        }
        // Cipher methods of 5 and above are rejected.
        if(cipherMethod >= 5){
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        buildWorkKeysWithDefault(pinKey, pinKeyCheckValue, macKey, macKeyCheckValue, trackKey, trackKeyCheckValue, cipherMethod);
        String macRight_ = macRight + macLeft;
        int macRightLength = 0;
        if (macRight_ == null || "".equals(macRight_)) {
            macRight_ = "";
        } else {
            // For a 16-character macRight and a 16-character macLeft, 32 hex characters give a
            // length byte of 16, written as "10".
            macRightLength = macRight_.length() / 2;
        }
        // Follows the work-key data: a length byte and macRight+macLeft, then one
        // cipher-method byte.
        masterKeyId = Util.byteArray2Hex(new byte[]{(byte) macRightLength}) + macRight_;
        masterKeyId += Util.byteArray2Hex(new byte[]{(byte) cipherMethod});
        runBusinessMode(BusinessMode.BusinessMode_UPDATE_FIRMWARE_TSK_ZZ);
    }

    @Override
    public void doTrade(String date, String tips, String amount, int cryptType, int timeout) {
        if (!ensurePosReady()) {
            return;
        }
        // The date is optional, but when given it must be 14 characters; the tips value, when
        // given, must be 6.
        if (date != null && !"".equals(date) && date.length() != 14) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        if (tips != null && !"".equals(tips) && tips.length() != 6) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }

        // This overload accepts crypt types only up to 5, unlike the two-argument doTrade which
        // accepts up to 10.
        if(cryptType > 5){
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        Tip.d("--------------------------------");
        // A null date still gives "FF", so terminalTime is never null here.
        terminalTime = (date == null ? "" : date) + "FF";
        // The tips value is stored in randomString and the amount in tradeTime, where the business
        // mode finds them.
        randomString = tips;
        tradeTime = amount;
        keyIndex = cryptType;
        tradeType = "";
        amountExtra = "";
        timeoutSeconds = timeout;
        runBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
    }


    private void sendMacWithData(String id, int keyIndex) {
        if (!connectWithRetry(1)) {
            return;
        }
        // The id must be a hex string, because it is converted to bytes before being sent with the
        // transaction key.
        emvDataManager.calculateMacWithData(pos, Util.HexStringToByteArray(getTransactionKey()), Util.HexStringToByteArray(id), keyIndex);
    }

    protected void notifyReturnSearchCardResult(boolean isSuccess, Hashtable<String, String> data) {
        disconnect("onReturnSearchCardResult");
        QPOSServiceListener listener = this.listener;
        if(listener != null){
            listener.onReturnSearchCardResult(isSuccess, data);
        }else{
            Tip.e("onReturnSearchCardResult; listener is null");
        }
    }


    protected com.gardazo.xpos.PosResponse queryVpos(Vpos pos) {
        // Passes the fixed arguments 34 and 30 to sendCommandAndReceive and returns its response
        // unchanged.
        return sendCommandAndReceive(pos, 34, 30);
    }
}
