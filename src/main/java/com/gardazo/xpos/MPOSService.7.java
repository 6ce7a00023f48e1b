/*
 * Acts as the public entry point for driving the terminal. Most calls check readiness or connect
 * first, then store their arguments in instance fields and hand a BusinessMode to sendCommand3.
 * Because sendCommand3 takes only the mode, each payload must be in those fields before the
 * dispatch. A few calls (sendCVV, sendCommand, setPosRSAPubKey) instead work on the pos channel
 * directly: they send, read a response, and usually disconnect. PIN, online-result and
 * app-selection calls move the EMV handlers' trade state to SET or CANCEL. The reset methods move
 * resetState from INIT through RESETING to RESETED and put the shared disconnectState back to
 * UNKNOW, which setCardTradeMode polls.
 */
package com.gardazo.xpos;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.text.TextUtils;

import com.gardazo.xpos.utils.DeviceModelUtils;
import com.gardazo.xpos.utils.TaskExecutor;
import java.util.Hashtable;
import java.util.Map;

public final class MPOSService extends QPOSService {
    private static byte[] responseCommand;
    /**
     * Static, volatile instance that scanQPos2Mode passes to BleScanner.getInstance when it first
     * needs a scanner; volatile so a value written on one thread is seen by a scan started on
     * another.
     */
    private static volatile MPOSService mPOSService = null;
    /**
     * Shared disconnect progress. Every reset method puts it back to UNKNOW, and setCardTradeMode
     * waits while it reads DISCONNECTING.
     */
    private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;
    protected DoEmvApp emvHandler2;
    protected TradeTask tradeTask;
    private CardHandler tradeHelper;
    private boolean cvmPinFlag;
    private CardHelper emvHandler3;
    private Context appContext;
    private String tradeType;
    private TradeContext tradeContext;
    private String resultData;
    private String commandData;
    private String formatId;
    private String updateData;
    private QPOSService.DoTradeResult tradeResult;
    private Hashtable<String, String> cvmKeyMap;
    private String deviceInfo;
    private int OPEN_AUDIO_STATUS;
    private String aesKey;
    private boolean isListening;
    private int retryCount;
    protected boolean cardInfoPending;
    private String cardDataBuffer;
    private AmountChecker amountChecker;
    private ConfigHandler oTaskH;
    protected KeyCommandHandler keyCommandHandler;
    /**
     * Despite its name, it carries whichever timeout or retry value the latest call supplied (PIN
     * start, card search, AES key, NFC APDU, merchant ID) into the next dispatch; setMasterKey
     * forces it back to 5.
     */
    private int SET_MAX_RETRY_TIME = 5;
    private String bootLoaderVersion = "";
    /**
     * PAN output mode: "00", "01" or "02" from setPanStatus, or a four-character "03" plus two hex
     * digits from setPanMaskFormat.
     */
    private String panStatu = "00";
    private boolean dealing = false;
    private boolean quickEmv = false;
    private BleScanner bluetoothHelper2 = null;
    /**
     * Online timeout; setOnlineTime only rejects values above 2550.
     */
    private int OnlineTime = 200;
    protected boolean isTradeStart = false;
    /**
     * Holds the sound type chosen through setCustomTradeSound; it stays -1000 until one is set.
     */
    private int lastErrorCode = -1000;
    private String cardResult = "";
    private String cardsType = "";
    private String cftisi8583Data = "";
    private String serviceDescription;
    public Vpos pos;
    private String amount;
    private String cashbackAmount;
    private String terminalTime;
    private String amountExtra;
    private String transactionKey;
    private String apduTemp;
    private String emvConfigData2;
    private int customSegA;
    private int customSegB;
    private int logoDisplaySeconds;
    private int displayTimeout;
    private String queryResult;
    private String deviceAddress;
    private boolean sessionOpen;
    private int pollInterval;
    private int pollCount;
    private QPOSService.CardTradeMode cardTradeMode;
    private String extraInfo;
    /**
     * Reset progress. A reset that exits a trade only reaches RESETED if the exit step returned;
     * an exception leaves it at RESETING.
     */
    protected ResetState resetState;
    /**
     * When true, setDoTradeMode ignores its argument and forces IS_DEBIT_OR_CREDIT.
     */
    private boolean debitOrCreditFlag;

    protected enum ResetState {
        INIT,
        RESETING,
        RESETED,
    }

