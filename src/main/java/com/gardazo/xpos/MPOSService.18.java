/*
 * Drives a card terminal over a Vpos link as a final subclass of QPOSService. Many public entry
 * points first gate on ensurePosReady() and/or connectWithRetry(1). They then either store their
 * arguments in instance fields and call sendCommand3 with a BusinessMode, so those fields must be
 * set before the send, or they send a PosCommand directly and read the PosResponse. Failed
 * responses go to checkCommandResult. The notify methods hand results to the inherited listener,
 * many after disconnecting, and only log when no listener is set.
 */
package com.gardazo.xpos;

import android.content.BroadcastReceiver;

import com.gardazo.xpos.bean.CommandBatch;
import com.gardazo.xpos.utils.DeviceModelUtils;
import java.util.Hashtable;
import java.util.List;

/**
 * Request parameters live in plain unsynchronized fields and stay there until the next request of
 * the same kind overwrites them.
 */
public final class MPOSService extends QPOSService {
    /**
     * Device link: every direct exchange in this class goes through it via send/receive, sendRaw
     * or write.
     */
    public Vpos pos;
    protected DeviceCommandHandler cardHandler;
    protected CardDevice tradeHelper;
    protected DoEmvApp emvApp;
    private CommandHandler cardHelper;
    private EmvDataManager emvDataManager;
    /**
     * Set to true by resetDeviceWithCheck before it sends its reset command.
     */
    protected boolean posCheckRequested;
    /**
     * -1000 is the "no earlier code" value; while it holds, playSound passes 0 as the first tone
     * argument instead.
     */
    private int lastErrorCode = -1000;
    /**
     * Written by the doTrade overloads; waitForResponse uses it as the command and receive wait
     * and, times 1000, as its polling bound.
     */
    private int timeoutSeconds;
    /**
     * The name does not fit the use. This field also stores the timeouts given to
     * doTrade(String,int,boolean), requestCsr and encryptData2 and the GPIO id given to
     * setLedColor3, and repairDevice uses it as the receive wait.
     */
    private int maxRetries = 5;
    /**
     * Reset to 0 by doTrade(int) and doTrade(int,String); doTrade(String,int,int) sets it to its
     * element argument, which must be under 5.
     */
    private int keyIndex;
    /**
     * Set by doTrade(int,boolean); doTrade(int) leaves it alone, so a value set earlier carries
     * over to later plain trades.
     */
    private boolean autoDetect;
    private QPOSService.CardTradeMode cardTradeMode;
    /**
     * Built by encryptData2 as "0" plus the data-length selector, e.g. "01".
     */
    private String paddingMode = "";
    private String dataHex;
    private String cardDataIn;
    private String bootloaderVersion = "";
    private String terminalTime;
    private String tradeType;
    private String amountExtra;
    /**
     * Filled by parseAsn1Response, then rewritten by updateServerEccKey into the full key payload
     * before the send.
     */
    private String bitStringValue;
    /**
     * Payload read for BusinessMode_UPDATE_EmvAPP; the deprecated path stores raw data,
     * updateEmvData stores tag, length and value.
     */
    private String appDataTemp = "";
    private QPOSService.EMVDataOperation emvDataOperation;
    private String csrData;
    private boolean autoReconnect2;
    private BroadcastReceiver receiver = null;
    /**
     * Count of hex characters in asciiData, two per source character.
     */
    private int asciiLength = 0;
    private String asciiData;
    private String ledColorRed;
    private String ledColorGreen;
    private String ledColorBlue;
    private String ledDelayTime;
    private String ledCycles;
    private String sessionKeyPart1;
    private String sessionKeyPart2;
    private String sessionKeyPart3;
    private int retryCount2;
    private String extraAmountString;
    private int retryCount4;
    private String pinLength;
    private String pendingData;
    /**
     * Result of waitForCardInput on the worker thread started by doTrade(int,String).
     */
    private boolean cardSwiped;
    private String sessionKeyParam;
    private String sessionKeyMode;
    private GetMifareCard mifareCard;
    private String tradeData;
    /**
     * SP log index; getSpLog only stores values from 0 to 49.
     */
    private int retryCount3;
    private QPOSService.PosSpLogType posSpLogType;
    /**
     * Polled by waitForResponse; once true the wait ends without a custom display notification.
     */
    private boolean customDisplayPending;
    private boolean customDisplayShown;
    private boolean checkCardNoRequested;
    /**
     * Flipped on each generateSessionKeys2 call, and the new value is passed to setToggleState.
     */
    private boolean pendingRestart;

