/*
 * Defines the trade-message dispatcher of MPOSService, a final QPOSService subclass, together with
 * the many fields that carry request parameters into it. A caller first stores the inputs for one
 * operation in these fields, then has handleTradeMessage run with that operation's integer code.
 * The switch reads the fields and hands them to a local method or to a collaborator such as
 * cardHandler, emvDataManager, customParamSaver, tradeHelper or mifareCard, always with pos as the
 * first argument. Most cases follow one recovery pattern: on any exception they log through Tip.e,
 * call disconnect with a tag, and report QPOSService.Error.UNKNOWN through onError. Many device
 * cases first call connectWithRetry(1) and leave without any call when it returns false.
 */
package com.gardazo.xpos;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Looper;

import java.util.List;

/**
 * Declared final, so it cannot be subclassed further. Almost all of its state is parameter fields
 * that handleTradeMessage reads when a message code arrives, so a field's value must be in place
 * before its code is dispatched.
 */
public final class MPOSService extends QPOSService {
    /**
     * PIN helper used only by case 300090, which chooses between requestCvmPin and requestPin
     * depending on cardInfoPending. If it is still null when that case runs, the resulting
     * NullPointerException is caught there and reported as UNKNOWN.
     */
    protected PinRequestHandler tradeHelper;
    private String signatureData;
    /**
     * Collaborator for most peripheral cases, including buzzer, LED, shutdown time, check value,
     * QR display, digital envelope and transport key by RSA. Case 30001 also uses it to prepare
     * the device before a trade when autoDetect is set.
     */
    protected PeripheralController cardHandler;
    private boolean cvmPinFlag;
    /**
     * Collaborator for the EMV CAPK and application updates, the public RSA request, the AES key
     * set and get, the TR-31 and transport-key updates, and the updateDataWithKey call in case
     * 300136.
     */
    private EmvDataManager emvDataManager;
    private String deviceName;
    private List<BluetoothDevice> bluetoothDevices;
    private String cryptoKeyData;
    private String emvConfigData;
    private Context appContext;
    /**
     * Collaborator for the certificate and signature cases 300114 and 300116 to 300120, and for
     * 300130. Each call passes pos plus whichever of csrData, authData, commandData, pendingData,
     * rootCert or cardData that case needs.
     */
    private SaveCustomParam customParamSaver;
    private String dataHex;
    private String secondaryData;
    /**
     * ledType, ledName, ledDirection, ledStatus, ledOnTime, ledOffTime and ledRepeat are read
     * together, in that order, only by case 300121 and passed to cardHandler.operateLed after pos.
     */
    private LEDType ledType;
    /**
     * Used only by case 30066, which calls doMifareOperation with pos, dataLength and maxRetries.
     */
    private GetMifareCard mifareCard;
    private String ledName;
    private LEDDirection ledDirection;
    private CardHelper cardHelper2;
    private LEDStatus ledStatus;
    private String authData;
    private String digEnvelopData;
    private int ledOnTime;
    private String rootCert;
    /**
     * Read by case 300109 together with digEnvelopData and passed to
     * cardHandler.analyseDigEnvelop, with maxRetries as the last argument.
     */
    private AnalyseDigEnvelopMode digEnvelopMode;
    private int ledOffTime;
    private String cardData;
    private int ledRepeat;
    private String commandData;
    /**
     * buzzerType, buzzerOnTime, buzzerOffTime and buzzerRepeat feed case 300122, which logs all
     * four values before passing them to cardHandler.playBuzzer in the same order.
     */
    private BuzzerType buzzerType;
    private String pendingData;
    private int buzzerOnTime;
    private int buzzerOffTime;
    private String csrData;
    private int buzzerRepeat;
    private boolean autoReconnect;
    private DoTradeResult tradeResult;
    /**
     * The five String fields from ledColorRed to ledCycles are read only by case 300124. They go
     * to cardHandler.setLedColor after pos and maxRetries.
     */
    private String ledColorRed;
    private String ledColorGreen;
    private String ledColorBlue;
    private String ledDelayTime;
    private String ledCycles;
    /**
     * Read by case 30001. When it is true the device is prepared before the trade starts, and the
     * flag is then cleared so later 30001 messages skip the prepare step until it is set again.
     */
    private boolean autoDetect;
    /**
     * Shared by cases 30072 and 30073, so setBuzzerTime and setBuzzerStatus both receive whatever
     * value was stored last.
     */
    private int retryCount2;
    /**
     * Passed unchanged to both emvDataManager.setAesKey (300078) and emvDataManager.getAesKey
     * (300079). The get case sends the same field the set case uses.
     */
    private String aesKey;
    private String versionInfo;
    private String dataLength;
    /**
     * Passed with keyIndex and getTransactionKey() to emvDataManager.updateKeyTr31 in case 300103.
     */
    private TR31KeyType tr31KeyType;
    /**
     * Read with posSpLogType by case 300113 and passed to fetchSpLog as its first argument.
     */
    private int retryCount3;
    private PosSpLogType posSpLogType;
    private boolean cardInfoObtainFlag;
    /**
     * Protected, paired with bluConfigName in case 300077 for cardHandler.setBluConfig.
     */
    protected BLuConfigMode bluConfigMode;
    protected boolean busy2;
    private MacKeyType macKeyType;
    /**
     * The only numeric argument that case 30071 gives emvDataManager.requestPublicRsa. Unlike most
     * other cases, maxRetries is not passed there.
     */
    private int pinRetries;
    private String bluConfigName;
    private boolean connectedFlag2;
    private DataKeyType dataKeyType;

    /**
     * Protected flag checked by case 300090. When it is true that case asks tradeHelper for a CVM
     * PIN, then clears it, so the next 300090 message falls back to a plain PIN request.
     */
    protected boolean cardInfoPending;

