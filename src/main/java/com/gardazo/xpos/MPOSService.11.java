/*
 * Turns the public terminal API into device commands and shares one connection object, pos, with
 * helper objects. Most public methods check the device with ensurePosReady, store their arguments
 * in fields, build a hex payload with Util.byteArray2Hex, pass it to sendCommandData and then
 * start a BusinessMode with sendCommand3. The private helpers and a few public methods instead
 * call connectWithRetry(1) and hand pos straight to a helper such as cardHandler, cardHelper,
 * emvDataManager or customParamSaver. Fields such as retryCount, timeoutSeconds, keyIndex and
 * amount are always written before the command is dispatched. Results go back through onError,
 * listener and notify callbacks; only the batch APDU call returns a value.
 */
package com.gardazo.xpos;
import android.content.BroadcastReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.util.ASN1Dump;

public final class MPOSService extends QPOSService {

    protected DoEmvApp emvApp;
    protected CardDevice tradeHelper;

    /**
     * Serves three paths: syncEmvData, readEmvConfig and the digital envelope fetch in
     * updateWorkKeyExtended.
     */
    protected DeviceCommandHandler cardHandler;

    protected BLuConfigMode bluConfigMode;
    private GetMifareCard mifareCard;
    private CommandHelper cardHelper;
    private BatchApduSender apduBatchSender;
    private AmountChecker amountChecker;
    private EmvDataManager emvDataManager;
    private CardHandler tradeProcessor;
    private SaveCustomParam customParamSaver;
    private CardHelper cardHelper2;
    private boolean pendingRestart;
    public Vpos pos;
    /**
     * Static, so the connection type is shared by every instance; it starts as AUTO.
     */
    private static BTCONNTYPE btConnType = BTCONNTYPE.AUTO;
    private boolean sessionFlag = false;
    private boolean emvFlag = false;
    /**
     * Holds a timeout or retry value rather than a fixed count: many methods overwrite it with
     * their timeout argument before use. The value is then passed on to cardHandler and
     * cardHelper.
     */
    private int retryCount = 5;
    private int retryCount2;
    /**
     * Read only by updateMasterKey type 3, which rejects values of 5 or more and appends a byte
     * only when the value is not 0.
     */
    private int masterKeyIndex;
    private int retryCount4;
    private String pinBlock = "";
    private String blockAddr = "";
    private int lastStatus = 0;
    private BroadcastReceiver receiver = null;
    /**
     * Passed to cardHelper.loadKey by runKeyLoadWithFlag.
     */
    private boolean nfcPowerOnFlag;
    private int timeoutMs = 200;
    private String amountValue = "";
    private String signatureData;
    private String amount;
    private String cashbackAmount;
    /**
     * cardData, cardsType and cardExtraData are passed together to cardHelper.loadKey by
     * runKeyLoadWithParts.
     */
    private String cardData = "";
    private String cardsType = "";
    private String cardExtraData = "";
    private String emvDataMode;
    private String terminalTime;
    private String amountExtra;
    private String randomString;
    private String extraAmountString;
    private String tradeTime;
    private String tradeType;
    private String amountIcon;
    private String cardSerial;
    private String formatId;
    private String bluConfigName;
    private String cardDataBuffer;
    /**
     * customSegB and customSegA go to saveParam in that order, B first.
     */
    private int customSegA;
    private int customSegB;
    private int timeoutSeconds;
    private int cardSlot;
    private QPOSService.EmvOption emvOption;
    private String transImei;
    private int keyIndex;
    private boolean audioControlFlag;
    private String pendingLabel;
    private String pendingData;
    private String customDisplayString;
    private QPOSService.CardTradeMode cardTradeMode;
    private String deviceName;
    private boolean customDisplayShown;
    private boolean customDisplayPending;
    /**
     * Written by parseAsn1Response; it keeps its old value when parsing finds no BIT STRING or
     * throws.
     */
    private String bitStringValue;
    private String commandData;
    private String exchangeKeyValue;
    /**
     * Set through setQuery1620.
     */
    private boolean cardInfoFlag;
    private String pluginCardType;
    private String aesKey;
    private boolean pendingFlag;