    /**
     * Builds a hex request of encryption byte, "00", cardType, arrLen and tag list, then sends it
     * and waits. On success it returns a table whose only key is "tlv". On any early return or
     * failure the table is empty.
     */
    @Override
    public Hashtable<String, String> getICCTag(QPOSService.EncryptType encryptType, int cardType, int arrLen, String tagArr){
        byte[] arr;
        StringBuilder stringBuilder;
        Hashtable<String, String> informationHashtable = new Hashtable<String, String>();
        Tip.i("is trade in mcr = " + isForceCvmFlag());
        // When isForceCvmFlag() is true, both the readiness and connection checks are skipped and
        // the command goes out over the current link.
        if (!isForceCvmFlag()) {
            if (!ensurePosReady()) {
                return informationHashtable;
            }
            if (!connectWithRetry(1)) {
                return informationHashtable;
            }
        }
        stringBuilder = new StringBuilder();
        // ENCRYPTED gives 02 when the format id is "0002", otherwise 01; PLAINTEXT gives 00; any
        // other value appends nothing here. Example: ENCRYPTED with format "0002" and an empty
        // tagArr gives "02", "00", the cardType and arrLen encodings, then "00".
        if (encryptType == QPOSService.EncryptType.ENCRYPTED) {
            if (getFormatId() != null && "0002".equals(getFormatId())) {
                stringBuilder.append("02");
            } else {
                stringBuilder.append("01");
            }
        } else if (encryptType == QPOSService.EncryptType.PLAINTEXT) {
            stringBuilder.append("00");
        }
        
        stringBuilder.append("00");
        stringBuilder.append(Util.byteArray2Hex(Util.IntToHex(cardType)));
        stringBuilder.append(Util.byteArray2Hex(Util.IntToHex(arrLen)));
        // A null or empty tag list goes out as the single byte 00; otherwise tagArr is appended as
        // given, so it must be an even-length hex string.
        if (tagArr == null || "".equals(tagArr)) {
            stringBuilder.append("00");
        } else {
            stringBuilder.append(tagArr);
        }

        String getIcCardTagContent = stringBuilder.toString();
        Tip.w("str: " + getIcCardTagContent);
        arr = Util.HexStringToByteArray(getIcCardTagContent.trim());

        PosCommand getIcCardTag = new PosCommand(22, 81, 10, arr);
        pos.send(getIcCardTag);
        // The receive wait of 10 matches the third PosCommand argument.
        PosResponse response = pos.receive(10);
        if (response != null && response.getResultCode() == 0) {
            String tlv = "";
            // A reply with command code 73 makes the TLV come from emvApp.getTlvData using the
            // request bytes; any other code takes the reply's data bytes as hex.
            if (response.getCommandCode() == 73) {
                tlv = emvApp.getTlvData(arr);
            } else {
               tlv = Util.byteArray2Hex(response.getData(0, response.getDataLength()));
            }
            informationHashtable.put("tlv", tlv);
            Tip.d("tlv===" + tlv);
        } else {
            // On a null or nonzero reply the error goes through checkCommandResult and the
            // returned table stays empty.
            checkCommandResult(response);
        }
        return informationHashtable;
    }

    /**
     * Repacks the key in bitStringValue and sends it. The first hex byte becomes the tag and the
     * rest the key data, prefixed with its byte length. Example: "04AABB" gives tag "04", data
     * "AABB", length 2, so the payload is keyHeader + indexHex + "04" + the IntToHex2 encoding of
     * 2 + "AABB". bitStringValue must hold at least two characters after parsing.
     */
    private void updateServerEccKey(String keyValue, String keyHeader, String indexHex) {
        String tags = "";

        parseAsn1Response(keyValue);
        tags = bitStringValue.substring(0, 2);
        String keyData = bitStringValue.substring(2);
        String lenStr = Util.byteArray2Hex(Util.IntToHex2(keyData.length() / 2));
        Tip.i("len = " + lenStr);
        bitStringValue = keyHeader + indexHex + tags + lenStr + keyData;
        sendCommand3(BusinessMode.BusinessMode_UPDATE_SERVER_ECC_PUBLIC_KEY);
    }