    private enum DisconnectState{
        UNKNOW,
        DISCONNECTING,
        DISCONNECTED,
    }

    public enum FelicaOpMode {
        POWER_ON,
        SEND_APDU,
        POWER_OFF,
    }

    public enum PanStatus {
        DEFAULT, PLAINTEXT, ENCRYPTED
    }


    public enum BLuConfigMode {
        BLU_PIN_CODE, BLU_MAC_ADDRESS, BLU_NAME
    }
    /**
     * AmountType
     */
    public enum AmountType {
        MONEY_TYPE_NONE, MONEY_TYPE_RMB, MONEY_TYPE_DOLLAR, MONEY_TYPE_CUSTOM_STR
    }

    /**
     * The area goes into customSegB and the length into customSegA, so both are in place before
     * sendCommand3 dispatches the read.
     */
    public void readUserData(int area, int iLen) {
        if (!ensurePosReady())
            return;
        customSegB = area;
        customSegA = iLen;
        sendCommand3(BusinessMode.BusinessMode_READ_USER_DATA);
    }

    public void release() {
        pos.close();
    }

    public void requestCSR(String country, int valid) {
        requestCsr(country, valid);
    }

    /**
     * The timeout is parked in SET_MAX_RETRY_TIME, the shared slot used in place of a command
     * parameter.
     */
    public void requestPinStart(final int timeOutMS) {
        if (!ensurePosReady()) {
            return;
        }
        SET_MAX_RETRY_TIME = timeOutMS;
        sendCommand3(BusinessMode.BusinessMode_Request_PIN_Start);
    }


    /**
     * With false, it defers to the no-argument resetPosStatus. With true, it returns true at once
     * when no channel is open. Otherwise it tries exitTrade and swallows any exception, so the
     * channel is still disconnected and the trade flag cleared. It returns exitTrade's result, or
     * false if that call threw.
     */
    public boolean resetPosStatus(boolean closeChannelAfterExit) {
        Tip.d("QPOSService resetPosStatus(boolean quick)");
        if (!closeChannelAfterExit)
            return this.resetPosStatus();
        else {
            if (!isOpen)
                return true;
            boolean result = false;

            try {
                result = exitTrade();
            } catch (Exception e) {
            }
            disconnect("resetPosStatus(...) ");
            setTradeFlag(false);
            return result;
        }
    }

    /**
     * It exits the running trade only when the force-CVM flag is set; otherwise it just
     * disconnects and reports true. Exceptions are swallowed, so the result stays false. The trade
     * flag is cleared on every path.
     */
    @Override
    public boolean resetQPOS() {
        disconnectState = DisconnectState.UNKNOW;
        boolean result = false;
        resetState = ResetState.INIT;
        try {
            if (isForceCvmFlag()) {
                resetState = ResetState.RESETING;
                result = exitTrade();
                resetState = ResetState.RESETED;
            } else {
                disconnect("resetQPOS");
                result = true;
            }
        } catch (Exception e) {
        }
        setTradeFlag(false);
        Tip.d("reseting over");
        return result;
    }

    @Override
    public boolean resetQPosStatus() {
        Tip.d("QPOSService resetQPosStatus");
        disconnectState = DisconnectState.UNKNOW;
        resetState = ResetState.INIT;
        boolean result = false;
        // The reset flag is set before the open check, so it is set even when no channel is open
        // and the method returns true early.
        pos.setResetFlag(true);
        if (!isOpen)
            return true;
        try {
            // If card info has already been returned, it reports false without exiting the trade,
            // but the disconnect below still runs.
            if (isCardInfoReturned()) {
                result = false;
            } else {
                resetState = ResetState.RESETING;
                result = exitAndDisconnect();
                resetState = ResetState.RESETED;
            }
            disconnect("resetQPosStatus");
        } catch (Exception e) {
        }
        setTradeFlag(false);
        Tip.w("reset is f " + result);
        return result;
    }

    public void saveUserData(int iLen, String userData) {
        if (!ensurePosReady())
            return;
        // The hex payload must be non-empty with an even length (whole bytes). For example, "A1B"
        // fails with INPUT_INVALID_FORMAT, while "A1B2" is stored in emvConfigData2 with the
        // length in customSegB.
        if (userData == null || "".equals(userData) || (userData.length() % 2 != 0)) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        emvConfigData2 = userData;
        customSegB = iLen;
        sendCommand3(BusinessMode.BusinessMode_SAVE_USER_DATA);
    }