    private MacDataInputType macDataInputType;
    /**
     * Shared by cases 30067 and 30068, so the CAPK update and the application update both receive
     * the same EMV operation value.
     */
    private EMVDataOperation emvDataOperation;
    private DataInputType dataInputType;
    private boolean mPOCPinRequesting;
    private AmountChecker amountChecker;

    private ConfigHandler bleHandler;

    /**
     * Read with keyIndex, maxRetries and checkValueLength by case 30075 for
     * cardHandler.getCheckValue.
     */
    private CHECKVALUE_KEYTYPE checkValueKeyType;

    protected LedHandler emvHandler;
    private DataFormat dataFormat = DataFormat.OLD;
    /**
     * Starts at 5 and is passed as the numeric argument to many device operations in the switch,
     * from sendDeviceCommand in case 30004 through the collaborator calls near the end.
     */
    private int maxRetries = 5;
    /**
     * Starts empty rather than null and is the second argument to loadKey in case 30060, after
     * dataHex and before cardDataIn.
     */
    private String cachedValueQ = "";
    /**
     * Starts empty and is passed, whatever its name suggests, as the third argument to
     * emvDataManager.updateEmvCapk in case 30067.
     */
    private String bootloaderVersion = "";
    /**
     * Starts empty and is passed as the third argument to emvDataManager.updateEmvApp in case
     * 30068.
     */
    private String appDataTemp = "";
    private HeadsetPlugReceiver audioReceiver = null;
    private boolean bleScanning = false;

    private String defaultCode = "00";
    private boolean busy = false;

    private boolean cardInfoReturned = false;
    private boolean quickEmv = false;
    private String pinBlock = "";
    private String blockAddr = "";

    private int lastStatus = 0;
    private BroadcastReceiver receiver = null;
    private BleScanner bluetoothManager = null;


    private int timeoutMs = 200;
    private int asciiLength = 0;
    private String amountValue = "";
    private String data = "";
    private int bitCount = 0;

    protected boolean isTradeStarted = false;
    private int lastErrorCode = -1000;

    private String cachedValueI0 = "";
    private String cardsType = "";
    private String cachedValueK0 = "";
    /**
     * Declared with no initializer, so it holds null until assigned.
     */
    private String cachedValueU0;
    /**
     * Last argument to cardHandler.getCheckValue in case 30075.
     */
    private int checkValueLength;
    /**
     * Public, and passed as the first argument to every collaborator call in handleTradeMessage,
     * so all helpers act through this one object.
     */
    public Vpos pos;
    private String transactionKey;
    private String cachedValueX0;
    private int timeoutSeconds;
    /**
     * Read by case 300090 and passed with cvmPinFlag to whichever PIN request that case chooses.
     */
    private String cachedValueG1;
    private int cardSlot;
    /**
     * Shared by several cases: the check value in 30075, convertEncryptedBlockFormat in 300082,
     * updateKeyTr31 in 300103 and updateDataWithKey in 300136. One stored value therefore serves
     * all of them.
     */
    private int keyIndex;
    /**
     * Third argument to loadKey in case 30060.
     */
    private String cardDataIn;
    /**
     * Passed with qrCodeY to cardHandler.displayQrCode in case 300110.
     */
    private String customDisplayString;
    private String qrCodeY;
    /**
     * Read by case 300091 and passed to cardHandler.setShutdownTime as its only value besides pos.
     */
    private int pollCount;
    /**
     * cachedValueC2 and cachedValueD2 are the first two of the five values that case 30070 passes
     * to generateSessionKey, ahead of cryptKeyC, cryptKeyD and cryptKeyE.
     */
    private String cachedValueC2;
    private String cachedValueD2;
    private String cryptKeyC;
    /**
     * Read by three cases: 30069 builds a length-prefixed buffer from it, 30070 passes it to
     * generateSessionKey, and 300131 passes it with cryptKeyE to generateTransportKeyByRsa. It
     * must hold hex text for the byte count in 30069 to be right.
     */
    private String cryptKeyD;
    private String cryptKeyE;
    /**
     * keyVersion, keyAlgorithm, workKeyCheck and workKeyCheck2 go to sendApdu3 in case 30061,
     * together with keyIndex2 and after maxRetries.
     */
    private int keyVersion;
    private int keyAlgorithm;
    private String workKeyCheck;
    private String workKeyCheck2;
    private int keyIndex2;
    /**
     * Passed with maxRetries to sendMacWithData in case 30040.
     */
    private String masterKeyId;
    /**
     * Starts a group of parameters, with keyUsage, encryptFlag and macFlag, that case 300136
     * passes to emvDataManager.updateDataWithKey.
     */
    private KeyCryptMode keyCryptMode;
    private KeyUsage keyUsage;
    private boolean encryptFlag;
    private boolean macFlag;
    /**
     * Protected. Among the shown cases only 30020 writes it, setting RESETED.
     */
    protected ResetState resetState;
    /**
     * Passed with versionInfo and maxRetries to updateFirmware in case 300115.
     */
    private FirmwareStatus firmwareStatus;

    /**
     * Three states for a reset in progress. The shown code assigns only RESETED, at the end of
     * case 30020.
     */
    protected enum ResetState {
        INIT,
        RESETING,
        RESETED
    }