    /**
     * Disconnects first, then reports to the listener; with no listener the result is only logged.
     */
    protected void notifyQposTestResult(boolean result, String response) {
        disconnect("onQposTestCommandResult");
        if (listener != null) {
            listener.onQposTestCommandResult(result, response);
        } else {
            Tip.e("onQposTestCommandResult; listener is null");
        }
    }

    /**
     * Unlike most notifiers here, this one leaves the connection open.
     */
    protected void notifyBluetoothBoardState(boolean state) {
        if (listener != null) {
            listener.onBluetoothBoardStateResult(state);
        } else {
            Tip.e("onBluetoothBoardStateResult; listener is null");
        }
    }

    /**
     * Returns silently when the device is not ready. Otherwise it clears keyIndex and stores the
     * timeout before sending DO_TRADE, which reads both fields.
     */
    @Override
    public void doTrade(int timeout) {
        Tip.d("QPOSService doTrade: " + timeout);
        if (!ensurePosReady()) {
            return;
        }


        keyIndex = 0;
        timeoutSeconds = timeout;
        sendCommand3(BusinessMode.BusinessMode_DO_TRADE);
    }

    /**
     * Same as resetDeviceWithCheck with result checking always on.
     */
    protected boolean resetWithTimeout(Vpos vposObj, int param) {
        return resetDeviceWithCheck(vposObj, true, param);
    }

    /**
     * Returns false only when the connection fails. With checkResult false it returns true
     * whatever the device replies. With checkResult true it returns autoReconnect2 as read after
     * checkCommandResult. Once connected, both 1620 flags are cleared on every path.
     */
    protected boolean resetDeviceWithCheck(Vpos vposObj, boolean checkResult, int param) {
        boolean canRetry = true;

        if (!connectWithRetry(1)) {
            return false;
        }

        posCheckRequested = true;
        PosResponse response = null;

        // A param of -1 selects the call with arguments 32 and -2; any other param is passed on
        // with 5.
        if (param == -1) {
            Tip.i("ddddd");
            response = sendCommandAndReceive(vposObj, 32, -2);
        } else {
            response = sendCommandAndReceive(vposObj, param, 5);
        }

        if (checkResult) {
            checkCommandResult(response);
            canRetry = autoReconnect2;
            Tip.i("reset 111 = " + canRetry);
        }

        setSet1620Executed(false);
        setQuery1620(false);
        Tip.i("have reseted 1111");
        return canRetry;
    }

    @Override
    protected void notifyRsaResult(String result) {
        disconnect("onReturnRsaResult");
        if (listener != null) {
            listener.onReturnRsaResult(result);
        } else {
            Tip.e("onReturnRsaResult; listener is null");
        }
    }

    protected void notifyServerCertResult(String result, String certData) {
        disconnect("onReturnServerCertResult");
        if (listener != null) {
            listener.onReturnServerCertResult(result, certData);
        } else {
            Tip.e("onReturnServerCertResult; listener is null");
        }
    }

    @Override
    public void doTrade(int timeout, boolean detectCard) {
        // Stores the card detection flag, then runs the plain timeout trade.
        autoDetect = detectCard;
        doTrade(timeout);
    }

    @Override
    protected void playSound(int errorCode) {
        // Plays nothing on devices without tone support.
        if (DeviceModelUtils.isToneSupported()) {
            if (lastErrorCode != -1000) {
                Tip.d("playSound  success");
                playTone(lastErrorCode, errorCode);
            } else {
                playTone(0, errorCode);
            }
        }
    }

    public void doTrade(String amount, int timeout, boolean detectCard) {
        maxRetries = timeout;
        // A true detectCard asks for the card number with the amount, and the timeout reaches that
        // path only through the field. A false one starts a plain trade with the timeout.
        if (detectCard) {
            getIccCardNo(amount);
        } else {
            doTrade(timeout);
        }
    }