    /**
     * A null context throws instead of returning false. Any scan in progress is stopped before a
     * new one starts with the given timeout. Any exception from the scanner becomes false.
     */
    @Override
    public boolean scanQPos2Mode(Context context, long timeout) {
        if (context == null) {
            Tip.w("scanQPos2Mode; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        }

        // A ContextMarker context is kept as given; any other context is replaced by its
        // application context. setConext and setMainContext follow the same rule.
        if (context instanceof ContextMarker) {
            appContext = context;
        } else {
            appContext = context.getApplicationContext();
        }
        try {
            if (bluetoothHelper2 == null)
                if (mPOSService != null)
                    bluetoothHelper2 = BleScanner.getInstance(mPOSService);
            bluetoothHelper2.stopScan();

            if (appContext != null)
                bluetoothHelper2.startScan(appContext, timeout);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Resets the per-search state (card result "02", empty 8583 data) and records the card type
     * filter and timeout, then dispatches the all-cards operation.
     */
    public void searchCard(CardsType cardType, int timeOut) {
        if (!ensurePosReady())
            return;
        cardsType = getCardsType(cardType);
        cftisi8583Data = "";
        cardResult = "02";
        SET_MAX_RETRY_TIME = timeOut;
        sendCommand3(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    @Override
    public void selectEmvApp(int index) {
        // After the app is chosen, both handlers are switched to SET; leaving one out would leave
        // that handler in its earlier state.
        selectEmvAppByIndex(index);
        emvHandler2.setTradeState(DoEmvApp.EmvTradeState.SET);
        tradeHelper.setTradeState(DoEmvApp.EmvTradeState.SET);
    }

    @Override
    public void sendApdu(String apdu) {
        if (!ensurePosReady())
            return;
        // Null and empty APDUs are rejected separately, each with INPUT_INVALID_FORMAT, before
        // anything is stored.
        if (apdu == null) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        if ("".equals(apdu)) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        apduTemp = apdu;
        sendCommand3(BusinessMode.BusinessMode_SEND_APDU);
    }

    public void sendApduByFelica(String hexApdu, int timeoutSeconds) {
        doFelicaOp(FelicaOpMode.SEND_APDU, hexApdu, timeoutSeconds);
    }

    @Override
    public void sendApduByNFC(String hexApdu, int retry) {
        if (hexApdu == null || "".equals(hexApdu)) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        SET_MAX_RETRY_TIME = retry;
        apduTemp = hexApdu;
        sendCommand3(BusinessMode.BusinessMode_SEND_APDU_NFC);
    }

    public Boolean sendCVV(String cvv) {
        // Readiness and connection are checked only outside force-CVM mode.
        if (!isForceCvmFlag())
            if (!ensurePosReady() || !connectWithRetry(1))
                return false;
        if (cvv == null) {
            onError(Error.INPUT_INVALID_FORMAT);
            return false;
        }
        // The CVV is framed as "0000" + "01" + a one-byte length + ASCII hex. For example, "123"
        // gives hex "313233" and length byte "03", so the payload is "00000103313233", sent as
        // command 22/63/10 with a response wait of 5.
        String cvv2 = Util.convertAscIIStringToHex(cvv);
        StringBuilder temp = new StringBuilder();
        temp.append("0000");
        temp.append("01");
        byte[] lenArr = new byte[1];
        lenArr[0] = (byte) (cvv2.length() / 2);
        temp.append(Util.byteArray2Hex(lenArr));
        temp.append(cvv2);
        PosCommand posCommand = new PosCommand(22, 63, 10, Util.HexStringToByteArray(temp.toString()));
        pos.sendCommand(posCommand);
        PosResponse resp = pos.receiveResponse(5);
        if (!checkCommandResult(resp))
            return false;
        // The channel stays open only when the trade result is ICC. The method returns true only
        // for result code 0.
        if (tradeResult != DoTradeResult.ICC)
            disconnect("sendCVV");
        if (resp.getResultCode() == 0) {
            return true;
        } else {
            return false;
        }
    }

    //TODO 返回数据可能为空
    public String sendCommand(byte[] apduBytes, boolean needReturnResp) {
        if (!connectWithRetry(1))
            return "";
        StringBuilder bcdResult = new StringBuilder();
        pos.sendRawBytes(apduBytes);
        pos.setRawResponse(needReturnResp);
        // When a raw reply is wanted, it reads raw bytes with a wait of 20. Otherwise it parses a
        // framed response with a wait of 5 and returns its data as hex, or "" if nothing arrived.
        if (needReturnResp) {
            byte[] revc = pos.receiveRawBytes(20);
            bcdResult.append(Util.byteArray2Hex(revc));
            return bcdResult.toString();
        } else {
            PosResponse responseValue = pos.receiveResponse(5);
            if (responseValue == null)
                return "";
            byte[] revc = responseValue.getData();
            bcdResult.append(Util.byteArray2Hex(revc));
            return bcdResult.toString();
        }
    }

    @Override
    public void sendCvmMPOCPin(String cardLastFour, boolean isBypassEnterPin) {
        cvmPinFlag = isBypassEnterPin;
        cardInfoPending = true;
        setGasData(cardLastFour);
        TaskExecutor.getInstance().execute(new Thread() {
            @Override
            public void run() {
                handleTradeMessage(300090);
            }
        });
    }

    @Override
    public void sendCvmPin(String pin, boolean isOnlinePin) {
        Tip.d("start send cvm pin = ");
        setTradeFlag(false);
        cvmPinFlag = isOnlinePin;
        if ("cancelPin".equals(pin)) {
            setGasData("");
            // 如果用户在输入pin的时候取消，则退出当前交易
            EmvAppState.tradeState = DoEmvApp.EmvTradeState.CANCEL;
            emvHandler2.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
        } else {
            setGasData(pin);
            EmvAppState.tradeState = DoEmvApp.EmvTradeState.SET;
            emvHandler2.setTradeState(DoEmvApp.EmvTradeState.SET);
        }
        sendCommand3(BusinessMode.BusinessMode_REQUEST_CVM_PIN);
    }

    @Override
    public void sendEncryptPin(String pAN, String track2, String Expirydate) {
        sendPinData(pAN, track2, Expirydate, 0);
    }

    @Override
    public void sendEncryptPinByAES(String PAN) {
        sendPinData(PAN, "", "", 2);
    }

    @Override
    public void sendEncryptPinByAES128(String PAN) {
        sendPinData(PAN, "", "", 1);
    }

    @Override
    public void sendMPOCPin(byte[] pinblock) {
        // Card info is marked pending before the PIN goes out, the same as in sendCvmMPOCPin.
        cardInfoPending = true;
        sendPin(pinblock);
    }

    @Override
    public void sendNfcProcessResult(String data) {
        // The batch TLV is read before anything else, so every approve or decline callback below
        // reports the same stored data.
        String tlvData = (String) getNFCBatchData().get("tlv");
        if (TextUtils.isEmpty(data)) {
            onRequestNFCBatchData(QPOSService.TransactionResult.DECLINED, tlvData);
            return;
        }
        // The input is upper-cased before parsing so the tag lookups below match regardless of the
        // caller's case.
        Map<String, Tlv> dataMap = TlvParser.parse(data.toUpperCase());
        System.out.println("pos:" + dataMap.toString());
        Tlv tlvE1 = dataMap.get("91");
        Tlv tlvE2 = dataMap.get("8A");
        Tlv tlvE3 = dataMap.get("9F06");

        // AIDs whose first 10 hex digits (5 bytes) match either of two prefixes skip the local
        // decision entirely. The whole result goes to the device, and any failure disconnects and
        // reports UNKNOWN.
        if (tlvE3 != null) {
            if ("A000000658".equalsIgnoreCase(tlvE3.getValue().substring(0, 10))
                    || "A000000152".equalsIgnoreCase(tlvE3.getValue().substring(0, 10))) {
                try {
                    if (!connectWithRetry(1))
                        return;
                    tradeHelper.processNfcResult(pos, data);
                } catch (Exception e) {
                    disconnect("sendNfcProcessResult");
                    onError(Error.UNKNOWN);
                }
                return;
            }
        }

        // Tag 91 is read only at this exact length. Hex characters 8 to 15 are kept, and
        // characters 4 to 5 of that slice (the seventh byte) are tested against 0x40 and 0x80. For
        // example, "C0" gives 192 & 64 = 64, so the result is forwarded to the device. "00" clears
        // both bits, so tag 8A decides.
        if (tlvE1 != null && tlvE1.getLength() == 16) {
            String value = tlvE1.getValue();
            value = value.substring(8, 16);
            String byte2 = value.substring(4, 6);
            int result2;
            int result = Integer.parseInt(byte2, 16);
            result2 = (int) Math.pow(2, 6) & result;
            int result3 = (int) Math.pow(2, 7) & result;
            if (result2 == 0 && result3 == 0) {
                if (tlvE2 != null) {
                    String value2 = tlvE2.getValue();
                    if (value2.equalsIgnoreCase("3030")) {
                        onRequestNFCBatchData(QPOSService.TransactionResult.APPROVED, tlvData);
                    } else {
                        onRequestNFCBatchData(QPOSService.TransactionResult.DECLINED, tlvData);
                    }
                } else {
                    onRequestNFCBatchData(QPOSService.TransactionResult.DECLINED, tlvData);
                }
            } else {
                // With either bit set, the device must be ready and connected before the result is
                // forwarded; any exception disconnects and reports UNKNOWN.
                if (!ensurePosReady())
                    return;
                try {
                    if (!connectWithRetry(1))
                        return;
                    tradeHelper.processNfcResult(pos, data);
                } catch (Exception e) {
                    disconnect("sendNfcProcessResult");
                    onError(Error.UNKNOWN);
                }
            }
        } else if (tlvE2 != null) {
            String value2 = tlvE2.getValue();
            if (value2.equalsIgnoreCase("3030")) {
                onRequestNFCBatchData(QPOSService.TransactionResult.APPROVED, tlvData);
            } else {
                onRequestNFCBatchData(QPOSService.TransactionResult.DECLINED, tlvData);
            }
        } else {
            onRequestNFCBatchData(QPOSService.TransactionResult.DECLINED, tlvData);
        }
    }

    @Override
    public void sendOnlineProcessResult(String tlv) {
        Tip.w("sendOnlineProcessResult" + tlv);
        // In quick EMV mode the result is decided here, and null or empty input is ignored.
        // Otherwise the TLV is handed to emvHandler2 and its state set to SET.
        if (quickEmv) {
            if (tlv == null || tlv.equals(""))
                return;
            // 不要改动此处代码判断逻辑
            if (tlv.startsWith("8A023030")) {
                notifyTransactionResult(TransactionResult.APPROVED);
            } else {
                notifyTransactionResult(TransactionResult.DECLINED);
            }
        } else {
            emvHandler2.setOnlineResult(tlv);
            emvHandler2.setTradeState(DoEmvApp.EmvTradeState.SET);
        }
    }

    @Override
    public void sendPin(byte[] encPIN, boolean isOnlinePin) {
        if (isOnlinePin) {
            // An empty or missing online PIN is sent as an empty, non-online CVM PIN.
            if (encPIN == null || encPIN.length == 0) {//此处没有输入密码情况下的操作
                sendCvmPin("", false);
            } else {
                byte[] src = new byte[encPIN.length];
                // With no key list, the bytes are used as they are. Otherwise each PIN byte is
                // replaced by the index of its character in the ASCII form of the list. For
                // example, if the list reads "3917", the digit '9' becomes 1. A byte not found
                // keeps the array's default 0.
                if (getCvmKeyList() == null || getCvmKeyList().equals("")) {
                    src = encPIN;
                } else {
                    String cvmKeyListAscii = Util.convertHexToString(getCvmKeyList());
                    for (int i = 0; i < encPIN.length; i++) {
                        for (int j = 0; j < cvmKeyListAscii.length(); j++) {
                            String valueAscii = Character.toString(cvmKeyListAscii.charAt(j));
                            String valueAsciiPsk = Character.toString((char) ((int) encPIN[i]));
                            if (valueAscii.equals(valueAsciiPsk)) {
                                src[i] = (byte) j;
                                break;
                            }
                        }
                    }
                }

                // The remapped digits are encrypted with cvmKeyMap, and the block goes out as an
                // online CVM PIN.
                String pinBlock = encryptPinBlock(cvmKeyMap, src);
                sendCvmPin(pinBlock, true);
            }
        } else {
            // An offline PIN becomes a string using the platform default charset and is sent as a
            // non-online CVM PIN.
            sendCvmPin(new String(encPIN), false);
        }
    }

    @Override
    public void sendTR31Key(String keyBlock) {
        if (!ensurePosReady())
            return;
        // The key block reuses cardDataBuffer as its carrier for the dispatch.
        cardDataBuffer = keyBlock;
        sendCommand3(BusinessMode.BusinessMode_SEND_TR_31_KEY);
    }

    @Override
    public void sendTime(String terminalTime) {
        Tip.d("terminalTime = " + terminalTime);
        // Only stores the time and sets dealing; no command is sent.
        this.terminalTime = terminalTime;
        dealing = true;
    }

    public void setAESKey(String key, String checkValue, int timeOutMS) {
        Tip.d("QPOSService setAESKeyOperation: " + timeOutMS);
        if (!ensurePosReady()) {
            return;
        }
        // Frames the key as "00" + "20" + key + "04" + checkValue. For example, key K and check
        // value C become "0020" + K + "04" + C.
        String keyData = "00";
        keyData += "20";
        keyData += key;
        keyData += "04";
        keyData += checkValue;
        this.aesKey = keyData;
        this.SET_MAX_RETRY_TIME = timeOutMS;
        sendCommand3(BusinessMode.BusinessMode_SET_AES_KEY);
    }

    @Override
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
        Tip.d("setAmount:" + amount + "setAcashbackAmount:" + cashbackAmount);
        this.amount = amount;
        // A null cashback becomes "", so later string use never sees null.
        this.cashbackAmount = cashbackAmount == null ? "" : cashbackAmount;
        this.amountExtra = currencyCode;
        Tip.d("transactionType :" + (int) transactionTypeCode(transactionType));
        // The transaction type code is kept as two hex characters; for example, code 0 becomes
        // "00". amountChecker is notified last, so it sees every value already set.
        tradeType = Util.byteArray2Hex(new byte[]{transactionTypeCode(transactionType)});
        Tip.d("setAmount tradeType: " + tradeType);
        amountChecker.onAmountSet();
    }

    @Override
    public void setAmountIcon(String currencySymble) {
        // Sends the symbol as a custom string type through the two-argument overload.
        setAmountIcon(AmountType.MONEY_TYPE_CUSTOM_STR, currencySymble);
    }


    public void setAudioControl(boolean isOn) {
        // Does nothing when no pos exists; otherwise the toast setting follows the audio switch.
        if (pos != null) {
            pos.setAudioControl(isOn);
            ToastUtils.setEnabled(isOn);
        }
    }

    @Override
    public void setBuzzerStatus(int status) {
        // Both buzzer calls connect instead of checking readiness, and they share
        // OPEN_AUDIO_STATUS for status or time.
        if (!connectWithRetry(1))
            return;
        OPEN_AUDIO_STATUS = status;
        sendCommand3(BusinessMode.BusinessMode_DO_ONSETBUZZER);
    }

    @Override
    public void setBuzzerTime(int time) {
        if (!connectWithRetry(1))
            return;
        OPEN_AUDIO_STATUS = time;
        sendCommand3(BusinessMode.BusinessMode_DO_SETBUZZER_TIME);
    }


    @Override
    public void setCardTradeMode(CardTradeMode cardTradeMode) {
        // While a disconnect is in progress, it sleeps in 10 ms steps until DISCONNECTED. It gives
        // up after about 2 seconds (201 sleeps). If the state falls back to UNKNOW, it returns
        // without storing the mode.
        if (disconnectState == DisconnectState.DISCONNECTING) {
            int i = 0;
            while (disconnectState != DisconnectState.DISCONNECTED) {
                if (disconnectState == DisconnectState.UNKNOW)
                    return;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                if (i++ == 200) {
                    break;
                }
            }
        }
        this.cardTradeMode = cardTradeMode;
        Tip.d("<<<<<<<<<<<<disConnect start: " + cardTradeMode.toString());
    }

    /**
     * Method setConext
     *
     * @param context of type Context
     * @return boolean
     */
    public boolean setConext(Context context) {
        if (context == null) {
            Tip.w("setConext; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        }
        if (context instanceof ContextMarker) {
            appContext = context;
        } else {
            appContext = context.getApplicationContext();
        }

        // The version toast uses the application context just chosen.
        ToastUtils.showVersion(appContext, getSdkVersion());


        boolean result = false;
        // Returns false when no pos exists. Sound is initialized only on the special device
        // models.
        if (pos != null) {
            result = pos.setContext(appContext);
            if (DeviceModelUtils.isSpecialModel()) {
                initSound();
            }
        } else {
            Tip.d("audio---pos null--------------");
            return false;
        }
        return result;
    }

    /**
     * Method setContext
     *
     * @param context of type Context
     * @return boolean
     */
    @Override
    public boolean setContext(Context context) {
        return setConext(context);
    }


    @Override
    public void setCustomLogoDisplay(LcdModeAlign align, String logoData, int flashSeconds) {
        if (!ensurePosReady())
            return;
        String hexData;
        // The alignment prefix is "80" for null, "00" for left or any other value, "20" for right
        // and "40" for center.
        if (align == null)
            hexData = "80";
        else if (align == LcdModeAlign.LCD_MODE_ALIGNLEFT)
            hexData = "00";
        else if (align == LcdModeAlign.LCD_MODE_ALIGNRIGHT)
            hexData = "20";
        else if (align == LcdModeAlign.LCD_MODE_ALIGNCENTER)
            hexData = "40";
        else
            hexData = "00";
        // An empty or null logo is sent as just "FF", without the alignment prefix.
        if (logoData == null || "".equals(logoData))
            logoData = "FF";
        else
            logoData = hexData + logoData;
        setAppTag(logoData);
        logoDisplaySeconds = flashSeconds;
        sendCommand3(BusinessMode.BusinessMode_SET_LOGO_CUSTOM_DISPLAY);
    }

    @Override
    public void setCustomTradeSound(TradeSoundType.Type type) {
        lastErrorCode = type.soundType;
        Tip.d("playSound set sound success");
    }

    @Override
    public void setCustomerDeviceInfo(String id, String type, String data) {
        // The type length is half its hex length, written in hex and padded to an even number of
        // digits. For example, "4142" gives 2, so "02", and the TLV becomes "9F160F" + id +
        // "9F4E02" + type + "9F0106" + data.
        String lenstr = Integer.toHexString(type.length() / 2);
        String lenstr2 = "";
        if (lenstr.length() % 2 != 0)
            lenstr2 = "0" + lenstr;
        else
            lenstr2 = lenstr;
        String str = "9F160F" + id + "9F4E" + lenstr2 + type + "9F0106" + data;
        updateEmvAPPByTlv(EMVDataOperation.update, str);
    }

    /**
     * Method setDesKey
     *
     * @param key of type String
     */
    @Override
    public void setDesKey(String key) {
        DesKeyManager.setKey(Util.HexStringToByteArray(key));
    }

    @Override
    public void setDeviceAddress(String address) {
        // The address is kept here and also pushed to the pos channel.
        this.deviceAddress = address;
        this.pos.setDeviceAddress(address);
    }

    @Override
    public void setDoTradeMode(DoTradeMode value) {
        if (debitOrCreditFlag) {
            doTradeMode = DoTradeMode.IS_DEBIT_OR_CREDIT;
        } else {
            doTradeMode = value;
        }
    }

    @Override
    public void setFormatId(String formatID) {
        this.formatId = formatID;
    }


    public void setLedColor(int gpioId, String ledRed, String ledGreen, String ledBlue, String ledDelayTime, String cycles) {
        setLedColor3(gpioId, ledRed, ledGreen, ledBlue, ledDelayTime, cycles);
    }


    public QPOSService setMTK() {
        ((DeviceModeSwitcher) pos).switchToMtk();
        return this;
    }

    /**
     * Method setMainContext
     *
     * @param context of type Context
     */
    public void setMainContext(Context context) {
        if (context == null) {
            Tip.w("setMainContext; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        }
        if (context instanceof ContextMarker) {
            appContext = context;
        } else {
            appContext = context.getApplicationContext();
        }
    }

    @Override
    public void setMasterKey(String key, String checkValue) {
        if (!ensurePosReady())
            return;
        // A six-character check value is padded to 16; for example, "1A2B3C" becomes
        // "1A2B3C0000000000". "00" is appended after key and check value.
        if (checkValue.length() == 6) {
            checkValue += "0000000000";
        }
        SET_MAX_RETRY_TIME = 5;
        setCommandData(key + checkValue + "00");
        sendCommand3(BusinessMode.BusinessMode_SET_MASTER_KEY);
    }

    public void setMerchantID(String merchantid, int timeout) {
        SET_MAX_RETRY_TIME = timeout;
        setCommandData(merchantid);
        // In force-CVM mode, the merchant ID goes straight to emvHandler3 with no readiness check;
        // otherwise it is dispatched through sendCommand3.
        if (isForceCvmFlag()) {
            emvHandler3.setMerchantId(pos, getTransactionKey(), timeout);
        } else {
            if (!ensurePosReady())
                return;
            sendCommand3(BusinessMode.BusinessMode_SET_MerchantID);
        }
    }


    @Override
    public void setOnlineTime(int time) {
        if (time > 2550) {
            onError(Error.INPUT_OUT_OF_RANGE);
            return;
        }
        OnlineTime = time;
    }

    /**
     * Method setOpenReceiver
     *
     * @param openReceiver of type boolean
     */
    public void setOpenReceiver(boolean openReceiver) {
        if (pos == null) {
            return;
        }
        pos.setOpenReceiver(openReceiver);
    }

    @Override
    public void setPanMaskFormat(int format1, int format2) {
        String type = getTransactionType();
        // Applies only to transaction types "02" and "00". Each format must be a single hex digit
        // (0 to 15); for example, 4 and 6 give "0346". A negative value turns into eight hex
        // digits and is ignored.
        if (type.equals("02") || type.equals("00")) {
            String format1Str = Integer.toHexString(format1);
            String format2Str = Integer.toHexString(format2);
            if (format1Str.length() == 1 && format2Str.length() == 1) {
                panStatu = "03" + format1Str + format2Str;
                Tip.d("setPanMaskFormat_S1:" + format1Str + "setPanMaskFormat_S2:" + format2Str);
            }
        }
    }

    @Override
    public void setPanStatus(PanStatus panStatus) {
        // The three modes map to "00", "01" and "02".
        switch (panStatus) {
            case DEFAULT:
                panStatu = "00";
                break;
            case PLAINTEXT:
                panStatu = "01";
                break;
            case ENCRYPTED:
                panStatu = "02";
                break;
        }
    }

    /**
     * Method setPermissionDevice
     *
     * @param usbDevice of type UsbDevice
     */
    @Override
    public void setPermissionDevice(UsbDevice usbDevice) {
        Tip.w("QPOSService setPermissionDevice：" + usbDevice.toString());
        // pos must be a UsbOtgService for the cast. The config task is told the permission is
        // granted only after the device is handed over.
        UsbOtgService usbHelper = (UsbOtgService) pos;
        usbHelper.setPermissionDevice(usbDevice);
        oTaskH.sendMessage("PERMISSION_ALREADY");
    }

    public QPOSService setPinpad() {
        ((DeviceModeSwitcher) pos).switchToPinpad();
        return this;
    }

    public void setPosPresent(boolean isPresent) {
        setPosExistFlag(isPresent);
        // Volume is set only for an audio device with a wired headset plugged in; appContext must
        // already be set.
        if (isPresent && pos instanceof AudioPosDevice) {
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            boolean headSetOn = audioManager.isWiredHeadsetOn();
            if (headSetOn) {
                setVolume(appContext);
            }
        }
    }

    public boolean setPosRSAPubKey(String keyStr) {
        boolean result = false;
        if (!connectWithRetry(1))
            return result;
        // pad the key with '0' to 528 characters
        if (keyStr.length() < 528) {
            int step = keyStr.length();
            for (int i = 0; i < 528 - step; i++) {
                keyStr += "0";
            }
        }
        result = keyCommandHandler.setPosRsaPubKey(pos, keyStr);
        disconnect("setPosRSAPubKey");
        return result;
    }

    public void setQposBluConfig(String value, BLuConfigMode mode) {
        // Uses a default value of 10 for the third argument.
        setQposBluConfig(value, mode, 10);
    }

    public void setQuickEmvStatus(boolean status) {
        if (!connectWithRetry(1))
            return;
        // Connects first and passes the status as an EMV update through emvHandler3.
        emvHandler3.setQuickEmvStatus(pos, QPOSService.EMVDataOperation.update, status);
    }

    @Override
    public void setRecordFlag(boolean open) {
        Tip.d("d20 record flag:" + open);
        // Only stores the flag; no command is sent.
        isTradeStart = open;
    }

    public QPOSService setSamSung() {
        ((DeviceModeSwitcher) pos).switchToSamsung();
        return this;
    }

    @Override
    public void setShutDownTime(int time) {
        // Delegates to setSleepTime, with no readiness check.
        setSleepTime(time);
    }

    public void setShutDownTimeOnConnected(int time) {
        if (!ensurePosReady())
            return;
        // The time is carried in pollCount for the dispatch that follows.
        pollCount = time;
        sendCommand3(BusinessMode.BusinessMode_SET_SHUTDOWN_TIME_ON_CONNECTED);

    }

}