    /**
     * Runs one operation selected by msg. Each case reads its inputs from fields set earlier and
     * either calls a local method or a collaborator with pos. It returns nothing; results and
     * failures reach the caller through onError or through the called code, and an unknown code
     * does nothing.
     */
    private void handleTradeMessage(int msg) {
        // Codes run from 30001 to 30061, then 30066 to 30076, then 300077 to 300142 with gaps. A
        // code missing from this switch falls into default and is ignored without an error.
        switch (msg) {
            case 30001:
                Tip.d("TradeMsg.MSG_DO_TRADE");
                try {
                    // With autoDetect set, the device must be prepared before the trade starts. If
                    // prepareDevice returns false the trade does not start and UNKNOWN is reported
                    // instead.
                    if (autoDetect) {
                        // A prepareDevice exception jumps to the catch below and skips the line
                        // that clears autoDetect, so the flag is still true on the next 30001
                        // message.
                        if (!cardHandler.prepareDevice(pos, "0000"))
                            onError(QPOSService.Error.UNKNOWN);
                        else {
                            Tip.d("start do trade");
                            startTradeAfterWait();
                        }
                        // Reached after both outcomes of prepareDevice, so a failed prepare still
                        // clears the flag and the next 30001 goes straight to startTradeAfterWait.
                        autoDetect = false;
                    } else startTradeAfterWait();
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_TRADE e=" + e.toString());
                    disconnect("MSG_DO_TRADE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30002:
                try {
                    startTradeWithAmount();
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_TRADE_QF e=" + e.toString());
                    disconnect("MSG_DO_TRADE_QF");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30003:
                try {
                    doEmvTrade();
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_EMV_APP e=" + e.toString());
                    disconnect("MSG_DO_EMV_APP");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30004:
                try {
                    // maxRetries is passed as the count here. Cases 30005, 30018, 30019 and 30027
                    // pass it the same way to their own methods.
                    sendDeviceCommand(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; IS_CARD_EXIST e=" + e.toString());
                    disconnect("MSG_IS_CARD_EXIST");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30005:
                try {
                    requestPosId(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_ID e=" + e.toString());
                    disconnect("MSG_GET_POS_ID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30006:
                try {
                    requestPosInfo();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_INFO e=" + e.toString());
                    disconnect("MSG_GET_POS_INFO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30007:
                try {
                    sendHexCommand();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_FIRMWARE e=" + e.toString());
                    disconnect("MSG_UPDATE_FIRMWARE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30008:
                try {
                    runCardReaderStep();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SIGNATURE e=" + e.toString());
                    disconnect("MSG_SIGNATURE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30009:
                try {
                    requestPin();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_PIN e=" + e.toString());
                    disconnect("MSG_GET_PIN");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30011:
                // This call has no try block, so an exception from connectBluetooth is not turned
                // into disconnect plus onError here and leaves handleTradeMessage.
                connectBluetooth();
                break;
            case 30012:
                try {
                    runIccPowerOn();
                } catch (Exception e) {
                    Tip.e("doTrade__M; POWER_ON_ICC e=" + e.toString());
                    disconnect("MSG_POWER_ON_ICC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30013:
                try {
                    performCardAction();
                } catch (Exception e) {
                    Tip.e("doTrade__M; POWER_OFF_ICC e=" + e.toString());
                    disconnect("MSG_POWER_OFF_ICC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30014:
                try {
                    performCardActionWithInfo();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SEND_APDU e=" + e.toString());
                    disconnect("MSG_SEND_APDU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30015:
                try {
                    setSleepTime();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_SLEEP_TIME e=" + e.toString());
                    disconnect("MSG_SET_SLEEP_TIME");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30016:
                try {
                    runOperation();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_CARDNO e=" + e.toString());
                    disconnect("MSG_GET_CARDNO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30017:
                try {
                    showCustomDisplay();
                } catch (Exception e) {
                    Tip.e("doTrade__M; LCD_SHOW_CUSTOM_DISPLAY e=" + e.toString());
                    disconnect("MSG_LCD_SHOW_CUSTOM_DISPLAY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30018:
                try {
                    sendCommandX(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_FIRMWARE_TMK_ZZ e=" + e.toString());
                    disconnect("MSG_UPDATE_FIRMWARE_TMK_ZZ");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30019:
                try {
                    calculateMac(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; CALCULATE_MAC e=" + e.toString());
                    disconnect("MSG_CALCULATE_MAC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30020:
                try {
                    // The exit runs inside a try so that a failure still reaches the resetState
                    // assignment after the catch.
                    exitTrade();
                } catch (Exception e) {
                    Tip.e("doTrade__M; EXIT_TRADE e=" + e.toString());
                    disconnect("MSG_EXIT_TRADE222");
                    onError(QPOSService.Error.UNKNOWN);
                }
                // Placed after the try and catch, so the state becomes RESETED whether exitTrade
                // returned normally or threw and was reported as UNKNOWN.
                resetState = ResetState.RESETED;
                break;
            case 30021:
                try {
                    loadEmvAppParams();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_EMV_APP_CONFIG e=" + e.toString());
                    disconnect("MSG_UPDATE_EMV_APP_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30022:
                try {
                    loadEmvCapkParams();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_EMV_CAPK_CONFIG e=" + e.toString());
                    disconnect("MSG_UPDATE_EMV_CAPK_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30023:
                try {
                    loadEmvParams();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_EMV_CONFIG e=" + e.toString());
                    disconnect("MSG_UPDATE_EMV_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30024:
                try {
                    saveEmvAppParam();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_EMV_APP_CONFIG e=" + e.toString());
                    disconnect("MSG_READ_EMV_APP_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30025:
                try {
                    readEmvCapkConfig();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_EMV_CAPK_CONFIG e=" + e.toString());
                    disconnect("MSG_READ_EMV_CAPK_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30026:
                try {
                    startEmvProcess();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_ICC_EMV_DATA e=" + e.toString());
                    disconnect("MSG_GET_ICC_EMV_DATA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30027:
                try {
                    setMasterKey(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_MASTER_KEY e=" + e.toString());
                    disconnect("MSG_SET_MASTER_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30028:
                try {
                    batchSendApdu();
                } catch (Exception e) {
                    Tip.e("doTrade__M; VIPOS_BATCH_SEND_APDU e=" + e.toString());
                    disconnect("MSG_VIPOS_BATCH_SEND_APDU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30029:
                // Ends the message loop of the thread running this code, so messages queued on
                // that looper after this one are not processed. No try wraps it.
                Looper.myLooper().quit();
                break;
            case 30030:
                try {
                    saveUserData();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SAVE_USER_DATA e=" + e.toString());
                    disconnect("MSG_SAVE_USER_DATA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30031:
                try {
                    saveCustomParam();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_USER_DATA e=" + e.toString());
                    disconnect("MSG_READ_USER_DATA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30032:
                try {
                    upgradeCpu();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPGRADE_CPU e=" + e.toString());
                    disconnect("MSG_UPGRADE_CPU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30034:
                try {
                    deleteKeyByIndex(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DOWNLOAD_RSA_PUBLICKEY e=" + e.toString());
                    disconnect("MSG_DOWNLOAD_RSA_PUBLICKEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30035:
                try {
                    sendPosCommand(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_INTO_MENU e=" + e.toString());
                    disconnect("MSG_DO_INTO_MENU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30036:
                try {
                    runE1Query(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_UPDATE_MASTER_KEY e=" + e.toString());
                    disconnect("MSG_DO_UPDATE_MASTER_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30037:
                try {
                    runE1Command(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_UPDATE_MASTER_KEY_2 e=" + e.toString());
                    disconnect("MSG_DO_UPDATE_MASTER_KEY_2");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30038:
                try {
                    injectKeyByIndex(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_UPDATE_MASTER_KEY_3 e=" + e.toString());
                    disconnect("MSG_DO_UPDATE_MASTER_KEY_3");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30039:
                try {
                    updatePinKeyTdes(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_PINKEY_TDES e=" + e.toString());
                    disconnect("MSG_DO_PINKEY_TDES");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30040:
                try {
                    // The only case here that passes masterKeyId, as the first argument ahead of
                    // maxRetries.
                    sendMacWithData(masterKeyId, maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_FIRMWARE_TSK_ZZ e=" + e.toString());
                    disconnect("MSG_UPDATE_FIRMWARE_TSK_ZZ");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30042:
                try {
                    sendTradeCommand(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_UPDATE_MASTER_BY_RANDOM e=" + e.toString());
                    disconnect("MSG_DO_UPDATE_MASTER_BY_RANDOM");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30043:
                try {
                    nfcAuthBlock(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_MerchantID e=" + e.toString());
                    disconnect("MSG_SET_MerchantID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30044:
                try {
                    nfcValueOperation(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_TerminalID e=" + e.toString());
                    disconnect("MSG_SET_TerminalID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30045:
                try {
                    sendDeviceCommandWithSerial(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; Get_Input_Amount e=" + e.toString());
                    disconnect("MSG_Get_Input_Amount");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30046:
                try {
                    sendCommandP(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_SystemDateTime e=" + e.toString());
                    disconnect("MSG_SET_SystemDateTime");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30047:
                try {
                    runKeyLoadWithParts();
                } catch (Exception e) {
                    Tip.e("doTrade__M; POWER_ON_NFC e=" + e.toString());
                    disconnect("MSG_POWER_ON_NFC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30048:
                try {
                    runKeyLoadWithFlag();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SEND_APDU_NFC e=" + e.toString());
                    disconnect("MSG_SEND_APDU_NFC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30049:
                try {
                    runKeyLoad();
                } catch (Exception e) {
                    Tip.e("doTrade__M; POWER_OFF_NFC e=" + e.toString());
                    disconnect("MSG_POWER_OFF_NFC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30050:
                try {
                    sendEmvCommand(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_TerminalMerchantID e=" + e.toString());
                    disconnect("MSG_SET_TerminalMerchantID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30051:
                try {
                    requestMagneticTrackPlaintext();
                } catch (Exception e) {
                    Tip.e("doTrade__M; getMagneticTrackPlaintext e=" + e.toString());
                    disconnect("MSG_getMagneticTrackPlaintext");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30052:
                try {
                    sendCommandK();
                } catch (Exception e) {
                    Tip.e("doTrade__M; 4011 e=" + e.toString());
                    disconnect("MSG_4011");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30053:
                try {
                    // After sendCommandN returns normally the link is disconnected at once, unlike
                    // most cases, which disconnect only from their catch block.
                    sendCommandN();
                    disconnect("MSG_CBC_MAC 22");
                } catch (Exception e) {
                    Tip.e("doTrade__M; CBC_MAC e=" + e.toString());
                    disconnect("MSG_CBC_MAC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30054:
                try {
                    runKeyCheckValue();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_BUSINESS_CARD e=" + e.toString());
                    disconnect("MSG_READ_BUSINESS_CARD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30055:
                try {
                    sendCommandQ0();
                } catch (Exception e) {
                    Tip.e("doTrade__M; WRITE_BUSINESS_CARD e=" + e.toString());
                    disconnect("MSG_WRITE_BUSINESS_CARD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30056:
                try {
                    sendCommandO();
                } catch (Exception e) {
                    Tip.e("doTrade__M; Confirm_Amount e=" + e.toString());
                    disconnect("MSG_Confirm_Amount");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30057:
                try {
                    requestPin1071();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_PIN1071 e=" + e.toString());
                    disconnect("MSG_GET_PIN1071");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30058:
                try {
                    sendCommandQ();
                } catch (Exception e) {
                    Tip.e("doTrade__M; CUSTOM_INPUT_DISPLAY e=" + e.toString());
                    disconnect("MSG_CUSTOM_INPUT_DISPLAY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30059:
                try {
                    startTradeAfterWait();
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_TRADE_BY_GOOD e=" + e.toString());
                    disconnect("MSG_DO_TRADE_BY_GOOD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30060:
                try {

                    // Takes dataHex, cachedValueQ and cardDataIn in that order, plus maxRetries.
                    loadKey(dataHex, cachedValueQ, cardDataIn, maxRetries);

                    // The link is closed after a normal return as well, so every 30060 message
                    // ends disconnected whether or not loadKey threw.
                    disconnect("MSG_DO_ENCRYPT_DATA");
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_ENCRYPT_DATA e=" + e.toString());
                    disconnect("MSG_DO_ENCRYPT_DATA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30061:
                try {

                    // The only case that reads keyIndex2. The other key cases read keyIndex.
                    sendApdu3(maxRetries, keyVersion, keyIndex2, keyAlgorithm, workKeyCheck, workKeyCheck2);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_WORKKEY e=" + e.toString());
                    disconnect("MSG_UPDATE_WORKKEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30066:
                try {
                    // Has no connectWithRetry guard. A null mifareCard throws here and the catch
                    // reports UNKNOWN.
                    mifareCard.doMifareOperation(pos, dataLength, maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_MAFIRE e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30067:
                try {
                    // Uses the same emvDataOperation field as case 30068, with bootloaderVersion
                    // as the third argument.
                    emvDataManager.updateEmvCapk(pos, emvDataOperation, bootloaderVersion);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_EMV_CAPK e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30068:
                try {
                    // Unlike the other cases, this catch disconnects and reports the error before
                    // it logs.
                    emvDataManager.updateEmvApp(pos, emvDataOperation, appDataTemp);
                } catch (Exception e) {
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);

                    Tip.e("doTrade__M; UPDATE_EMV_AP e=" + e.toString());
                }
                break;
            case 30069:
                try {
                    // key length in bytes as four hex digits
                    String length2 = Integer.toHexString(cryptKeyD.length() / 2);
                    // Left-pads the hex byte count to four digits. For example, 256 hex characters
                    // give 128 bytes, "80", then "0080"; 512 characters give 256, "100", then
                    // "0100"; an empty string gives 0, "0", then "0000". Counts of 0x1000 bytes or
                    // more are already four digits and are not padded, and an odd character count
                    // loses its last half byte to integer division.
                    if (length2.length() == 1) {
                        length2 = "000" + length2;
                    } else if (length2.length() == 2) {
                        length2 = "00" + length2;
                    } else if (length2.length() == 3) {
                        length2 = "0" + length2;
                    }

                    // The buffer sent is the four-digit length, then the hex in cryptKeyD, then a
                    // fixed hex suffix. A null cryptKeyD throws at the length call above, and the
                    // catch reports UNKNOWN.
                    runLoadKeys(length2 + cryptKeyD + "0003010001");
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_RSA e=" + e.toString());
                    disconnect("MSG_UPDATE_RSA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30070:
                try {
                    // Five String fields are passed in this order. cryptKeyD and cryptKeyE are
                    // shared with cases 30069 and 300131, so setting them for one of those cases
                    // also affects this one.
                    generateSessionKey(cachedValueC2, cachedValueD2, cryptKeyC, cryptKeyD, cryptKeyE);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GENERATE_SESSIOIN_KEYS e=" + e.toString());
                    disconnect("MSG_GENERATE_SESSIOIN_KEYS");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30071:
                try {
                    // Uses pinRetries rather than maxRetries as its count.
                    emvDataManager.requestPublicRsa(pos, pinRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_PUBLIC_RSA e=" + e.toString());
                    disconnect("MSG_GET_PUBLIC_RSA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30072:
                try {

                    // Cases 30072 and 30073 both pass retryCount2, while 30074 passes only pos.
                    cardHandler.setBuzzerTime(pos, retryCount2);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_BUZZER_TIME e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30073:
                try {

                    cardHandler.setBuzzerStatus(pos, retryCount2);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_BUZZER_STATUS e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30074:
                try {

                    cardHandler.getBuzzerStatus(pos);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_BUZZER_STATUS e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30075:
                try {
                    // Guard used by many device cases: when connectWithRetry(1) returns false the
                    // method returns at once, with no disconnect and no onError from this case.
                    if (!connectWithRetry(1))
                        return;
                    // Takes keyIndex and checkValueKeyType, then maxRetries, then
                    // checkValueLength.
                    cardHandler.getCheckValue(pos, keyIndex, checkValueKeyType, maxRetries, checkValueLength);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_CHECKVALUE_KEYTYPE e=" + e.toString());
                    disconnect("MSG_GET_CHECKVALUE_KEYTYPE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30076:
                try {
                    if (!connectWithRetry(1))
                        return;
                    cardHandler.getDevicePubKey(pos, maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_DEVICE_PUBKEY e=" + e.toString());
                    disconnect("MSG_GET_DEVICE_PUBKEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300077:
                try {
                    if (!connectWithRetry(1))
                        return;
                    cardHandler.setBluConfig(pos, bluConfigName, bluConfigMode, maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_POS_BLU_CONFIG e=" + e.toString());
                    disconnect("MSG_SET_POS_BLU_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300078:
                try {
                    if (!connectWithRetry(1))
                        return;
                    emvDataManager.setAesKey(pos, aesKey, maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_AES_KEY e=" + e.toString());
                    disconnect("MSG_SET_AES_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300079:
                try {
                    if (!connectWithRetry(1))
                        return;
                    // The get call receives the same aesKey field that case 300078 sets, plus
                    // maxRetries.
                    emvDataManager.getAesKey(pos, aesKey, maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_AES_KEY e=" + e.toString());
                    disconnect("MSG_SET_AES_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300080:
                try {
                    if (!connectWithRetry(1))
                        return;
                    cardHandler.makeDataSignature(pos, signatureData);
                } catch (Exception e) {
                    Tip.e("doTrade__M; MAKE_DATA_SIGNATURE e=" + e.toString());
                    disconnect("MSG_SET_AES_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300082:
                try {
                    if (!connectWithRetry(1))
                        return;
                    // Uses getCardNumber() for the card number rather than a stored field,
                    // together with keyIndex.
                    cardHandler.convertEncryptedBlockFormat(pos, keyIndex, getCardNumber());
                } catch (Exception e) {
                    Tip.e("doTrade__M; CONVER_ENCRYPTED_BLOCK_FORMAT e=" + e.toString());
                    disconnect("MSG_CONVER_ENCRYPTED_BLOCK_FORMAT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300083:
                try {
                    sendTestCommand(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; TEST_POS_FUNCTION e=" + e.toString());
                    disconnect("MSG_TEST_POS_FUNCTION");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300084:
                try {
                    sendSelfTestCommand(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; TEST_POS_SELF e=" + e.toString());
                    disconnect("MSG_TEST_POS_SELF");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300085:
                try {
                    readCardData();
                } catch (Exception e) {
                    Tip.e("doTrade__M; CALCULATE_RSA e=" + e.toString());
                    disconnect("MSG_SEND_APDU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300086:
                try {
                    initPki();
                } catch (Exception e) {
                    Tip.e("doTrade__M; INIT_PKI e=" + e.toString());
                    disconnect("MSG_INIT_PKI");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300087:
                Tip.d("TradeMsg.MSG_REQUEST_PIN_START");
                try {
                    requestPinStart();
                } catch (Exception e) {
                    Tip.e("doTrade__M; REQUEST_PIN_START e=" + e.toString());
                    disconnect("MSG_REQUEST_PIN_START");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300088:
                Tip.d("TradeMsg.MSG_PIN_MAP_SYNC");
                try {
                    // This catch disconnects but does not call onError, so a failed sync reaches
                    // the listener as no error from here.
                    syncPinMap();
                } catch (Exception e) {
                    Tip.e("doTrade__M; PIN_MAP_SYNC e=" + e.toString());
                    disconnect("MSG_PIN_MAP_SYNC");
                }
                break;
            case 300089:
                Tip.d("TradeMsg.MSG_GET_PIN_INPUT");
                try {
                    requestPinInput();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_PIN_INPUT e=" + e.toString());
                    disconnect("MSG_GET_PIN_INPUT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300090:
                Tip.d("TradeMsg.MSG_CVM_REQUEST_PIN");
                try {
                    // A pending card-info state makes this request a CVM PIN. The flag is cleared
                    // only after requestCvmPin returns normally, so if it throws the flag stays
                    // set for the next 300090 message.
                    if (cardInfoPending) {
                        tradeHelper.requestCvmPin(pos, cachedValueG1, cvmPinFlag);
                        cardInfoPending = false;
                    } else
                        tradeHelper.requestPin(pos, cachedValueG1, cvmPinFlag);
                } catch (Exception e) {
                    // This case logs at warning level through Tip.w, where the other cases use
                    // Tip.e, and then follows the usual disconnect and UNKNOWN report.
                    Tip.w("Request pin error" + e.toString());
                    disconnect("MSG_CVM_REQUEST_PIN");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300091:
                try {
                    if (!connectWithRetry(1))
                        return;
                    // pollCount is the only value passed besides pos.
                    cardHandler.setShutdownTime(pos, pollCount);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_SHUTDOWN_TIME_ON_CONNECTED e=" + e.toString());
                    disconnect("MSG_SET_SHUTDOWN_TIME_ON_CONNECTED");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300092:
                try {
                    if (!connectWithRetry(1))
                        return;
                    cardHandler.getShutdownTime(pos);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_SHUTDOWN_TIME_ON_CONNECTED e=" + e.toString());
                    disconnect("MSG_GET_SHUTDOWN_TIME_ON_CONNECTED");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300093:
                try {
                    requestPosToken();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_TOKEN e=" + e.toString());
                    disconnect("MSG_GET_POS_TOKEN");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300094:
                try {
                    sendTr31Key();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SEND_TR_31_KEY e=" + e.toString());
                    disconnect("MSG_SEND_TR_31_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300095:
                try {
                    setD20SleepTime();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_D20_SLEEPTIME e=" + e.toString());
                    disconnect("MSG_SET_D20_SLEEPTIME");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300096:
                try {
                    sendTransactionData();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_D20_SLEEPTIME e=" + e.toString());
                    disconnect("MSG_GET_D20_SLEEPTIME");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300097:
                try {
                    readEmvConfig();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_CERTIFICATE_INFO e=" + e.toString());
                    disconnect("MSG_GET_POS_CERTIFICATE_INFO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300098:
                try {
                    runPinKeyCommand(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_VENDORID e=" + e.toString());
                    disconnect("MSG_SET_VENDORID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300099:
                try {
                    calculateMacSha(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; CALCULATE_MAC_SHA e=" + e.toString());
                    disconnect("MSG_CALCULATE_MAC_SHA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300100:
                try {
                    if (!connectWithRetry(1))
                        return;
                    // The fixed code "2003" is passed as given, so every 300100 message makes the
                    // same query.
                    cardHandler.queryStatus(pos, "2003");
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_D20_STATUS e=" + e.toString());
                    disconnect("MSG_GET_D20_STATUS");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300101:
                try {
                    readGasCard();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_GAS_CARD e=" + e.toString());
                    disconnect("MSG_READ_GAS_CARD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300102:
                try {
                    sendCommandS();
                } catch (Exception e) {
                    Tip.e("doTrade__M; WRITE_GAS_CARD e=" + e.toString());
                    disconnect("MSG_WRITE_GAS_CARD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300103:
                try {

                    if (!connectWithRetry(1))
                        return;
                    // The key comes from getTransactionKey() at the time of the call, with
                    // keyIndex and tr31KeyType.
                    emvDataManager.updateKeyTr31(pos, getTransactionKey(), maxRetries, keyIndex, tr31KeyType);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_KEY_TR_31 e=" + e.toString());
                    disconnect("MSG_UPDATE_KEY_TR_31");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300104:
                try {
                    requestMpuCardInfo();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_MPU_CARD_INFO e=" + e.toString());
                    disconnect("MSG_GET_MPU_CARD_INFO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300105:
                try {

                    if (!connectWithRetry(1))
                        return;
                    emvDataManager.generateTransportKey(pos, maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GENERATE_TRANSPORT_KEY e=" + e.toString());
                    disconnect("MSG_GENERATE_TRANSPORT_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300106:
                try {
                    sendFelicaCommand();
                } catch (Exception e) {
                    disconnect("MSG_DO_FELICA_OP");
                    Tip.e("doTrade__M; DO_FELICA_OP e=" + e.toString());
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300107:
                try {

                    if (!connectWithRetry(1))
                        return;
                    // Also takes the key from getTransactionKey(), but with no index or key type,
                    // only maxRetries.
                    emvDataManager.updateWorkKeyByTransportKey(pos, getTransactionKey(), maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_WORKKEY_BY_TRANSPORTKEY e=" + e.toString());
                    disconnect("MSG_GENERATE_TRANSPORT_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300109:
                try {
                    if (!connectWithRetry(1))
                        return;
                    cardHandler.analyseDigEnvelop(pos, digEnvelopMode, digEnvelopData, maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; ANALYSE_DIG_ENVELOP e=" + e.toString());
                    disconnect("MSG_ANALYSE_DIG_ENVELOP");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300110:
                try {
                    if (!connectWithRetry(1))
                        return;
                    cardHandler.displayQrCode(pos, customDisplayString, qrCodeY, maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DISPLAY_QR_CODE e=" + e.toString());
                    disconnect("MSG_ANALYSE_DIG_ENVELOP");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300111:
                try {
                    finishCardOperation();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_KSN e=" + e.toString());
                    // Like case 300088, this catch disconnects without calling onError.
                    disconnect("MSG_GET_POS_KSN");
                }
                break;
            case 300112:
                try {
                    checkDeviceTestResult();
                } catch (Exception e) {
                    Tip.e("doTrade__M; CHECK_DEVICE_TEST_RESULT e=" + e.toString());
                    disconnect("MSG_CHECK_DEVICE_TEST_RESULT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300113:
                try {
                    // Uses retryCount3 and posSpLogType rather than maxRetries.
                    fetchSpLog(retryCount3, posSpLogType);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_SMART_SP_LOG e=" + e.toString());
                    disconnect("MSG_GET_SMART_SP_LOG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300114:
                try {
                    if (!connectWithRetry(1))
                        return;
                    customParamSaver.requestCsr(pos, csrData, maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; REQUEST_CSR e=" + e.toString());
                    disconnect("MSG_REQUEST_CSR");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300115:
                try {
                    // Unlike the collaborator cases around it, this call has no connectWithRetry
                    // guard before it.
                    updateFirmware(firmwareStatus, versionInfo, maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SYNC_VERSION_INFO e=" + e.toString());
                    disconnect("MSG_SYNC_VERSION_INFO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300116:
                try {
                    if (!connectWithRetry(1))
                        return;
                    // commandData is also read by case 300119, so both certificate stores send the
                    // same value.
                    customParamSaver.storeCertificates(pos, authData, commandData);
                } catch (Exception e) {
                    Tip.e("doTrade__M; STORE_CERTIFICATES e=" + e.toString());
                    disconnect("MSG_STORE_CERTIFICATES");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300117:
                try {
                    if (!connectWithRetry(1))
                        return;
                    customParamSaver.getDataSignature(pos, pendingData);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_DATA_SIGNATURE e=" + e.toString());
                    disconnect("MSG_GET_DATA_SIGNATURE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300118:
                try {
                    if (!connectWithRetry(1))
                        return;
                    customParamSaver.getDeviceSigningCert(pos);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_DEVICE_SIGNING_CERT e=" + e.toString());
                    disconnect("MSG_GET_DEVICE_SIGNING_CERT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300119:
                try {
                    if (!connectWithRetry(1))
                        return;
                    // rootCert, cardData and commandData are passed in that order after pos.
                    customParamSaver.storeServerCertificates(pos, rootCert, cardData, commandData);
                } catch (Exception e) {
                    Tip.e("doTrade__M; STORE_SERVER_CERTIFICATES e=" + e.toString());
                    disconnect("MSG_STORE_SERVER_CERTIFICATES");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300120:
                try {
                    if (!connectWithRetry(1))
                        return;
                    customParamSaver.getServerCert(pos);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_SERVER_CERT e=" + e.toString());
                    disconnect("MSG_GET_SERVER_CERT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300121:
                try {
                    if (!connectWithRetry(1))
                        return;
                    // Passes seven LED fields in declaration order. An unset int field is 0 and an
                    // unset reference field is null.
                    cardHandler.operateLed(pos, ledType, ledName, ledDirection, ledStatus, ledOnTime, ledOffTime, ledRepeat);
                } catch (Exception e) {
                    Tip.e("doTrade__M; OPERATE_LED_BY_TYPE e=" + e.toString());
                    disconnect("MSG_OPERATE_LED_BY_TYPE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300122:
                try {
                    if (!connectWithRetry(1))
                        return;
                    // Logs every buzzer parameter before the call, so the values that were sent
                    // stay visible if playBuzzer throws.
                    Tip.d("MSG_PLAY_BUZZER_BY_TYPE\n" + "type:" + buzzerType + " ontime:" + buzzerOnTime + " offTime:" + buzzerOffTime + " times:" + buzzerRepeat);
                    cardHandler.playBuzzer(pos, buzzerType, buzzerOnTime, buzzerOffTime, buzzerRepeat);
                } catch (Exception e) {
                    Tip.e("doTrade__M; PLAY_BUZZER_BY_TYPE e=" + e.toString());
                    disconnect("MSG_PLAY_BUZZER_BY_TYPE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300123:
                try {
                    upgradeCpuMp();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPGRADE_CPU_MP e=" + e.toString());
                    disconnect("MSG_UPGRADE_CPU_MP");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300124:
                // This case is reached directly. It catches its own failure and reports UNKNOWN
                // to the listener.
                try {
                    if (!connectWithRetry(1))
                        return;
                    // The three color strings are followed by ledDelayTime and ledCycles, all
                    // after maxRetries.
                    cardHandler.setLedColor(pos, maxRetries, ledColorRed, ledColorGreen, ledColorBlue, ledDelayTime, ledCycles);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_DEVICE_LED_COLOR e=" + e.toString());
                    disconnect("MSG_SET_DEVICE_LED_COLOR");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300125:
                try {
                    if (!connectWithRetry(1))
                        return;
                    cardHandler.getLedColor(pos, maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_DEVICE_LED_COLOR e=" + e.toString());
                    disconnect("MSG_GET_DEVICE_LED_COLOR");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300126:
                try {
                    getSelfDestructStatus(maxRetries);
                } catch (Exception e) {
                    disconnect("MSG_GET_REAL_TIME_SELF_DESTRUCT_STATUS");
                    onError(QPOSService.Error.UNKNOWN);
                    Tip.e("doTrade__M; GET_REAL_TIME_SELF e=" + e.toString());
                }
                break;
            case 300127:
                try {
                    sendCommandL(maxRetries);
                } catch (Exception e) {
                    disconnect("MSG_GET_SELF_DESTRUCT_RECORDS");
                    onError(QPOSService.Error.UNKNOWN);
                    Tip.e("doTrade__M; GET_SELF_DESTRUCT_RECORDS e=" + e.toString());
                }
                break;
            case 300128:
                try {
                    operateAllCards();
                } catch (Exception e) {
                    Tip.e("doTrade__M; OPERATE_ALL_CARDS_WITH_POWER_ON_OFF e=" + e.toString());
                    disconnect("MSG_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300129:
                try {
                    setLogoCustomDisplay();
                } catch (Exception e) {
                    // This catch and the next four do not log the exception. They only disconnect
                    // and report UNKNOWN.
                    disconnect("MSG_SET_LOGO_CUSTOM_DISPLAY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300130:
                try {
                    // Called with no connectWithRetry guard, though case 300117 guards its use of
                    // the same pendingData.
                    customParamSaver.getDeviceCertAndSignature(pos, pendingData);
                } catch (Exception e) {
                    disconnect("MSG_GET_DEVICE_CERT_AND_SIGNATURE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300131:
                try {
                    if (!connectWithRetry(1)) {
                        return;
                    }
                    // The literal 16 sits between cryptKeyE and maxRetries and is the same on
                    // every call.
                    cardHandler.generateTransportKeyByRsa(pos, cryptKeyD, cryptKeyE, 16, maxRetries);
                } catch (Exception e) {
                    disconnect("MSG_GENERATE_TRANSPORT_KEY_BY_RSA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300132:
                try {
                    requestEccPublicKey();
                } catch (Exception e) {
                    disconnect("MSG_GET_DEVICE_ECC_PUBLIC_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300133:
                try {
                    sendPosIdCommand();
                } catch (Exception e) {
                    disconnect("MSG_UPDATE_SERVER_ECC_PUBLIC_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300135:
                try {
                    updateMasterKeyBaseKlk(maxRetries);
                } catch (Exception e) {
                    Tip.e("doTrade__M; MSG_UPDATE_MASTER_KEY_BASEKLK e=" + e.toString());
                    disconnect("MSG_UPDATE_MASTER_KEY_BASEKLK");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300136:
                try {
                    // Passes thirteen values after pos, among them encryptFlag, keyCryptMode,
                    // keyUsage, macFlag, cryptoKeyData, keyIndex, secondaryData, emvConfigData and
                    // the four key and input types, with no connection guard first.
                    emvDataManager.updateDataWithKey(pos, encryptFlag, keyCryptMode, keyUsage, macFlag, cryptoKeyData, keyIndex, secondaryData, emvConfigData, macKeyType, dataKeyType, macDataInputType, dataInputType);
                } catch (Exception e) {
                    disconnect("MSG_UPDATE_DATA_WITH_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300142:
                try {
                    // The tag given to disconnect here lacks the MSG_ prefix that the other cases
                    // use.
                    requestMpocPin();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_MPOC_PIN1071 e=" + e.toString());
                    disconnect("GET_MPOC_PIN1071");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            // Unknown codes, 30010 and 30033 among them, do nothing: no log, no disconnect and no
            // error report.
            default:
                break;
        }

    }
}
