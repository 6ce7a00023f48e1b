/*
 * Builds hex-encoded command payloads for a payment card terminal and dispatches them as numbered
 * business commands. Most entry points first check ensurePosReady, then either pass a payload
 * through setCommandData or stash their arguments in instance fields, and finally call
 * sendCommand3. sendCommand3 waits out a pending disconnect, rejects calls while a reset is in
 * progress, and maps each business mode to a numeric code handed to runDelayedUpdate. The result
 * callbacks disconnect first and only then notify the listener. updateWorkKeyByDigitalEnvelope
 * instead talks to the commander synchronously and returns its outcome directly.
 */
package com.gardazo.xpos;
import com.gardazo.xpos.utils.DigitalEnvelope;

import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public final class MPOSService extends QPOSService{

    private int retry_timeout = 200;
    private String dataStr;
    /**
     * Retry count picked up by later command handling; doUpdateWorkKey resets it to 5, while
     * getPin1071 and doEncryptData overwrite it with the caller's value.
     */
    private int maxRetry = 5;

    /**
     * value1 and value2 receive a leading "0" plus the type and algorithm strings in
     * doEncryptData, and value3 holds the RSA argument stored by doUpdateRSA; each keeps its value
     * until the next such call.
     */
    private String value1 = "";
    private String value2;
    private String value3;
    protected VIPOSAPDU_QF vipos_apdu;
    private int keyID;
    private int pinAlgorithmMode;
    private int wkeyID2;
    private String rsaKeyIndex;
    private String pinInfo;

    private String pinStr;
    private String enPinKey;

    /**
     * Gates sendCommand3: while the state is RESETING every new command is refused with
     * DEVICE_BUSY.
     */
    protected enum ResetState {
        INIT,
        RESETING,
        RESETED,
    }

    /**
     * Tracks a disconnect in progress so that sendCommand3 can wait for it to finish before
     * starting a new command.
     */
    private enum DisconnectState {
        UNKNOW,
        DISCONNECTING,
        DISCONNECTED,
    }

    /**
     * Static and volatile, so one state is shared by every instance, and a change made on another
     * thread is seen by the polling loop in sendCommand3.
     */
    private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;

    /**
     * Starts as null, which sendCommand3 treats like INIT because it only compares against
     * RESETING.
     */
    protected ResetState resetState;

    private PosCommander commander;
    private CardDevice tradeHelper;
    private Transport commType;
    public Vpos pos;
    private int indexPandding;
    private int currentCmd;

    private String value;
    private String terminalTimeExtrenal;
    private String modleStr;
    private String exponetStr;
    private String calPinKey;
    private String calPinKey2;
    private String emvDataMode;
    private String emvTagList;
    private String emvDataExtra;

    /**
     * Sends the PIN, track and MAC work keys in one UPDATE_WORKKEY command, each key block laid
     * out as a length byte, then the key hex, then its check value hex. A block is included only
     * when both its key and its check value are non-empty; otherwise it becomes a single 00 length
     * byte. The master key ID, algorithm mode and the two calculation strings are kept in fields
     * for use after the command is sent.
     */
    private void doUpdateWorkKey(String pinKey, String pin, String trackKey,
                                 String track, String macKey, String mac, int mkeyID,
                                 int wkeyID, int pinKeyLength, String calString,
                                 String calString2) {
        if (!ensurePosReady()) {
            return;
        }
        // These fields are assigned before wkeyID is validated below, so they keep their new
        // values even when the call ends with INPUT_INVALID.
        keyID = mkeyID;
        pinAlgorithmMode = pinKeyLength;
        calPinKey = calString;
        calPinKey2 = calString2;
        wkeyID2 = wkeyID;
        maxRetry = 5;
        int pinKeyLengt = 0, trackKeyLength = 0, macKeyLength = 0;
        String keyAll = "";
        // each key block is prefixed with its length in bytes
        if (pinKey != null && !"".equals(pinKey) && pin != null && !"".equals(pin)) {
            // Length counts bytes, with two hex characters per byte: a 32-character key plus an
            // 8-character check value gives (32 + 8) / 2 = 20, sent as "14". A block must stay
            // within 255 bytes, because the byte cast keeps only the low 8 bits.
            pinKeyLengt = (pinKey.length() + pin.length()) / 2;
        } else {
            pinKey = "";
            pin = "";
        }
        keyAll += Util.byteArray2Hex(new byte[]{(byte) pinKeyLengt}) + pinKey + pin;
        if (trackKey != null && !"".equals(trackKey) && track != null && !"".equals(track)) {
            trackKeyLength = (trackKey.length() + track.length()) / 2;
        } else {
            trackKey = "";
            track = "";
        }
        keyAll += Util.byteArray2Hex(new byte[]{(byte) trackKeyLength}) + trackKey + track;

        if (macKey != null && !"".equals(macKey) && mac != null && !"".equals(mac)) {
            macKeyLength = (macKey.length() + mac.length()) / 2;
        } else {
            macKey = "";
            mac = "";
        }
        keyAll += Util.byteArray2Hex(new byte[]{(byte) macKeyLength}) + macKey + mac;
        // Only IDs up to 9 pass, so the next line always yields exactly two hex characters; for
        // example, 3 becomes "03".
        if (wkeyID > 9) {
            onError(Error.INPUT_INVALID);
            return;
        }
        keyAll += "0" + Integer.toHexString(wkeyID);
        Tip.d("work keys: " + keyAll);
        setCommandData(keyAll);
        sendCommand3(BusinessMode.BusinessMode_UPDATE_WORKKEY);

    }

    /**
     * Builds the same length-prefixed block layout as doUpdateWorkKey, but a block needs only a
     * non-empty key, and a null check value counts as empty. It only stores the payload through
     * setCommandData and sends nothing itself.
     */
    private void update2DesWorkKey(String pinKey, String pin, String trackKey,
                                   String track, String macKey, String mac, int mkeyID) {
        String macCheck = "";
        int pinKeyLengt = 0, trackKeyLength = 0, macKeyLength = 0;
        String keyAll = "";
        if (pinKey != null && !"".equals(pinKey)) {
            if (pin == null) {
                pin = "";
            }
            // With an empty check value the length covers only the key; for example, 32 key
            // characters give 16, sent as "10".
            pinKeyLengt = (pinKey.length() + pin.length()) / 2;
        } else {
            pinKey = "";
            pin = "";
        }
        keyAll += Util.byteArray2Hex(new byte[]{(byte) pinKeyLengt}) + pinKey + pin;
        if (trackKey != null && !"".equals(trackKey)) {
            if (track == null) {
                track = "";
            }
            trackKeyLength = (trackKey.length() + track.length()) / 2;
        } else {
            trackKey = "";
            track = "";
        }
        keyAll += Util.byteArray2Hex(new byte[]{(byte) trackKeyLength}) + trackKey + track;

        if (macKey != null && !"".equals(macKey)) {
            // A missing MAC check value defaults to eight 0xFF bytes, so a MAC key block always
            // carries a check value. When there is no MAC key, macCheck stays empty and any mac
            // argument is left out.
            if (mac == null || "".equals(mac)) {
                mac = "FFFFFFFFFFFFFFFF";
            }
            macKeyLength = (macKey.length() + mac.length()) / 2;
            macCheck = mac;
        } else {
            macKey = "";
        }
        keyAll += Util.byteArray2Hex(new byte[]{(byte) macKeyLength}) + macKey + macCheck;
        Tip.d("work keys: " + keyAll);
        // mkeyID is appended in decimal after a "0", so 5 gives "05"; only single-digit IDs yield
        // the two characters used elsewhere.
        setCommandData(keyAll + "0" + mkeyID);
    }

    /**
     * Wraps the three keys in a digital envelope built against the public model and exchanges it
     * directly with the device, bypassing sendCommand3 and its reset and disconnect checks.
     * Returns 0 when sending fails or the response is invalid, 1 when the device result byte is 0,
     * and -1 for any other result.
     */
    private int updateWorkKeyByDigitalEnvelope(String pinKey, String trackKey, String macKey, String pubModel) {
        Tip.d("pubModel: " + pubModel);
        String digEnvelopStr = DigitalEnvelope.build(pinKey, trackKey, macKey, pubModel);
        Tip.d("digEnvelopStr: " + digEnvelopStr);
        // The envelope comes back as a hex string and must be turned into raw bytes before
        // sending.
        if (!commander.sendData(pos, Util.HexStringToByteArray(digEnvelopStr), false)) {
            return 0;
        }
        ResponseCommand response = commander.readResult(pos);
        if (!isResultValid(response)) {
            return 0;
        }
        Tip.d("=======uc.result()=" + (int) response.result());
        if (response.result() == 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Builds the PIN-entry payload from one byte each for mode, key index and PIN length, then
     * length-prefixed prompt, card number and extra data fields, and finally one timeout byte. An
     * empty or null field becomes a single 00 length byte.
     */
    void getPin1071(int mode, int keyIndex, int pinLen, String prompt, String cardNo, String data,
                    int timeout, int maxRetry) {
        if (!ensurePosReady()) {
            return;
        }
        // Assigns the field, not the parameter of the same name, so the retry count outlives this
        // call.
        this.maxRetry = maxRetry;
        String pinParams = "" + Util.byteArray2Hex(new byte[]{(byte) mode}) + Util.byteArray2Hex(new byte[]{(byte) keyIndex})
                + Util.byteArray2Hex(new byte[]{(byte) pinLen});
        if (prompt != null && !prompt.equals("")) {
            try {
                // The prompt is GBK-encoded and followed by a 00 terminator, which the length
                // counts: the prompt "PIN" gives length 04, then 50494E, then 00. If GBK is
                // unavailable, the exception is swallowed and the prompt field is left out
                // entirely.
                pinParams = pinParams + Util.byteArray2Hex(new byte[]{(byte) (prompt.getBytes("gbk").length + 1)})
                        + Util.byteArray2Hex(prompt.getBytes("gbk")) + "00";
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            pinParams = pinParams + Util.byteArray2Hex(new byte[]{(byte) 0});
            prompt = "";
        }
        if (cardNo != null && !cardNo.equals("")) {
            // Here the length counts characters and the bytes use the platform default charset;
            // these match for digit-only card numbers.
            pinParams = pinParams + Util.byteArray2Hex(new byte[]{(byte) cardNo.length()}) + Util.byteArray2Hex(cardNo.getBytes());
        } else {
            pinParams = pinParams + Util.byteArray2Hex(new byte[]{(byte) 0});
        }
        // data is taken as a hex string, so its length byte is half the character count; for
        // example, "A1B2" gives 02.
        pinParams = data != null && !data.equals("") ? pinParams + Util.byteArray2Hex(new byte[]{(byte) (data.length() / 2)}) + data
                : pinParams + Util.byteArray2Hex(new byte[]{(byte) 0});
        byte[] timeoutBytes = new byte[1];
        // Only the low 8 bits of timeout are sent, and timeoutByte is used just for the log line.
        byte timeoutByte = timeoutBytes[0] = (byte) timeout;
        pinParams = pinParams + Util.byteArray2Hex(timeoutBytes);
        Tip.w("BusinessMode_GET_PIN1071" + Util.byteArray2Hex(new byte[]{timeoutByte}));
        setCommandData(pinParams);
        sendCommand3(BusinessMode.BusinessMode_GET_PIN1071);
    }

    /**
     * The mode, tag list and extra data are stored in fields instead of being passed on. A second
     * call before the GET_ICC_EMV_DATA command is processed replaces them.
     */
    private void getIccEmvData(String mode, String tagList, String extra) {
        if (!ensurePosReady()) {
            return;
        }
        emvTagList = tagList;
        emvDataMode = mode;
        emvDataExtra = extra;
        sendCommand3(BusinessMode.BusinessMode_GET_ICC_EMV_DATA);
    }

    /**
     * Overwrites the file at the given path with the decimal text of i, so 42 is written as "42".
     * Any exception is caught and ignored, and the caller gets no indication of failure.
     */
    private static void writeIntToFile(String str, int i) {
        try {
            File file = new File(str);
            Writer fw = new FileWriter(file);
            String s = String.valueOf(i);
            fw.write(s);
            fw.flush();
            fw.close();
        } catch (Exception e) {

        }
    }

    /**
     * Stores the RSA update parameters in fields and sends UPDATE_RSA; the key index is kept as
     * two hex characters.
     */
    private void doUpdateRSA(String i, int i1, String modle, String s2, String exponet) {
        if (!ensurePosReady()) {
            return;
        }

        value = i;
        // toHexString gives lowercase, so 10 becomes "0a". For 16 or more the field keeps whatever
        // value it held before.
        if (i1 < 16)
            rsaKeyIndex = "0" + Integer.toHexString(i1);

        modleStr = modle;
        value3 = s2;
        exponetStr = exponet;
        sendCommand3(BusinessMode.BusinessMode_UPDATE_RSA);
    }

    /**
     * Disconnects before notifying, so the listener runs after the disconnect call has returned. A
     * missing listener only produces an error log.
     */
    protected void onSetConnectedShutDownTimeResult(boolean isSuccess) {
        disconnect("onReturnSetConnectedShutDownTimeResult");
        if (listener != null) {
            listener.onReturnSetConnectedShutDownTimeResult(isSuccess);
        } else {
            Tip.e("onReturnSetConnectedShutDownTimeResult; listener is null");
        }
    }

    /**
     * Prepares data for DO_EncryptData. Type "1" zero-pads to a multiple of 8 bytes, type "2"
     * sends the data as is, and any other type leaves the payload empty. The hex payload, type,
     * algorithm and retry count go into fields read once the command is dispatched.
     */
    private void doEncryptData(byte[] data, String type, String arithmetic, int
            maxRetry2) {
        if (!ensurePosReady()) {
            return;
        }
        Tip.i("data:" + data.length);
        String str = "";
        if (type.equals("1")) {
            if (data.length % 8 != 0) {
                // pad the data with zeros up to a multiple of 8 bytes
                byte[] a = new byte[data.length + 8 - (data.length % 8)];
                // A new Java array is already zero-filled, so only the original bytes need
                // copying. For example, 13 bytes become 13 + 8 − 5 = 16, ending in three zero
                // bytes.
                for (int i = 0; i < data.length; i++) {
                    a[i] = data[i];
                }

                for (int i = data.length; i <= 8 - (data.length % 8); i++) {
                    a[i] = 0;
                }
                str = Util.byteArray2Hex(a);
                Tip.d(Util.byteArray2Hex(a) + "");
                Tip.i("a len:" + a.length);
            } else {
                str = Util.byteArray2Hex(data);
            }
        }
        if (type.equals("2")) {
            str = Util.byteArray2Hex(data);
        }

        Tip.i("str:" + str);

        maxRetry = maxRetry2;

        dataStr = str;
        // A "0" prefix turns a one-character type or algorithm into two characters, e.g. "1"
        // becomes "01"; longer inputs give longer strings.
        value1 = "0" + type;
        value2 = "0" + arithmetic;

        sendCommand3(BusinessMode.BusinessMode_DO_EncryptData);
    }

    /**
     * Follows the same disconnect-then-notify order as the other result callbacks.
     */
    protected void notifyRequestCalculateMac(String result) {
        disconnect("onRequestCalculateMac");
        if (listener != null) {
            listener.onRequestCalculateMac(result);
        } else {
            Tip.e("onRequestCalculateMac; listener is null");
        }
    }

    private void getEcPublicKey(String terminalTime, String type) {
        if (!ensurePosReady()) {
            return;
        }
        // The terminal time, the type and a fixed "04" suffix are concatenated into one field that
        // is used when the command runs.
        terminalTimeExtrenal = terminalTime + type + "04";
        sendCommand3(BusinessMode.BusinessMode_GET_DEVICE_ECC_PUBLIC_KEY);
    }

    /**
     * Common dispatch for every business command. It first waits for a pending disconnect, then
     * refuses to run during a reset, and finally passes a mode-specific numeric code to
     * runDelayedUpdate.
     */
    private void sendCommand3(BusinessMode businessMode) {
        Tip.d("BusinessMode: " + businessMode);
        // Polls every 10 ms for at most 2000 / 10 = 200 waits, about two seconds. After that the
        // loop breaks and the command goes ahead even if the disconnect has not finished.
        if (disconnectState == DisconnectState.DISCONNECTING) {
            int DISCONNECT_TIMEOUT = 2000;
            int TIMEOUT_UNIT = 10;
            int maxWaitTimes = DISCONNECT_TIMEOUT / TIMEOUT_UNIT;
            int timeout = 0;
            while (disconnectState != DisconnectState.DISCONNECTED) {
                // If the state falls back to UNKNOW during the wait, the disconnect is treated as
                // failed and the command is abandoned with an UNKNOWN error.
                if (disconnectState == DisconnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    return;
                }
                try {
                    Thread.sleep(TIMEOUT_UNIT);
                } catch (InterruptedException e) {
                }
                // The post-increment compares before counting, so the break happens on the 201st
                // pass.
                if (timeout++ == maxWaitTimes) break;
            }
        }
        if (resetState == ResetState.RESETING) {
            Tip.d("" + resetState.toString());
            onError(Error.DEVICE_BUSY);
            return;
        }
        // Any earlier state other than RESETING is cleared to INIT before the forced-CVM check.
        resetState = ResetState.INIT;
        // A forced CVM switches to RESETING and disconnects instead of running the command, so
        // later calls get DEVICE_BUSY for as long as the state stays RESETING.
        if (isForceCVM()) {
            resetState = ResetState.RESETING;
            disconnect("");
            notifyState(30020);
            return;
        }
        // The trade flag is set before the mode lookup, so it is also set for modes that fall
        // through to default.
        setTradeFlag(true);

        // Each business mode maps to its own fixed numeric code, and modes without a case start
        // nothing.
        switch (businessMode) {
            case BusinessMode_GET_DEVICE_ECC_PUBLIC_KEY:
                runDelayedUpdate(300132);
                break;
            case BusinessMode_UPDATE_SERVER_ECC_PUBLIC_KEY:
                runDelayedUpdate(300133);
                break;
            case BusinessMode_UPDATE_DATA_WITH_KEY:
                runDelayedUpdate(300136);
                break;
            case BusinessMode_IS_CARD_EXIST:
                runDelayedUpdate(30004);
                break;
            case BusinessMode_DO_TRADE:
                runDelayedUpdate(30001);
                break;
            case BusinessMode_Request_PIN_Start:
                runDelayedUpdate(300087);
                break;
            case BusinessMode_REQUEST_CVM_PIN:
                runDelayedUpdate(300090);
                break;
            case BusinessMode_PIN_MAP_Sync:
                runDelayedUpdate(300088);
                break;
            case BusinessMode_Get_Pin_Input:
                runDelayedUpdate(300089);
                break;
            case BusinessMode_GET_POS_ID:
                runDelayedUpdate(30005);
                break;
            case BusinessMode_TEST_POS_FUNCTION:
                runDelayedUpdate(300083);
                break;
            case BusinessMode_GET_REAL_TIME_SELFDESTRUCT_STATUS:
                runDelayedUpdate(300126);
                break;
            case BusinessMode_GET_SELF_DESTRUCT_RECORDS:
                runDelayedUpdate(300127);
                break;
            case BusinessMode_INIT_PKI:
                runDelayedUpdate(300086);
                break;
            case BusinessMode_POS_SELF_TEST:
                runDelayedUpdate(300084);
                break;
            case BusinessMode_DO_MAFIRE:
                runDelayedUpdate(30066);
                break;
            case BusinessMode_DO_SETBUZZER_TIME:
                runDelayedUpdate(30072);
                break;
            case BusinessMode_DO_ONSETBUZZER:
                runDelayedUpdate(30073);
                break;
            case BusinessMode_DO_ONGETBUZZER:
                runDelayedUpdate(30074);
                break;
            case BusinessMode_UPDATE_EmvCAPK:
                runDelayedUpdate(30067);
                break;
            case BusinessMode_GET_PUBLIC_RSA:
                runDelayedUpdate(30071);
                break;
            case BusinessMode_UPDATE_EmvAPP:
                runDelayedUpdate(30068);
                break;
            case BusinessMode_GET_POS_INFO:
                runDelayedUpdate(30006);
                break;
            case BusinessMode_SYNC_VERSION_INFO:
                runDelayedUpdate(300115);
                break;
            case BusinessMode_Get_SP_LOG:
                runDelayedUpdate(300113);
                break;
            case BusinessMode_GET_POS_KSN:
                runDelayedUpdate(300111);
                break;
            case BusinessMode_GET_POS_CERTIFICATE_INFO:
                runDelayedUpdate(300097);
                break;
            case BusinessMode_SET_D20_SLEEPTIME:
                runDelayedUpdate(300095);
                break;
            case BusinessMode_GET_D20_SLEEPTIME:
                runDelayedUpdate(300096);
                break;
            case BusinessMode_GET_D20_STATUS:
                runDelayedUpdate(300100);
                break;
            case BusinessMode_SET_POS_BLU_CONFIG:
                runDelayedUpdate(300077);
                break;
            case BusinessMode_UPDATE_RSA:
                runDelayedUpdate(30069);
                break;
            case BusinessMode_GENERATE_SESSIOIN_KEYS:
                runDelayedUpdate(30070);
                break;
            case BusinessMode_GET_PIN:
                runDelayedUpdate(30009);
                break;
            case BusinessMode_DO_EncryptData:
                runDelayedUpdate(30060);
                break;
            case BusinessMode_GET_MPU_CARD_INFO:
                runDelayedUpdate(300104);
                break;
            case BusinessMode_DO_FELICA_OP:
                runDelayedUpdate(300106);
                break;
            case BusinessMode_POWER_ON_ICC:
                runDelayedUpdate(30012);
                break;
            case BusinessMode_POWER_OFF_ICC:
                runDelayedUpdate(30013);
                break;
            case BusinessMode_SEND_APDU:
                runDelayedUpdate(30014);
                break;
            case BusinessMode_CALCULATE_RSA:
                runDelayedUpdate(300085);
                break;
            case BusinessMode_SEND_String_APDU:
                runDelayedUpdate(30063);
                break;
            case BusinessMode_SET_SLEEP_TIME:
                runDelayedUpdate(30015);
                break;
            case BusinessMode_UPDATE_FIRMWARE:
                runDelayedUpdate(30007);
                break;
            case BusinessMode_GET_TOKEN:
                runDelayedUpdate(300093);
                break;
            case BusinessMode_SEND_TR_31_KEY:
                runDelayedUpdate(300094);
                break;
            case BusinessMode_DO_TRADE_QF:
                runDelayedUpdate(30002);
                break;
            case BusinessMode_SIGNATURE:
                runDelayedUpdate(30008);
                break;
            case BusinessMode_GET_POS_CARDNO:
                runDelayedUpdate(30016);
                break;
            case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
                runDelayedUpdate(30017);
                break;
            case BusinessMode_SET_LOGO_CUSTOM_DISPLAY:
                runDelayedUpdate(300129);
                break;
            case BusinessMode_UPDATE_FIRMWARE_TMK_ZZ:
                runDelayedUpdate(30018);
                break;
            case BusinessMode_UPDATE_WORKKEY:
                runDelayedUpdate(30061);
                break;
            case BusinessMode_UPDATE_FIRMWARE_TSK_ZZ:
                runDelayedUpdate(30040);
                break;
            case BusinessMode_CALCULATE_MAC:
                runDelayedUpdate(30019);
                break;
            case BusinessMode_DOUBLE_MAC_SHA:
                runDelayedUpdate(300099);
                break;
            case BusinessMode_UPDATE_EMV_APP_CONFIG:
                runDelayedUpdate(30021);
                break;
            case BusinessMode_UPDATE_EMV_CAPK_CONFIG:
                runDelayedUpdate(30022);
                break;
            case BusinessMode_READ_EMV_APP_CONFIG:
                runDelayedUpdate(30024);
                break;
            case BusinessMode_READ_EMV_CAPK_CONFIG:
                runDelayedUpdate(30025);
                break;
            case BusinessMode_UPDATE_EMV_CONFIG:
                runDelayedUpdate(30023);
                break;
            case BusinessMode_GET_ICC_EMV_DATA:
                runDelayedUpdate(30026);
                break;
            case BusinessMode_DOWNLOAD_RSA_PUBLICKEY:
                runDelayedUpdate(30034);
                break;
            case BusinessMode_DO_INTO_MENU:
                runDelayedUpdate(30035);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY:
                runDelayedUpdate(30036);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY_2:
                runDelayedUpdate(30037);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY_3:
                runDelayedUpdate(30038);
                break;
            case BusinessMode_DO_UPDATE_MASTER_BY_RANDOM:
                runDelayedUpdate(30042);
                break;
            case BusinessMode_DO_PINKEY_TDES:
                runDelayedUpdate(30039);
                break;
            case BusinessMode_SET_MASTER_KEY:
                runDelayedUpdate(30027);
                break;
            case BusinessMode_SET_MASTER_KEY_BASEKLK:
                runDelayedUpdate(300135);
                break;
            case BusinessMode_VIPOS_BATCH_SEND_APDU:
                runDelayedUpdate(30028);
                break;
            case BusinessMode_SAVE_USER_DATA:
                runDelayedUpdate(30030);
                break;
            case BusinessMode_READ_USER_DATA:
                runDelayedUpdate(30031);
                break;
            case BusinessMode_UPGRADE_CPU:
                runDelayedUpdate(30032);
                break;
            case BusinessMode_UPGRADE_CPU_MP:
                runDelayedUpdate(300123);
                break;
            case BusinessMode_SET_MerchantID:
                runDelayedUpdate(30043);
                break;
            case BusinessMode_SET_TerminalID:
                runDelayedUpdate(30044);
                break;
            case BusinessMode_SET_TerminalMerchantID:
                runDelayedUpdate(30050);
                break;
            case BusinessMode_SET_VENDORID:
                runDelayedUpdate(300098);
                break;
            case BusinessMode_Get_Input_Amount:
                runDelayedUpdate(30045);
                break;
            case BusinessMode_SET_SystemDateTime:
                runDelayedUpdate(30046);
                break;
            case BusinessMode_POWER_ON_NFC:
                runDelayedUpdate(30047);
                break;
            case BusinessMode_SEND_APDU_NFC:
                runDelayedUpdate(30048);
                break;
            case BusinessMode_POWER_OFF_NFC:
                runDelayedUpdate(30049);
                break;
            case BusinessMode_getMagneticTrackPlaintext:
                runDelayedUpdate(30051);
                break;
            case BusinessMode_4011:
                runDelayedUpdate(30052);
                break;
            case BusinessMode_CBC_MAC:
                runDelayedUpdate(30053);
                break;
            case BusinessMode_READ_BUSINESS_CARD:
                runDelayedUpdate(30054);
                break;
            case BusinessMode_READ_GAS_CARD:
                runDelayedUpdate(300101);
                break;
            case BusinessMode_WRITE_GAS_CARD:
                runDelayedUpdate(300102);
                break;
            case BusinessMode_WRITE_BUSINESS_CARD:
                runDelayedUpdate(30055);
                break;
            case BusinessMode_Confirm_Amount:
                runDelayedUpdate(30056);
                break;
            case BusinessMode_GET_PIN1071:
                runDelayedUpdate(30057);
                break;
            case BusinessMode_CUSTOM_INPUT_DISPLAY:
                runDelayedUpdate(30058);
                break;
            case BusinessMode_DO_TRADE_BY_GOOD:
                runDelayedUpdate(30059);
                break;
            case BusinessMode_GET_CHECKVALUE_KEYTYPE:
                runDelayedUpdate(30075);
                break;
            case BusinessMode_GET_DEVICE_PUBKEY:
                runDelayedUpdate(30076);
                break;
            case BusinessMode_SET_AES_KEY:
                runDelayedUpdate(300078);
                break;
            case BusinessMode_GET_AES_KEY:
                runDelayedUpdate(300079);
                break;
            case BusinessMode_MAKE_DATA_SIGNATURE:
                runDelayedUpdate(300080);
                break;
            case BusinessMode_CONVER_ENCRYPTED_BLOCK_FORMAT:
                runDelayedUpdate(300082);
                break;
            case BusinessMode_SET_SHUTDOWN_TIME_ON_CONNECTED:
                runDelayedUpdate(300091);
                break;
            case BusinessMode_GET_SHUTDOWN_TIME_ON_CONNECTED:
                runDelayedUpdate(300092);
                break;
            case BusinessMode_UPDATE_KEY_TR_31:
                runDelayedUpdate(300103);
                break;
            case BusinessMode_GENERATE_TRANSPORT_KEY:
                runDelayedUpdate(300105);
                break;
            case BusinessMode_ANALYSE_DIG_ENVELOP:
                runDelayedUpdate(300109);
                break;
            case BusinessMode_UPDATE_WORKKEY_BY_TRANSPORTKEY:
                runDelayedUpdate(300107);
                break;
            case BusinessMode_DISPLAY_QR_CODE:
                runDelayedUpdate(300110);
                break;
            case BusinessMode_CHECK_DEVICE_TEST_RESULT:
                runDelayedUpdate(300112);
                break;
            case BusinessMode_REQUEST_CSR:
                runDelayedUpdate(300114);
                break;
            case BusinessMode_STORE_CERTIFICATES:
                runDelayedUpdate(300116);
                break;
            case BusinessMode_STORE_SERVER_CERTIFICATES:
                runDelayedUpdate(300119);
                break;
            case BusinessMode_GET_DATA_SIGNATURE:
                runDelayedUpdate(300117);
                break;
            case BusinessMode_GET_DEVICE_SIGNING_CERT:
                runDelayedUpdate(300118);
                break;
            case BusinessMode_GET_SERVER_CERT:
                runDelayedUpdate(300120);
                break;
            case BusinessMode_OPERATE_LED_BY_TYPE:
                runDelayedUpdate(300121);
                break;
            case BusinessMode_PLAY_BUZZER_BY_TYPE:
                runDelayedUpdate(300122);
                break;
            case BusinessMode_DO_SET_LED_COLOR:
                runDelayedUpdate(300124);
                break;
            case BusinessMode_DO_GET_LED_COLOR:
                runDelayedUpdate(300125);
                break;
            case BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF:
                runDelayedUpdate(300128);
                break;
            case BusinessMode_GENERATE_TRANSPORT_KEY_BY_RSA:
                runDelayedUpdate(300131);
                break;
            case BusinessMode_GET_DEVICE_CERT_AND_SIGNATURE:
                runDelayedUpdate(300130);
                break;
            // An unlisted mode starts no command and reports no error, so a caller waiting on a
            // result gets none.
            default:
                break;
        }
    }
}