    // Repeats the first batch's command until the device answers, then sends the second batch and compares its responses
    private int runCommandSequence(List<CommandBatch> batches) throws InterruptedException {
        // Needs at least two batches; the first must hold at least one command and one response.
        List<String> handshakeCommands = batches.get(0).getCommands();
        List<String> handshakeResponses = batches.get(0).getResponses();
        byte[] handshake = Util.HexStringToByteArray(handshakeCommands.get(0));
        Tip.d("command:" + handshakeCommands.get(0) + System.getProperty("line.separator") + "command response:"
                + handshakeResponses.get(0));
        boolean answered = false;
        // Up to 500 writes 50 ms apart, so about 25 seconds of sleep before giving up with -1.
        for (int attempt = 0; attempt < 500; attempt++) {
            pos.write(handshake);
            Thread.sleep(50L);
            answered = pos.checkResponse(handshakeResponses.get(0));
            if (answered) {
                break;
            }
        }
        if (!answered) {
            return -1;
        }
        List<String> commands = batches.get(1).getCommands();
        List<String> responses = batches.get(1).getResponses();
        // All second-batch commands are written back to back before any reply is read. The log
        // line needs a response at every command index.
        for (int i = 0; i < commands.size(); i++) {
            byte[] command = Util.HexStringToByteArray(commands.get(i));
            Tip.d("command:" + commands.get(i) + System.getProperty("line.separator") + "command response:"
                    + responses.get(i));
            pos.write(command);
        }
        int index = 0;
        int offset = 0;
        int result = 0;
        // Each read length is the expected hex length over two. The offset passed is the previous
        // response's length, not a running total. Example: expected "9000" then "6F1A2B" reads 2
        // bytes at offset 0, then 3 bytes at offset 2.
        while (index < responses.size()) {
            int length = responses.get(index).length() / 2;
            byte[] received = readResponse(length, offset, length);
            if (received == null || received.length <= 0) {
                result = -1;
                break;
            }
            String receivedHex = Util.byteArray2Hex(received);
            Tip.d("response:" + receivedHex);
            String expected = responses.get(index);
            // The second response is matched on its first three bytes only; all others must match
            // in full. Both compares ignore case.
            boolean matches = index == 1
                    ? expected.toUpperCase().substring(0, 6).equals(receivedHex.toUpperCase().substring(0, 6))
                    : expected.toUpperCase().equals(receivedHex.toUpperCase());
            if (!matches) {
                result = -2;
                break;
            }
            index++;
            offset = length;
        }
        // 0 means every response matched; -1 means no handshake or an empty read; -2 means a
        // mismatch.
        return result;
    }

    /**
     * Clears the MPOC PIN request flag before reporting, even when no listener is set; the
     * connection stays open.
     */
    protected void notifyMPOCPinResult(String result, Hashtable<String, String> data) {
        setMPOCPinRequesting(false);
        if (listener != null) {
            listener.onReturnGetMPOCPinResult(result, data);
        } else {
            Tip.e("onReturnGetMPOCPinResult; listener is null");
        }
    }

    /**
     * Reports without disconnecting.
     */
    protected void notifyConfirmAmount(boolean confirmed) {
        if (listener != null) {
            listener.onConfirmAmountResult(confirmed);
        } else {
            Tip.e("onConfirmAmountResult; listener is null");
        }
    }