    /**
     * Mapped by setAmountIcon: NONE to "01", RMB to "02", DOLLAR to "03", and CUSTOM_STR to the
     * hex of the caller's text.
     */
    public static enum AmountType {
        MONEY_TYPE_NONE, MONEY_TYPE_RMB, MONEY_TYPE_DOLLAR, MONEY_TYPE_CUSTOM_STR
    }

    public static enum BLuConfigMode {
        BLU_PIN_CODE, BLU_MAC_ADDRESS, BLU_NAME
    }

    /**
     * Logs the new value, then stores it in cardInfoFlag.
     */
    void setQuery1620(boolean enabled) {
        Tip.d("set1620Query   " + enabled);
        cardInfoFlag = enabled;
    }

    protected void setEmvFlag(boolean emvFlag) {
        this.emvFlag = emvFlag;
    }

    protected void setPendingRestart(boolean pendingRestart) {
        this.pendingRestart = pendingRestart;
    }

    /**
     * When batchApdu is false, this method owns the connection: it checks the device, makes one
     * connect attempt, sends, and disconnects afterwards. It returns null if either of the first
     * two steps fails. When batchApdu is true, all three steps are skipped and the batch goes over
     * pos as it is. A null batchApdu throws NullPointerException when it is unboxed.
     */
    public LinkedHashMap<Integer, String> SynVIPOSBatchSendAPDU(Boolean batchApdu, LinkedHashMap<Integer, String[]> apdus) {
        if (!batchApdu) {
            if (!ensurePosReady()) return null;
            if (!connectWithRetry(1)) return null;
        }
        LinkedHashMap<Integer, String> batchDatas = apduBatchSender.sendBatch(pos, apdus);
        if (!batchApdu) {
            disconnect("SynVIPOSBatchSendAPDU");
        }
        return batchDatas;
    }

    protected void setPendingFlag(boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    protected void syncEmvData() {
        if (!connectWithRetry(1)) return;
        // Makes one connect attempt only; the sync uses whatever retryCount was last set to.
        cardHandler.syncData(pos, retryCount);
    }

    protected void setEmvOption(QPOSService.EmvOption emvOption) {
        this.emvOption = emvOption;
    }

    @Override
    public void customInputDisplay(int lengthMin, int lengthMax, int showId, String showData, int autoEnterTimeoutSecond) {
        if (!ensurePosReady()) return;
        Tip.i("go to the custom display");
        // The auto-enter timeout is stored in the shared retryCount field.
        retryCount = autoEnterTimeoutSecond;
        String str = "0000";
        str += Util.byteArray2Hex(new byte[]{(byte) lengthMin});
        str += Util.byteArray2Hex(new byte[]{(byte) lengthMax});
        str += Util.byteArray2Hex(new byte[]{(byte) showId});
        String displayHex = "";
        if (null != showData && !showData.equals("")) {
            try {
                // If GBK is unsupported, the exception is swallowed, displayHex stays empty, and
                // the command is still sent without the text part.
                displayHex = displayHex + Util.byteArray2Hex(new byte[]{(byte) (showData.getBytes("gbk").length + 1)}) + Util.byteArray2Hex(showData.getBytes("gbk")) + "00";
            } catch (UnsupportedEncodingException e) {
            }
            str += displayHex;
            sendCommandData(str);
            sendCommand3(BusinessMode.BusinessMode_CUSTOM_INPUT_DISPLAY);
        } else {
            // Null or empty showData sends nothing and reports INPUT_INVALID_FORMAT.
            onError(Error.INPUT_INVALID_FORMAT);
        }
    }

    @Override
    public void doCheckCard(int timeout, int keyIndex) {
        if (!ensurePosReady()) return;
        this.keyIndex = keyIndex;
        this.timeoutSeconds = timeout;
        setDoTradeMode(QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN);
        sendCommand3(BusinessMode.BusinessMode_DO_TRADE);
    }

    @Override
    public void doTrade(Hashtable<String, Object> configuration) {
        if (!ensurePosReady()) return;
        QPOSService.TransactionType transactionType;
        int timeout;
        String currencyCode;
        int keyIndex;
        String random = (String) configuration.get("random");
        String extData = (String) configuration.get("extraData");
        String amount = (String) configuration.get("amount");
        String cashbackAmount = (String) configuration.get("cashbackAmount");
        timeout = (int) configuration.get("timeout");
        transactionType = (QPOSService.TransactionType) configuration.get("transactionType");
        currencyCode = (String) configuration.get("currencyCode");
        String terminalTime = (String) configuration.get("transactionTime");
        keyIndex = (int) configuration.get("keyIndex");
        customDisplayString = (String) configuration.get("customDisplayString");
        cardTradeMode = (QPOSService.CardTradeMode) configuration.get("cardTradeMode");
        this.randomString = random;
        // extraData is kept in tradeTime and currencyCode in amountExtra; other methods read these
        // fields under those names.
        this.tradeTime = extData;
        // transactionTypeCode gives one byte, which becomes two hex digits.
        this.tradeType = Util.byteArray2Hex(new byte[]{transactionTypeCode(transactionType)});
        this.amountExtra = currencyCode;
        // "FF" is appended to the caller's time string.
        this.terminalTime = terminalTime + "FF";
        this.keyIndex = keyIndex;
        this.timeoutSeconds = timeout;
        this.amount = amount;
        // The fields above are written before the amount is checked, so a rejected amount still
        // leaves them updated.
        if (!checkAmount(amount)) return;
        this.cashbackAmount = cashbackAmount;
        amountChecker.onAmountUpdated();
        // This check runs after amountChecker has been told of the new amount, so an index above 9
        // is rejected only once the amounts are stored.
        if (keyIndex > 9) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        sendCommand3(BusinessMode.BusinessMode_DO_TRADE);
    }

    @Override
    public void doTrade_QF(int timeout, String amtconfigContent, String modifyAmtconfigContent)
    {
        extraAmountString = "";
        doTrade_QF(timeout, amtconfigContent, modifyAmtconfigContent, 60);
    }

    /**
     * With keyChoicetype 1, only the header "000"+type+"00" is sent. Otherwise the header is
     * followed by a one-byte length plus the modulus and a one-byte length plus the exponent. A
     * block then comes with a two-byte length, holding the PIN exponent and PIN modulus, each with
     * its own two-byte length. Each length is the hex string length divided by two. The header has
     * four digits only for types 0 to 9.
     */
    public void downloadRsaPublicKey(int keyChoicetype, String modul, String exponent, String pinExponent, String pinModul, int retry) {
        if (!ensurePosReady()) return;
        retryCount = retry;
        String str = "000" + keyChoicetype;
        String Result = str;
        Result += "00";
        int len;
        if (keyChoicetype != 1) {
            if (modul != null && !"".equals(modul)) {
                len = modul.length() / 2;
            } else {
                modul = "";
                len = 0;
            }
            // Only the low byte of the length is written, so a 256-byte modulus (512 hex
            // characters) is written as length "00".
            String m = Util.byteArray2Hex(new byte[]{(byte) len}) + modul;//长度
            Result += m;
            if (exponent != null && !"".equals(exponent)) {
                len = exponent.length() / 2;
            } else {
                exponent = "";
                len = 0;
            }
            String e = Util.byteArray2Hex(new byte[]{(byte) len}) + exponent;
            Result += e;
            if (pinExponent != null && !"".equals(pinExponent)) {
                len = pinExponent.length() / 2;
            } else {
                pinExponent = "";
                len = 0;
            }
            String pe = Util.byteArray2Hex(new byte[]{0, (byte) len}) + pinExponent;
            if (pinModul != null && !"".equals(pinModul)) {
                len = pinModul.length() / 2;
            } else {
                pinModul = "";
                len = 0;
            }
            String pm = Util.byteArray2Hex(new byte[]{0, (byte) len}) + pinModul;
            String pinKeys = pe + pm;
            // Example: PIN exponent "010001" gives "0003010001", an empty PIN modulus gives
            // "0000", and the 14 hex characters make 7 bytes, so the block is "0007" followed by
            // both parts.
            Result += Util.byteArray2Hex(new byte[]{0, (byte) (pinKeys.length() / 2)}) + pinKeys;
        }
        sendCommandData(Result);
        sendCommand3(BusinessMode.BusinessMode_DOWNLOAD_RSA_PUBLICKEY);
    }

    public void getDeviceCSR(int timeout) {
        // Passes a fixed subject string with organisation, country, locality and email fields to
        // requestCsr; requestCSR does the same with a different subject.
        String csr = "O=Northwind Labs,C=US,L=Austin,emailAddress=info@northwind-labs.example";
        requestCsr(csr, timeout);
    }

    @Override
    public void getEncryptData(byte[] txtData, String macKeyIndexAndAlg, String dataKeyIndexAndAlg, int time) {
        if (txtData == null || txtData.length == 0) {
            onError(Error.INPUT_INVALID);
            return;
        }
        if (macKeyIndexAndAlg == null || macKeyIndexAndAlg.length() == 0 || dataKeyIndexAndAlg == null || dataKeyIndexAndAlg.length() == 0) {
            onError(Error.INPUT_INVALID);
            return;
        }
        if (!isForceCvmFlag()) {
            encryptData2(txtData, macKeyIndexAndAlg, dataKeyIndexAndAlg, time);
        } else {
            encryptData(txtData, macKeyIndexAndAlg, dataKeyIndexAndAlg, time);
        }
    }

    @Override
    public void getHolderNameAndServiceCode(String pan, String iccardSlot) {
        requestEmvData(pan, iccardSlot, "04");
    }

    @Override
    public void getIccCardNo(String pan, int iccardSlot) {
        if (resetPosStatus()) {
            randomString = "123";
            cardSerial = pan;
            emvDataMode = "01";
            sendCommand3(BusinessMode.BusinessMode_GET_ICC_EMV_DATA);
        }
    }

    @Override
    public void getPin(int keyIndex, int isOnline, int pinType, String amount, String amountExtend, String pan, int timeout) {
        // Delegates to requestPin with 0 inserted before the timeout.
        requestPin(keyIndex, isOnline, pinType, amount, amountExtend, pan, 0, timeout);
    }

    public void getQposId(int timeout) {
        Tip.w("QPOSService getQposId");
        // retryCount is set before the readiness check, so it changes even when nothing is sent.
        this.retryCount = timeout;
        if (!ensurePosReady()) return;
        sendCommand3(BusinessMode.BusinessMode_GET_POS_ID);
    }

    @Override
    public void getSmartDeviceSPLog() {
        getSpLog(0, QPOSService.PosSpLogType.POSSPAPPLOG);
    }

    @Override
    public void getTrack2Ciphertext(String pan, String iscardSlot) {
        requestEmvData(pan, iscardSlot, "03");
    }

    /**
     * Shows a prompt on the device screen.
     * @param lcdModeAlign alignment of the prompt; null sends the code "80"
     * @param lcdModePrompt prompt data, sent as given
     * @param timeout timeout of the display
     */
    @Override
    public void lcdShowCustomDisplay(QPOSService.LcdModeAlign lcdModeAlign, String lcdModePrompt, int timeout) {

        if (customDisplayShown) {
            lcdShowCloseDisplay();
        }
        customDisplayShown = true;
        customDisplayPending = false;
        if (!ensurePosReady()) return;

        String displayHex = null;
        if (lcdModeAlign == null) {
            displayHex = "80";
        } else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNLEFT) {
            displayHex = "00";// 左对齐
        } else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNRIGHT) {
            displayHex = "20";
        } else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNCENTER) {
            displayHex = "40";
        } else {
            displayHex = "00";//默认为左对齐
        }
        // Example: center alignment with prompt "ABCD" gives "40ABCD00". An empty or null prompt
        // replaces even the alignment code with "", and that empty content is still sent.
        if (lcdModePrompt != null && !"".equals(lcdModePrompt)) {
            displayHex += lcdModePrompt;
            displayHex += "00";
        } else {
            displayHex = "";
        }
        setDisplayContent(displayHex);
        this.timeoutSeconds = timeout;
        sendCommand3(BusinessMode.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY);
    }

    /**
     * data1 must be exactly 16 characters. The payload is "0000", the keyID byte, data1 and then
     * the keySystem byte, so keyID 2 and keySystem 1 give "000002", then data1, then "01".
     */
    public void pinKey_TDES(int keyID, String data1, int maxRetry, int keySystem) {
        if (!ensurePosReady()) return;
        retryCount = maxRetry;
        if (data1 == null || "".equals(data1) || data1.length() != 16) {
            onError(Error.INPUT_INVALID_FORMAT);
        } else {
            String pData;
            pData = "0000";
            pData += Util.byteArray2Hex(new byte[]{(byte) keyID});
            pData += data1;
            pData += Util.byteArray2Hex(new byte[]{(byte) keySystem});
            sendCommandData(pData);
            sendCommand3(BusinessMode.BusinessMode_DO_PINKEY_TDES);
        }
    }
    public void requestCSR(int timeout) {
        String csr = "O=Southgate Systems Limited,C=IN,L=Mumbai,emailAddress=contact@southgate-systems.example";
        requestCsr(csr, timeout);
    }

    @Override
    public void sendEncryptPin(String pin) {
        sendEncryptPin(pin, "", "");
    }

    @Override
    public void setAmountIcon(AmountType useAmountIcon, String amountIcon) {
        this.amountIcon = "";
        if (useAmountIcon == AmountType.MONEY_TYPE_NONE) {
            this.amountIcon = "01";
        } else if (useAmountIcon == AmountType.MONEY_TYPE_RMB) {
            this.amountIcon = "02";
        } else if (useAmountIcon == AmountType.MONEY_TYPE_DOLLAR) {
            this.amountIcon = "03";
        } else if (useAmountIcon == AmountType.MONEY_TYPE_CUSTOM_STR) {
            this.amountIcon = amountIcon;
            if (amountIcon != null && !"".equals(amountIcon)) {
                this.amountIcon = Util.byteArray2Hex(amountIcon.trim().getBytes());
            }
        }
    }

    @Override
    public void setFormatId(QPOSService.FORMATID formatId) {
        this.formatId = formatId.id;
    }

    public void setQposBluConfig(String id, BLuConfigMode confMode, int timeout) {

        // Refused for any communication mode whose name starts with "BLUETOOTH". The listener gets
        // false and the readiness check is skipped.
        if (getCommunicationMode().toString().startsWith("BLUETOOTH")) {
            listener.onSetPosBluConfig(false);
            return;
        }

        if (!ensurePosReady()) return;

        retryCount = timeout;
        bluConfigName = id;
        bluConfigMode = confMode;
        sendCommand3(BusinessMode.BusinessMode_SET_POS_BLU_CONFIG);
    }

    @Override
    public void updateAmount(String amount, String cashbackAmount) {
        this.amount = amount;
        this.cashbackAmount = cashbackAmount;
        amountChecker.onAmountUpdated();
    }

    @Override
    public void updateDataWithKey(int keyIndex, String data16, String checkValue, String data2) {
        updateDataWithKey(true, QPOSService.KeyCryptMode.AES, QPOSService.KeyUsage.AES_CMAC, true, data16, keyIndex, checkValue, data2, QPOSService.MacKeyType.VERIFICATION_KEY, QPOSService.DataKeyType.DECRYPT_KEY, QPOSService.MacDataInputType.ASCII, QPOSService.DataInputType.HEX);
    }

    @Override
    public void updateKeyByTR_31(int keyIdex, String data16, String checkValue) {
        if (!ensurePosReady()) return;
        if (keyIdex < 0 || keyIdex > 9) {
            onError(Error.INPUT_INVALID);
            return;
        }
        if (data16.length() != 20 && data16.length() != 24) {
            onError(Error.INPUT_INVALID);
            return;
        }
        if (TextUtils.isEmpty(checkValue)) {
            onError(Error.INPUT_INVALID);
            return;
        }
        emvDataManager.updateKeyByTr31(pos, data16, checkValue, 10, keyIdex);
    }

    public void updateMasterKey(int keyType, String key1, String key2, String key3, String key4, int timeout) {
        if (!ensurePosReady()) return;
        String pData;
        retryCount = timeout;
        int len = 0;
        String s1;
        String s2;
        // Type 1 sends the command with no payload. Types 2 and 3 send two length-prefixed keys:
        // key1 and key2, or key3 and key4. Any other type sends nothing, but retryCount has
        // already been overwritten.
        switch (keyType){
            case 1:
                sendCommand3(BusinessMode.BusinessMode_DO_UPDATE_MASTER_KEY);
                break;
            case 2:
                if(key1 == null || "".equals(key1)) {
                    s1 = "";
                }else {
                    s1 = key1;
                    len = key1.length() / 2;
                }
                // Empty keys get length 0; for example, a 32-character key1 gives "10" followed by
                // key1.
                pData = Util.byteArray2Hex(new byte[]{(byte) len});
                pData += s1;
                len = 0;
                if(key2 == null || "".equals(key2)) {
                    s2 = "";
                }else {
                    s2 = key2;
                    len = key2.length() / 2;
                }
                pData += Util.byteArray2Hex(new byte[]{(byte) len});
                pData += s2;
                sendCommandData(pData);
                sendCommand3(BusinessMode.BusinessMode_DO_UPDATE_MASTER_KEY_2);
                break;
            case 3:
                len = 0;
                if(key3 == null || "".equals(key3)) {
                    s1 = "";
                }else {
                    s1 = key3;
                    len = key3.length() / 2;
                }
                pData = Util.byteArray2Hex(new byte[]{(byte) len});
                pData += s1;

                len = 0;
                if(key4 == null || "".equals(key4)) {
                    s2 = "";
                }else {
                    s2 = key4;
                    len = key4.length() / 2;
                }
                pData += Util.byteArray2Hex(new byte[]{(byte) len});
                pData += s2;
                // The index is checked after the payload is built but before anything is sent.
                if (masterKeyIndex >= 5) {
                    onError(Error.INPUT_INVALID_FORMAT);
                    return;
                }
                if (masterKeyIndex != 0) {
                    pData += Util.byteArray2Hex(new byte[]{(byte) masterKeyIndex});
                }

                sendCommandData(pData);
                sendCommand3(BusinessMode.BusinessMode_DO_UPDATE_MASTER_KEY_3);
                break;
        }
    }

    public void updateWorkKeyExtended(String pinKey, String pinKcv, String macKey, String macKcv, String trackKey, String trackKcv) {

        Hashtable<String, String> updateResult;
        // The check values are read from the device before any connect or input check, so they
        // come back even on the failure paths below. The four entries are copied under the same
        // keys.
        Hashtable<String, String> authByMK = emvDataManager.getKeyCheckValues(pos);
        String TMK = authByMK.get("MKSK_TMK_KCV");
        String PIK = authByMK.get("MKSK_PIK_KCV");
        String MAK = authByMK.get("MKSK_TDK_KCV");
        String TDK = authByMK.get("MKSK_MCK_KCV");
        updateResult = new Hashtable<String, String>();
        updateResult.put("MKSK_TMK_KCV", TMK);
        updateResult.put("MKSK_PIK_KCV", PIK);
        updateResult.put("MKSK_TDK_KCV", MAK);
        updateResult.put("MKSK_MCK_KCV", TDK);

        // The connect attempt runs before ensurePosReady. Any empty key or check value then fails
        // without a device call.
        if (!(connectWithRetry(1) && ensurePosReady()) || TextUtils.isEmpty(pinKey) || TextUtils.isEmpty(pinKcv)
                || TextUtils.isEmpty(macKey) || TextUtils.isEmpty(macKcv) || TextUtils.isEmpty(trackKey) || TextUtils.isEmpty(trackKcv)) {
            notifyUpdateWorkKeyData(QPOSService.UpdateInformationResult.UPDATE_FAIL, updateResult);
            return;
        }
        String checkSumData = pinKcv.concat(macKcv).concat(trackKcv);
        // Every character of the joined check values must be "0"; any other character reports
        // failure.
        for (char item : checkSumData.toCharArray()) {
            if (!"0".equalsIgnoreCase(String.valueOf(item))) {
                notifyUpdateWorkKeyData(QPOSService.UpdateInformationResult.UPDATE_FAIL, updateResult);
                return;
            }
        }

        // The envelope fetch uses the current retryCount.
        PosResponse keyResponse = cardHandler.getDigitalEnvelope(pos, retryCount);
        if (checkCommandResult(keyResponse)) {
            String envelopeHex = Util.byteArray2Hex(keyResponse.getData(0, keyResponse.getDataLength()));
            // the first four digits give the envelope length
            String checkLV = envelopeHex.substring(0, 4);
            int envelopeLen = 0;
            for (int i = 0; i < 4; i++) {
                // Each of the four leading digits is weighted by 16^(3-i) and read as a hex
                // digit, so 0-9 and a-f are accepted.
                // For example "0104" gives 1*256 + 4 = 260 bytes, which is 520 hex characters.
                envelopeLen += Integer.parseInt(checkLV.substring(i, i + 1), 16) * Math.pow(16, 3 - i);
            }
            // Keeps exactly envelopeLen bytes after the four-digit prefix; a shorter response
            // throws StringIndexOutOfBoundsException.
            envelopeHex = envelopeHex.substring(4, 4 + envelopeLen * 2);

            int ret = analyseDigEnvelop2(pinKey, macKey, trackKey, envelopeHex);
            // Only a return value of 1 counts as success.
            if (ret == 1) {
                notifyUpdateWorkKeyData(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, updateResult);
            } else {
                notifyUpdateWorkKeyData(QPOSService.UpdateInformationResult.UPDATE_FAIL, updateResult);
            }
        } else {
            notifyUpdateWorkKeyData(QPOSService.UpdateInformationResult.UPDATE_FAIL, updateResult);
        }
    }

    private void injectKeyByIndex(int startIndex) {
        if (!connectWithRetry(1)) return;
        // The transaction key is read only after the connect attempt succeeds; deleteKeyByIndex
        // follows the same order.
        String keyData = getTransactionKey();
        emvDataManager.injectKey(pos, keyData, startIndex);
    }

    private void deleteKeyByIndex(int keyIndex) {
        if (!connectWithRetry(1)) return;
        String keyData = getTransactionKey();
        emvDataManager.deleteKey(pos, keyData, keyIndex);
    }

    private void readEmvConfig() {
        if (!connectWithRetry(1)) return;
        cardHandler.readConfig(pos);
    }

    /**
     * Sets retryCount before the readiness check, as getSelfDestructRecords also does.
     */
    private void getRealTimeSelfDestructStatus(int timeout) {
        this.retryCount = timeout;
        if (!ensurePosReady()) return;
        sendCommand3(BusinessMode.BusinessMode_GET_REAL_TIME_SELFDESTRUCT_STATUS);
    }

    private void getSelfDestructRecords(int timeout) {
        this.retryCount = timeout;
        if (!ensurePosReady()) return;
        sendCommand3(BusinessMode.BusinessMode_GET_SELF_DESTRUCT_RECORDS);
    }

    /**
     * 解析ASN.1数据，取出BIT STRING中的密钥值
     */
    private void parseAsn1Response(String asn1Data) {
        byte[] bytes = Util.HexStringToByteArray(asn1Data);
        // 创建ASN1InputStream对象
        ASN1InputStream asn1InputStream = new ASN1InputStream(bytes);
        try {
            // 读取ASN1Primitive对象
            ASN1Primitive asn1Primitive;
            // Walks every top-level object but opens only sequences. Inside a sequence, the
            // element's dump text is searched for "DER BIT", and the byte count is parsed from the
            // text between "[" and the first ",". If several BIT STRINGs match, the last one wins.
            // Any exception ends parsing silently.
            while ((asn1Primitive = asn1InputStream.readObject()) != null) {
                // 打印解析后的顶层对象
                System.out.println("sequence->" + asn1Primitive);
                // 根据需要进行进一步解析
                if (asn1Primitive instanceof ASN1Sequence) {
                    ASN1Sequence sequence = (ASN1Sequence) asn1Primitive;
                    ASN1SequenceParser asn1SequenceParser = sequence.parser();
                    ASN1Encodable asn1Encodable;
                    ASN1Primitive asn1Primitive3;
                    while ((asn1Encodable = asn1SequenceParser.readObject()) != null) {
                        asn1Primitive3 = asn1Encodable.toASN1Primitive();
                        String prop33 = ASN1Dump.dumpAsString(asn1Primitive3);
                        if (prop33.toUpperCase().contains("DER BIT")) {
                            // 获取指定的值
                            int leftLen = prop33.indexOf("[");
                            int rightLen = prop33.indexOf(",");
                            String lengthStr = prop33.substring(leftLen + 1, rightLen);
                            int valueLength = Integer.parseInt(lengthStr);
                            if (asn1Primitive3 instanceof ASN1BitString) {
                                ASN1BitString der = (ASN1BitString) asn1Primitive3;
                                int unusedBitCount = der.intValue();
                                String data = der.getString();
                                // 去掉第一个字符
                                data = data.substring(1);
                                // 取最后valueLength个字节（十六进制字符为valueLength*2）
                                bitStringValue = data.substring(data.length() - valueLength * 2);
                                Tip.d("bitString-==== length " + bitStringValue.length());
                            }
                        }
                        Tip.d("prop33->" + prop33);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                asn1InputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The three key-load helpers differ only in which loadKey overload they call and which fields
     * they pass.
     */
    private void runKeyLoad() {
        if (!connectWithRetry(1)) return;
        cardHelper.loadKey(pos, retryCount);
    }

    private void runKeyLoadWithFlag() {
        if (!connectWithRetry(1)) return;
        cardHelper.loadKey(pos, nfcPowerOnFlag, retryCount);
    }

    private void runKeyLoadWithParts() {
        if (!connectWithRetry(1)) return;
        cardHelper.loadKey(pos, cardData, cardsType, cardExtraData, retryCount);
    }

    /**
     * Saves the EMV CAPK segment with both segment arguments 0. Only a failed send is reported
     * from here, through notifyCustomConfigResult(false, "").
     */
    private void saveEmvCapkParam() {
        if (!connectWithRetry(1)) return;
        boolean sendState = customParamSaver.saveParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK, 0, 0);
        if (!sendState) {
            notifyCustomConfigResult(sendState, "");
        }
    }

    private void saveCustomParam() {
        if (!connectWithRetry(1)) return;
        boolean sendState = customParamSaver.saveParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_CUSTOM1, customSegB, customSegA);
        if (!sendState) {
            notifyCustomConfigResult(sendState, "");
        }
    }

    /**
     * An empty or null PIN sends "EMPTYPIN". Otherwise each part is followed by "//", so card
     * digits "1234", seed "ab", PIN "0000" and mode 1 give "1234//ab//0000//1//".
     */
    private void sendPinData(String pin, String cardDigits, String keySeed, int pinMode) {
        if (TextUtils.isEmpty(pin)) {
            setGasData("EMPTYPIN");
        } else {
            StringBuilder pinBuilder = new StringBuilder();
            pinBuilder.append(cardDigits).append("//");
            pinBuilder.append(keySeed).append("//");
            pinBuilder.append(pin).append("//");
            pinBuilder.append(pinMode).append("//");
            setGasData(pinBuilder.toString());
        }
        // Both emvApp and tradeProcessor are set to SET, and only after the data is stored.
        emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        tradeProcessor.setTradeState(DoEmvApp.EmvTradeState.SET);
    }

}