    /**
     * Stores the ASCII command as hex, e.g. "AB" becomes "4142" with asciiLength 4. It then sets
     * the check-card mode and returns at once; the card wait runs on a new thread.
     */
    public void doTrade(int variableParam, String commandHex) {
        Tip.d("QPOSService doTrade2: " + variableParam);
        // Set before the readiness check, so it stays true even when the method returns early.
        checkCardNoRequested = true;

        if (!ensurePosReady()) {
            return;
        }

        keyIndex = 0;
        timeoutSeconds = variableParam;
        asciiData = Util.convertAscIIStringToHex(commandHex);
        asciiLength = asciiData.length();
        setDoTradeMode(QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks only the worker thread. A card clears the trade flag and sends DO_TRADE;
                // otherwise TIMEOUT goes to onError.
                cardSwiped = waitForCardInput();
                if (cardSwiped) {
                    setTradeFlag(false);
                    sendCommand3(BusinessMode.BusinessMode_DO_TRADE);
                } else {
                    onError(QPOSService.Error.TIMEOUT);
                }
            }
        }).start();
    }

    protected void notifyReadCardResult(boolean succeeded, Hashtable<String, String> tlvList) {
        disconnect("onReturnReadCardResult");
        if (listener != null) {
            listener.onReturnReadCardResult(succeeded, tlvList);
        } else {
            Tip.e("onReturnReadCardResult; listener is null");
        }
    }

    private void getSpLog(int retryCount, QPOSService.PosSpLogType logType) {
        if (!ensurePosReady()) {
            return;
        }

        // The log type is stored even when the index is then rejected.
        posSpLogType = logType;
        // Accepts 0 through 49 inclusive; 50 or -1 reports INPUT_INVALID_FORMAT and sends nothing.
        if (retryCount < 0 || retryCount > 49) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        } else {
            retryCount3 = retryCount;
            sendCommand3(BusinessMode.BusinessMode_Get_SP_LOG);
        }
    }

    protected void notifyMifareFastRead(Hashtable<String, String> authData) {
        disconnect("getMifareFastReadData");
        if (listener != null) {
            listener.getMifareFastReadData(authData);
        } else {
            Tip.e("getMifareFastReadData; listener is null");
        }
    }

    protected void notifyMifareRead(Hashtable<String, String> authData) {
        disconnect("getMifareReadData");
        if (listener != null) {
            listener.getMifareReadData(authData);
        } else {
            Tip.e("getMifareReadData; listener is null");
        }
    }

    /**
     * Only needs a connection; there is no readiness check before the handler takes over.
     */
    private void updateFirmware(QPOSService.FirmwareStatus status, String firmwarePath, int timeoutMs) {
        if (!connectWithRetry(1)) {
            return;
        }

        cardHandler.updateFirmware(pos, status, firmwarePath, timeoutMs);
    }

    private void generateSessionKeys2(String param1,
                                               String param2,
                                               String param3,
                                               String param4,
                                               String param5) {
        // The compound assignment flips the field and passes the new value on.
        setToggleState(pendingRestart ^= true);
        sessionKeyParam = param1;
        // Mode is fixed at "0A"; the other parts come from the third to fifth arguments.
        sessionKeyMode = "0A";
        sessionKeyPart1 = param3;
        sessionKeyPart2 = param4;
        sessionKeyPart3 = param5;
        sendCommand3(BusinessMode.BusinessMode_GENERATE_SESSIOIN_KEYS);
    }

    protected void notifyRequestPinStart(List<String> calibrationData) {
        disconnect("onQposRequestPinStartResult");
        if (listener != null) {
            listener.onQposRequestPinStartResult(calibrationData);
        } else {
            Tip.e("onQposRequestPinStartResult; listener is null");
        }
    }

    private void fetchSpLog(int offset, QPOSService.PosSpLogType logType) {
        if (!connectWithRetry(1)) {
            return;
        }
        cardHandler.fetchSpLog(pos, offset, logType);
    }

    /**
     * Hex-encodes the data and stores it with both selectors, then loads it with mode as the wait.
     * dataLength must not be null.
     */
    private void encryptData2(byte[] plainData, String dataLength, String encType, int mode) {
        String sampleData;
        Tip.i("data:" + plainData.length);

        if (dataLength.equals("1")) {
            // Selector "1" pads to a multiple of 8 bytes. Example: 13 bytes gives 13 + 8 - 5 = 16,
            // and the new array's tail is already zero as Java zero-fills arrays. Data already a
            // multiple of 8 goes unpadded.
            if (plainData.length % 8 != 0) {
                int newLen = plainData.length + 8 - plainData.length % 8;
                byte[] b1 = new byte[newLen];
                for (int i = 0; i < plainData.length; i++) {
                    b1[i] = plainData[i];
                }
                for (int j = plainData.length; j <= 8 - plainData.length % 8; j++) {
                    b1[j] = 0;
                }
                sampleData = Util.byteArray2Hex(b1);
                Tip.d("a2:" + Util.byteArray2Hex(b1));
                Tip.i("a len:" + newLen);
            } else {
                sampleData = Util.byteArray2Hex(plainData);
            }
        } else if (dataLength.equals("2")) {
            sampleData =  Util.byteArray2Hex(plainData);
        } else {
            // Any selector other than "1" or "2" sends empty data.
            sampleData = "";
        }
        Tip.i("str:" + sampleData);
        maxRetries = mode;
        dataHex = sampleData;
        // Both selectors gain a leading "0", e.g. encType "2" becomes "02".
        paddingMode = "0" + dataLength;
        cardDataIn = "0" + encType;
        loadKey(dataHex, paddingMode, cardDataIn, maxRetries);
    }

    protected void notifySelfDestructRecords(boolean destroyed, String records) {
        disconnect("onQposReturnSelfDestructRecords");
        if (listener != null) {
            listener.onReturPosSelfDestructRecords(destroyed, records);
        } else {
            Tip.e("onQposReturnSelfDestructRecords; listener is null");
        }
    }

    @Override
    public void doTrade(String timeFormat, int element, int timeout) {
        // The readiness check runs first, so an unready device returns silently before any input
        // error is raised.
        if (!ensurePosReady()) {
            return;
        }
        // The time string must be exactly 14 characters; "FF" is appended, making 16.
        if (timeFormat == null || "".equals(timeFormat) || timeFormat.length() != 14) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }

        // element must be below 5; it becomes keyIndex.
        if (element >= 5) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }

        terminalTime = timeFormat + "FF";
        timeoutSeconds = timeout;
        // Clears the type and extra amount so values from an earlier trade are not sent.
        tradeType = "";
        amountExtra = "";
        keyIndex = element;
        sendCommand3(BusinessMode.BusinessMode_DO_TRADE_BY_GOOD);
    }

    protected void notifyRealTimeSelfDestruct(boolean destroyed, String records) {
        disconnect("onQposReturnRealTimeSelfDestructStatus");
        if (listener != null) {
            listener.onQposGetRealTimeSelfDestructStatus(destroyed, records);
        } else {
            Tip.e("onQposReturnRealTimeSelfDestructStatus; listener is null");
        }
    }

    /**
     * Any exception from the handler is caught and dropped, so the caller gets no failure signal
     * from here.
     */
    private void generateSessionKey(String param1, String param2, String param3, String param4, String param5) {
        if (!connectWithRetry(1)) {
            return;
        }
        Tip.d("generate session key");
        try {
            cardHandler.generateSessionKeys(pos, param1, param2, param3, param4, param5);
        } catch (Exception e) {
            // Exception ignored
        }
    }

    protected void notifyDeviceSigningCert(String certData, String signature) {
        disconnect("onReturnDeviceSigningCertResult");
        if (listener != null) {
            listener.onReturnDeviceSigningCertResult(certData, signature);
        } else {
            Tip.e("onReturnDeviceSigningCertResult; listener is null");
        }
    }

    /**
     * Unlike the other notifiers, a missing listener is not logged.
     */
    protected void notifyDeviceCertAndSignature(String certData, String result) {
        disconnect("onReturnDeviceCertAndSignatureResult");
        if (listener != null) {
            listener.onReturnDeviceCertAndSignatureResult(certData, result);
        }
    }

    /**
     * Connects, then passes all four values and the wait to the card handler; encryptData2 reaches
     * the device through here.
     */
    private void loadKey(String keyData, String keyDataCrc, String keyCheckValue, int timeoutMs) {
        if (!connectWithRetry(1)) {
            return;
        }
        cardHandler.loadKey(pos, keyData, keyDataCrc, keyCheckValue, timeoutMs);
    }

    /**
     * Needs readiness, device state and a connection, returning false at the first gate that
     * fails. It then sends each hex command raw, waiting maxRetries per reply. It stops with false
     * at the first failed check or nonzero result code. An empty list returns true. Once connected
     * it always disconnects before returning.
     */
    private boolean repairDevice(List<String> resetCommands) {
        maxRetries = maxRetries;
        boolean result = false;
        if (!ensurePosReady()) {
            return false;
        }
        if (!checkDeviceState()) {
            return false;
        }
        if (!connectWithRetry(1)) {
            return false;
        }
        int i = 0;
        while (true) {
            if (i < resetCommands.size()) {
                byte[] bArray = Util.HexStringToByteArray(resetCommands.get(i));
                pos.sendRaw(bArray);
                PosResponse response = pos.receive(maxRetries);
                result = checkCommandResult(response);
                if (!result) {
                    break;
                }
                if (response.getResultCode() != 0) {
                    result = false;
                    break;
                }
                result = true;
            } else {
                result = true;
                break;
            }
            ++i;
        }
        disconnect("repairdevice");
        return result;
    }

    /**
     * Sends the reset command with 30 as its third argument and waits 30 for the reply.
     */
    protected PosResponse resetDevice(Vpos vposObj) {
        PosCommand resetCmd = new PosCommand(32, 176, 30);
        vposObj.send(resetCmd);
        return vposObj.receive(30);
    }

    /**
     * Fixes the first value at "00" and the count at 10.
     */
    private void sendCommand2(String pinType, String completion, String pinBlock) {
        int count = 10;
        sendCommandWithTimeout("00", count, pinType, completion, pinBlock);
    }

    /**
     * Sends the index as bytes from Util.intToByte and waits 5 for the reply.
     */
    protected PosResponse queryByIndex(Vpos vposObj, int index) {
        byte[] indexBytes = Util.intToByte(index);
        PosCommand queryCmd = new PosCommand(22, 80, 5, indexBytes);
        vposObj.send(queryCmd);
        return vposObj.receive(5);
    }

    protected void notifyRsaPublicKeySet(boolean success) {
        disconnect("onDoSetRsaPublicKey");
        if (listener != null) {
            listener.onQposDoSetRsaPublicKey(success);
        } else {
            Tip.e("onDoSetRsaPublicKey; listener is null");
        }
    }

    protected void notifyPowerOnCardResult(boolean success, Hashtable<String, String> cardData) {
        disconnect("onReturnPowerOnCardResult");
        if (listener != null) {
            listener.onReturnPowerOnCardResult(success, cardData);
        } else {
            Tip.e("onReturnPowerOnCardResult; listener is null");
        }
    }

    /**
     * Stores the application data unchanged, with no tag or length added.
     */
    @Deprecated
    private void updateEmvAppData(QPOSService.EMVDataOperation operation, String appData) {
        if (!connectWithRetry(1)) {
            return;
        }
        emvDataOperation = operation;
        appDataTemp = appData;
        Tip.i("updateEmvAPP;data====" + appDataTemp);
        sendCommand3(BusinessMode.BusinessMode_UPDATE_EmvAPP);
    }

    private void updateEmvData(QPOSService.EMVDataOperation operation, String tlv, String data) {
        if (!connectWithRetry(1)) {
            return;
        }

        // Length is the byte count in hex, padded to an even digit count: 20 hex chars gives 10
        // bytes, "a" then "0a"; 300 bytes gives "12c" then "012c". toHexString yields lowercase.
        String lenStr = Integer.toHexString(data.length() / 2);
        if (lenStr.length() % 2 != 0) {
            lenStr = "0" + lenStr;
        }

        emvDataOperation = operation;
        appDataTemp = tlv + lenStr + data;
        sendCommand3(BusinessMode.BusinessMode_UPDATE_EmvAPP);
    }

    /**
     * Stores the CSR parameters and timeout only once the device is ready.
     */
    private void requestCsr(String csrParams, int timeout) {
        if (!ensurePosReady()) {
            return;
        }
        csrData = csrParams;
        maxRetries = timeout;
        sendCommand3(BusinessMode.BusinessMode_REQUEST_CSR);
    }

    /**
     * No readiness or connection check is made before sending.
     */
    private void setLedColor3(int gpioId, String ledRed, String ledGreen, String ledBlue, String delayTime, String cycles) {
        maxRetries = gpioId;
        ledColorRed = ledRed;
        ledColorGreen = ledGreen;
        ledColorBlue = ledBlue;
        ledDelayTime = delayTime;
        ledCycles = cycles;
        sendCommand3(BusinessMode.BusinessMode_DO_SET_LED_COLOR);
    }

    private void sendApdu3(int cla, int ins, int p1, int p2, String dataParam, String param1) {
        if (!connectWithRetry(1)) {
            return;
        }

        // The transaction key is hex-decoded and sent with the APDU header bytes and the two data
        // strings.
        byte[] keyBytes = Util.HexStringToByteArray(getTransactionKey());
        emvDataManager.sendApdu(pos, keyBytes, cla, ins, p1, p2, dataParam, param1);
    }

    protected void notifyAddKey(boolean result) {
        disconnect("onAddKey");
        if (listener != null) {
            listener.onAddKey(result);
        } else {
            Tip.e("onAddKey; listener is null");
        }
    }

    /**
     * Sends the session id with timeoutSeconds as both command and receive wait. After a
     * successful reply it polls customDisplayPending.
     */
    private void waitForResponse(Vpos vposObj) {
        byte[] id = Util.HexStringToByteArray(getSessionId());
        PosCommand tradeCmd = new PosCommand(65, 16, timeoutSeconds, id);
        vposObj.send(tradeCmd);

        PosResponse response = vposObj.receive(timeoutSeconds);
        boolean success = checkCommandResult(response);

        if (success) {
            int elapsedTime = 0;
            try {
                // Counts 1 ms sleeps up to timeoutSeconds * 1000, e.g. 30 gives 30000 passes.
                // Since each sleep lasts at least 1 ms, the wait is never shorter than the
                // timeout.
                while (!customDisplayPending && elapsedTime < timeoutSeconds * 1000) {
                    Thread.sleep(1L);
                    elapsedTime++;
                }
                customDisplayShown = false;
                // Notifies only when the wait ran out without the pending flag; an interrupt ends
                // the wait with no notification.
                if (!customDisplayPending) {
                    notifyLcdCustomDisplay(success);
                }
            } catch (InterruptedException e) {
                // Interrupted while waiting
            }
        }
    }

    protected void notifyPowerOffCardResult(boolean success, Hashtable<String, String> result) {
        disconnect("onReturnPowerOffCardResult");
        if (listener != null) {
            listener.onReturnPowerOffCardResult(success, result);
        } else {
            Tip.e("onReturnPowerOffCardResult; listener is null");
        }
    }

    protected void notifyInputAmount(boolean confirmed, String amountInfo) {
        disconnect("onGetInputAmountResult");
        if (listener != null) {
            listener.onGetInputAmountResult(confirmed, amountInfo);
        } else {
            Tip.e("onGetInputAmountResult; listener is null");
        }
    }

    /**
     * Maps a transaction type to its device byte. BALANCE shares 5 with INQUIRY, and
     * ECQ_INQUIRE_LOG shares 10 with PBOCLOG. Codes 13 to 15 are never produced.
     */
    private byte transactionTypeCode(QPOSService.TransactionType transactionType) {
        if (transactionType == QPOSService.TransactionType.GOODS) {
            return 1;
        } else if (transactionType == QPOSService.TransactionType.SERVICES) {
            return 2;
        } else if (transactionType == QPOSService.TransactionType.CASH) {
            return 3;
        } else if (transactionType == QPOSService.TransactionType.CASHBACK) {
            return 4;
        } else if (transactionType == QPOSService.TransactionType.INQUIRY) {
            return 5;
        } else if (transactionType == QPOSService.TransactionType.TRANSFER) {
            return 6;
        } else if (transactionType == QPOSService.TransactionType.ADMIN) {
            return 7;
        } else if (transactionType == QPOSService.TransactionType.CASHDEPOSIT) {
            return 8;
        } else if (transactionType == QPOSService.TransactionType.PAYMENT) {
            return 9;
        } else if (transactionType == QPOSService.TransactionType.PBOCLOG) {
            return 10;
        } else if (transactionType == QPOSService.TransactionType.SALE) {
            return 11;
        } else if (transactionType == QPOSService.TransactionType.PREAUTH) {
            return 12;
        } else if (transactionType == QPOSService.TransactionType.ECQ_DESIGNATED_LOAD) {
            return 16;
        } else if (transactionType == QPOSService.TransactionType.ECQ_UNDESIGNATED_LOAD) {
            return 17;
        } else if (transactionType == QPOSService.TransactionType.ECQ_CASH_LOAD) {
            return 18;
        } else if (transactionType == QPOSService.TransactionType.ECQ_CASH_LOAD_VOID) {
            return 19;
        } else if (transactionType == QPOSService.TransactionType.REFUND) {
            return 20;
        } else if (transactionType == QPOSService.TransactionType.SALES_NEW) {
            return 21;
        } else if (transactionType == QPOSService.TransactionType.NON_LEGACY_MONEY_ADD) {
            return 22;
        } else if (transactionType == QPOSService.TransactionType.LEGACY_MONEY_ADD) {
            return 23;
        } else if (transactionType == QPOSService.TransactionType.BALANCE_UPDATE) {
            return 24;
        } else if (transactionType == QPOSService.TransactionType.PURCHASE_REFUND) {
            return 25;
        } else if (transactionType == QPOSService.TransactionType.BALANCE) {
            return 5;
        } else if (transactionType == TransactionType.ECQ_INQUIRE_LOG) {
            return 10;
        } else if (transactionType == TransactionType.UPDATE_PIN) {
            // 240 does not fit a signed byte, so it is stored as -16 and goes out as 0xF0;
            // CUSTOMIZE's -1 goes out as 0xFF.
            return (byte) 240;
        } else if (transactionType == TransactionType.CUSTOMIZE) {
            return (byte) -1;
        }
        // A null or unlisted type falls back to 1, the same code as GOODS.
        return 1;
    }

    /**
     * Reports without disconnecting.
     */
    protected void notifyFirmwareUpdate(QPOSService.UpdateInformationResult updateResult) {
        if (listener != null) {
            listener.onUpdatePosFirmwareResult(updateResult);
        } else {
            Tip.e("onUpdatePosFirmwareResult; listener is null");
        }
    }

}
