/*
 * Drives a card device reached through the pos field and relays its results to a listener.
 * Key-loading methods check their input, pack values into length-prefixed hex strings, and hand
 * them to setCommandParams followed by sendCommand3. Most notify methods close the connection
 * before calling the listener, and log an error when there is no listener. sendPin routes a PIN
 * either to an encrypted CVM path or to the trade state of emvApp. exchangeSessionKeys runs a
 * signed ECDH handshake with the device and keeps the derived session material in static fields
 * that every caller of getInstance shares.
 */
package com.gardazo.xpos;
import android.content.BroadcastReceiver;
import android.text.TextUtils;
import com.gardazo.xpos.utils.AESUtil;
import com.gardazo.xpos.utils.KeyDerivation;
import com.gardazo.xpos.utils.SignHelper;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.KeyAgreement;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * One instance is shared through getInstance. Fields such as maxRetries, keyIndex and tr31KeyType
 * are written by the public command methods and then read by the command-sending code.
 */
public final class MPOSService extends QPOSService {
    /**
     * volatile makes sure a thread that sees a non-null value also sees a fully built instance,
     * which the double-checked locking in getInstance depends on.
     */
    private static volatile MPOSService instance = null;

    private String cardData;
    private int connectionState;
    private String dataLength;
    private String pinLength;
    /**
     * Passed to receiveResponse as the retry bound. updateWorkKey resets it to 5, while
     * setMasterKey and the four-argument updateKeyByTR_31 overwrite it with the caller's value.
     */
    private int maxRetries = 5;
    private String commandData;

    private boolean bluetoothOn;
    private String posId;
    private String bitStringValue;

    /**
     * Static, so it outlives any single call. exchangeSessionKeys fills it with bytes 16 to 31 of
     * the derived key block.
     */
    private static byte[] sessionMacKey;
    /**
     * Despite its name, exchangeSessionKeys stores here a copy of the first 32 bytes of the
     * decrypted session key, not a device reply.
     */
    private static byte[] lastResponse;


    /**
     * Set by the four-argument updateKeyByTR_31 before the command is sent; the index does not
     * travel in the command parameters.
     */
    private int keyIndex;

    private int cardSlot;

    /**
     * Static and overwritten on every getInstance call, even when the instance already exists.
     */
    private static BTCONNTYPE btConnType = BTCONNTYPE.AUTO;
    private String aesKey;
    private boolean audioControlFlag;
    private boolean connectedFlag2;
    private QPOSService.TR31KeyType tr31KeyType;
    public Vpos pos;
    private String cachedValueX0;
    private String cachedValueQ = "";
    private String bootloaderVersion = "";
    private String appDataTemp = "";
    private EmvDataManager emvDataManager;
    /**
     * Handed to encryptPinBlock in sendPin when the Bluetooth PIN path is used.
     */
    private Hashtable<String, String> cvmKeyMap;
    private String defaultCode = "00";
    protected DoEmvApp emvApp;
    protected LedHandler emvHandler;
    private CardHelper cardHelper2;
    private AmountChecker amountChecker;
    protected boolean busy2;
    /**
     * Chooses the MPOC variant of the CVM PIN send in sendPin.
     */
    protected boolean cardInfoPending;

    private boolean cardInfoReturned = false;
    private boolean quickEmv = false;
    private QPOSService.EMVDataOperation emvDataOperation;

    private int retryCount2;
    private int retryCount4;
    private BroadcastReceiver receiver = null;
    private String cardDataBuffer;
    private String cardDataOld;

    /**
     * The link is closed first and then the listener is told. A null listener only produces an
     * error log, and the connection stays closed either way.
     */
    protected void notifyQuickEmvResult(boolean z) {
        disconnect("onReturnGetQuickEmvResult");

        if (listener != null) {
            listener.onReturnGetQuickEmvResult(z);
        } else {
            Tip.e("onReturnGetQuickEmvResult; listener is null");
        }
    }

    @Override
    public void updateKeyByTR_31(int i, String s, String s1, TR31KeyType trKeyType) {
        // The device check comes first, so an unready device returns before any input is checked.
        // Valid input means index 0 to 9, a key of 20 or 24 characters and a non-empty second
        // value. For example, i=3 with a 24-character s passes, while i=10 or a 22-character s
        // reports INPUT_INVALID.
        if (!ensurePosReady()) return;
        if (i >= 0 && i <= 9) {

            if (s.length() != 20 && s.length() != 24) {
                onError(Error.INPUT_INVALID);
                return;
            }
            if (TextUtils.isEmpty(s1)) {
                onError(Error.INPUT_INVALID);
                return;
            }
            emvDataManager.updateTr31Key(pos, s, s1, 10, i, trKeyType);
        } else {
            onError(Error.INPUT_INVALID);
            return;
        }


    }

    protected void notifyQposLedColorResult(String s) {
        disconnect("onQposGetLEDColorResult");

        if (listener != null) {
            listener.onQposGetLEDColorResult(s);
        } else {
            Tip.e("onQposGetLEDColorResult; listener is null");
        }
    }


    /**
     * With a single connect attempt, a failed connect returns false without calling disconnect.
     * Otherwise the result of setSystemInfoParam is returned after the link is closed.
     */
    private boolean setPosSystemInfo(String param) {
        if (!connectWithRetry(1)) return false;
        boolean result = emvHandler.setSystemInfoParam(this.pos, param);
        disconnect("setPosSystemInfoParam");
        return result;
    }


    /**
     * Double-checked locking on QPOSService.class creates at most one instance. If setPosMode
     * rejects the mode, null is returned, but the instance and the new btConnType are kept for
     * later calls.
     */
    public static MPOSService getInstance(QPOSService.CommunicationMode communicationMode, BTCONNTYPE connType) {
        btConnType = connType;
        if (instance == null) {
            synchronized (QPOSService.class) {
                if (instance == null) {
                    Tip.d("[QPOSService] qposService getInstance() == null");
                    instance = new MPOSService();
                }
            }
        }
        Tip.d("getInstance: " + communicationMode);
        Tip.d("qposService: " + instance);
        if (!instance.setPosMode(communicationMode)) {
            return null;
        }
        return instance;
    }
    protected void notifyQposDoTradeLog(boolean z) {
        disconnect("onQposDoTradeLog");

        if (listener != null) {
            listener.onQposDoTradeLog(z);
        } else {
            Tip.e("onQposDoTradeLog; listener is null");
        }
    }
    protected void notifySetAesResult(boolean z, String s) {
        disconnect("onReturnSetAESResult");

        if (listener != null) {
            listener.onReturnSetAESResult(z, s);
        } else {
            Tip.e("onReturnSetAESResult; listener is null");
        }
    }

    /**
     * Unlike most notify methods, this one leaves the connection open.
     */
    protected void notifyCardExistInOnlineProcess(boolean z) {
        if (listener != null) {
            listener.onQposIsCardExistInOnlineProcess(z);
        } else {
            Tip.e("onQposIsCardExistInOnlineProcess; listener is null");
        }
    }

    /**
     * Each key is sent as one length byte followed by the key and its check value;
     * a missing key is sent as a zero length byte.
     */
    @Override
    public void updateWorkKey(String pinKey, String pinKeyCheck, String macKey, String macKeyCheck, String dataKey, String dataKeyCheck) {
        // The length byte is (key hex chars + check hex chars) / 2. For example, a 32-char pinKey
        // with a 16-char check gives 24, which is sent as "18". A key with an empty check value is
        // treated as missing and sent as a single "00".
        if (!ensurePosReady()) return;
        maxRetries = 5;
        String pinKeyLenStr = Util.byteArray2Hex(new byte[]{(byte) 0});
        String macKeyLenStr = Util.byteArray2Hex(new byte[]{(byte) 0});
        String dataKeyLenStr = Util.byteArray2Hex(new byte[]{(byte) 0});
        if (pinKey != null && !"".equals(pinKey)
                && pinKeyCheck != null && !"".equals(pinKeyCheck)) {
            int len = (pinKey.length() + pinKeyCheck.length()) / 2;
            pinKeyLenStr = Util.byteArray2Hex(new byte[]{(byte) len});
        } else {
            pinKey = "";
            pinKeyCheck = "";
        }
        String pinKeyStr = pinKeyLenStr + pinKey + pinKeyCheck;
        if (macKey != null && !"".equals(macKey)
                && macKeyCheck != null && !"".equals(macKeyCheck)) {
            int len = (macKey.length() + macKeyCheck.length()) / 2;
            macKeyLenStr = Util.byteArray2Hex(new byte[]{(byte) len});
        } else {
            macKey = "";
            macKeyCheck = "";
        }
        String macKeyStr = macKeyLenStr + macKey + macKeyCheck;

        if (dataKey != null && !"".equals(dataKey)
                && dataKeyCheck != null && !"".equals(dataKeyCheck)) {
            int len = (dataKey.length() + dataKeyCheck.length()) / 2;
            dataKeyLenStr = Util.byteArray2Hex(new byte[]{(byte) len});
        } else {
            dataKey = "";
            dataKeyCheck = "";
        }
        String dataKeyStr = dataKeyLenStr + dataKey + dataKeyCheck;

        // The order is fixed: PIN key block, then MAC key block, then data key block. Each block
        // starts with its own length byte, so a missing middle key still takes up one "00" byte.
        String paras = pinKeyStr + macKeyStr + dataKeyStr;
        Tip.d("work keys: " + paras);
        setCommandParams(paras);
        sendCommand3(BusinessMode.BusinessMode_UPDATE_FIRMWARE_TMK_ZZ);
    }
    protected void notifyStoreCertificatesResult(boolean z) {
        disconnect("onReturnStoreCertificatesResult");

        if (listener != null) {
            listener.onReturnStoreCertificatesResult(z);
        } else {
            Tip.e("onReturnStoreCertificatesResult; listener is null");
        }
    }
    /**
     * Uses the same request path as other flag queries, with 0 as the second argument.
     */
    private List<String> listEmvTags(int tagType) {
        return requestCommandByFlag(tagType, 0);
    }
    /**
     * Returns silently when the single connect attempt fails. On success the transaction key and
     * flag are passed on and the link is left open.
     */
    private void sendDeviceCommandWithSerial(int flag) {
        if (!connectWithRetry(1)) return;
        this.emvDataManager.sendKeyCommand(this.pos, this.getTransactionKey(), flag);
    }
    protected void notifyReadMifareCardResult(Hashtable<String, String> hashtable) {
        disconnect("onReadMifareCardResult");

        if (listener != null) {
            listener.onReadMifareCardResult(hashtable);
        } else {
            Tip.e("onReadMifareCardResult; listener is null");
        }
    }

    /**
     * A missing listener is ignored without a log, unlike the other notify methods.
     */
    protected void notifyServerEccKeyUpdateResult(boolean z) {
        disconnect("onQposUpdateServerECCPublicKeyResult");

        if (listener != null) {
            listener.onQposUpdateServerECCPublicKeyResult(z);
        }

    }

    protected void notifyD20SleepTimeResult(boolean z) {
        disconnect("onReturnD20SleepTimeResult");
        if (listener != null) {
            listener.onReturnD20SleepTimeResult(z);
        } else {
            Tip.e("onReturnD20SleepTimeResult; listener is null");
        }
    }

    protected void notifySleepModeTime(String s) {
        disconnect("onGetSleepModeTime");

        if (listener != null) {
            listener.onGetSleepModeTime(s);
        } else {
            Tip.e("onGetSleepModeTime; listener is null");
        } //获取休眠时间
    }

    protected void notifyAnalyseDigEnvelop(String s) {
        disconnect("onReturnAnalyseDigEnvelop");

        if (listener != null) {
            listener.onReturnAnalyseDigEnvelop(s);
        } else {
            Tip.e("onReturnAnalyseDigEnvelop; listener is null");
        }
    }

    protected void notifyCardNoResult(String s) {
        disconnect("onGetCardNoResult");

        if (listener != null) {
            listener.onGetCardNoResult(s);
        } else {
            Tip.e("onGetCardNoResult; listener is null");
        }
    }

    protected void notifyVerifyMifareUlData(Hashtable<String, String> hashtable) {
        disconnect("verifyMifareULData");

        if (listener != null) {
            listener.verifyMifareULData(hashtable);
        } else {
            Tip.e("verifyMifareULData; listener is null");
        }
    }

    /**
     * Reads the hex input as DER and walks three levels of nested sequences: top-level sequence,
     * inner sequence, then sequence elements. It keeps the last element whose text form contains
     * "#". Parse errors are swallowed, so the method returns whatever was found before the
     * failure, or null.
     */
    private String parseAsn1HashedValue(String str) {

        byte[] b = Util.HexStringToByteArray(str);
        ASN1InputStream asnInputStream = new ASN1InputStream(b);
        String hash = null;
        try {
            ASN1Primitive sequence;
            // readObject returns null at the end of the input, which ends the loop.
            while ((sequence = asnInputStream.readObject()) != null) {
                System.out.println("sequence->" + sequence);
                if (sequence instanceof ASN1Sequence) {
                    ASN1SequenceParser sequenceParser = ((ASN1Sequence) sequence).parser();
                    ASN1Encodable encodable2;
                    while ((encodable2 = sequenceParser.readObject()) != null) {
                        ASN1Primitive obj2 = encodable2.toASN1Primitive();
                        ASN1Dump.dumpAsString(obj2, true);
                        if (obj2 instanceof ASN1Sequence) {
                            ASN1Sequence softwareIdentity_seq = (ASN1Sequence) obj2;
                            int softwareIdentitySize = softwareIdentity_seq.size();
                            ASN1Encodable encodable;
                            for (int i = 0; i < softwareIdentitySize; i++) {
                                encodable = softwareIdentity_seq.getObjectAt(i);
                                System.out.println("encodable = " + encodable.toString());
                                ASN1Primitive encodable_2 = encodable.toASN1Primitive();
                                if (encodable_2 instanceof ASN1Sequence) {
                                    ASN1Sequence mainservices_1_2System = (ASN1Sequence) encodable_2;
                                    for (int i_mainservices_1_2System = 0; i_mainservices_1_2System < mainservices_1_2System.size(); i_mainservices_1_2System++) {
                                        ASN1Encodable mainservices_1_2System_i = mainservices_1_2System.getObjectAt(i_mainservices_1_2System);
                                        if (mainservices_1_2System_i.toString().contains("#")) {
                                            hash = mainservices_1_2System_i.toString();
                                        }
                                        System.out.println("encodable2 = " + mainservices_1_2System_i.toString());
                                    }
                                }

                            }
                        }
                    }
                    // Sequences are fully handled above, so the loop moves to the next top-level
                    // object.
                    continue;
                }
                if (sequence instanceof DERSequence) {
                    System.out.println("DERSequence:" + sequence.toString());
                }
                if (sequence instanceof DLSequence) {
                    DLSequence dlSequence = (DLSequence) sequence;
                    System.out.println("dlSequence:" + dlSequence.toString());
                    if (dlSequence.toString().contains("#")) {
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed on every path, and a failure to close is ignored so the result
            // still returns.
            try {
                asnInputStream.close();
            } catch (IOException e) {
            }
        }
        return hash;
    }

    protected void notifySetMasterKeyResult(boolean z, Hashtable<String, String> hashtable) {
        disconnect("onReturnSetMasterKeyResult");

        if (listener != null) {
            listener.onReturnSetMasterKeyResult(z, hashtable);
        } else {
            Tip.e("onReturnSetMasterKeyResult; listener is null");
        }
    }

    protected void notifyUpdateMasterKeyResult(boolean z, Hashtable<String, String> hashtable) {
        disconnect("onUpdateMasterKeyResult");

        if (listener != null) {
            listener.onUpdateMasterKeyResult(z, hashtable);
        } else {
            Tip.e("onUpdateMasterKeyResult; listener is null");
        }
    }

    @Override
    public void sendPin(byte[] bytes) {

        if (this.bluetoothOn) {
            byte[] pinBytes;
            if (bytes != null && bytes.length != 0) {
                pinBytes = new byte[bytes.length];
                if (this.getCvmKeyList() != null && !this.getCvmKeyList().equals("")) {
                    String cvmKeyList = Util.convertHexToString(this.getCvmKeyList());

                    for (int i = 0; i < bytes.length; ++i) {
                        for (int j = 0; j < cvmKeyList.length(); ++j) {
                            if (Character.toString(cvmKeyList.charAt(j)).equals(Character.toString((char) bytes[i]))) {
                                pinBytes[i] = (byte) j;
                                break;
                            }
                        }
                    }

                    bytes = pinBytes;
                }

                String encryptedPinBlock = this.encryptPinBlock(this.cvmKeyMap, bytes);
                if (this.cardInfoPending) {
                    this.sendCvmMPOCPin(encryptedPinBlock, true);
                } else {
                    this.sendCvmPin(encryptedPinBlock, true);
                }
            } else if (this.cardInfoPending) {
                this.sendCvmMPOCPin("", true);
            } else {
                this.sendCvmPin("", false);
            }
        } else {
            if (bytes == null || bytes.length == 0) {
                bytes = "EMPTYPIN".getBytes();
            }

            this.setGasData(new String(bytes));
            this.emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        }

    }

    /**
     * ALGRITHM 0x01:DES 0x02:3DES
     */
    public void setMasterKey(int keyIndex, int paramInt2, KeyCryptMode keyCryptMode, KeyCryptMode keyCryptMode1, String tr34Data, String leftKey, int maxRetries) {
        // maxRetries is stored before the device check, so it changes even when the command is
        // never sent.
        this.maxRetries = maxRetries;
        if (!ensurePosReady()) return;

        // Only indexes of 10 or more are rejected here.
        if (keyIndex >= 10) {
            this.onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        int keyCryptModeLeft;
        // Any mode other than DES, including null, maps to algorithm 2.
        if (keyCryptMode == KeyCryptMode.DES) {
            keyCryptModeLeft = 1;
        } else {
            keyCryptModeLeft = 2;
        }
        int keyCryptModeRight;
        if (keyCryptMode1 == KeyCryptMode.DES) {
            keyCryptModeRight = 1;
        } else {
            keyCryptModeRight = 2;
        }

        // Lengths are counted in bytes, as hex chars / 2, and cast to one byte. For example, a
        // 32-char tr34Data gives 16, written as "10".
        int keyCryptSubmitLeft = tr34Data.length() / 2;
        int keyCryptSubmitRight = leftKey.length() / 2;
        String strKeyValueLeftLen = Util.byteArray2Hex(new byte[]{(byte) keyCryptSubmitLeft});
        String strKeyValueRightLen = Util.byteArray2Hex(new byte[]{(byte) keyCryptSubmitRight});

        // For example, keyIndex 1, version 0, DES then 3DES, and two 32-char keys give "0000" "01"
        // "00" "01" "02" "10"+tr34Data "10"+leftKey.
        String keyIndexHex = "0000"
                + Util.byteArray2Hex(new byte[]{(byte) keyIndex}) //密钥索引
                + Util.byteArray2Hex(new byte[]{(byte) paramInt2}) // 密钥版本
                + Util.byteArray2Hex(new byte[]{(byte) keyCryptModeLeft}) // Key The algorithm for encrypting work fields is 1:DES, 2:3DES
                + Util.byteArray2Hex(new byte[]{(byte) keyCryptModeRight}) // leftRightKey The algorithm for encrypting work fields is 1:DES, 2:3DES
                + strKeyValueLeftLen + tr34Data
                + strKeyValueRightLen + leftKey;
        setCommandParams(keyIndexHex);
        this.sendCommand3(BusinessMode.BusinessMode_SET_MASTER_KEY_BASEKLK);
    }

    protected void notifyDisplayQrCodeResult(boolean b) {
        disconnect("onReturnDisplayQRCodeResult");

        if (listener != null) {
            listener.onReturnDisplayQRCodeResult(b);
        } else {
            Tip.e("onReturnDisplayQRCodeResult; listener is null");
        }
    }

    /**
     * Exact duplicate entries are removed from the list passed in, keeping the first occurrence,
     * so the caller's list is changed. Each entry must be a 4-char tag followed by its value. The
     * result joins tag, byte-length and value for every remaining entry, and an empty or null list
     * gives "".
     */
    private String buildTlvString(ArrayList<String> tlvStrings) {
        if (tlvStrings == null) {
            tlvStrings = new ArrayList<String>();
        }
        for (int i = 0; i < tlvStrings.size(); i++) {
            String key = tlvStrings.get(i);
            for (int j = tlvStrings.size() - 1; j > i; j--) {
                if (key.equals(tlvStrings.get(j))) {
                    tlvStrings.remove(j);
                }
            }
        }
        String appData = "";
        // Cleared on every call.
        this.appDataTemp = "";
        int j = 0;
        if (tlvStrings.size() > 0) {
            String[] appDataArray = new String[tlvStrings.size()];
            for (j = 0; j < tlvStrings.size(); j++) {
                // For example, "9F1A0840" splits into tag 9F1A and value 0840, giving length "02"
                // and the output "9F1A020840". A value of 978 under 5F2A becomes 0978 first.
                String key = tlvStrings.get(j).substring(0, 4);
                String strVal = tlvStrings.get(j).substring(4, tlvStrings.get(j).length());
                // An odd-length hex value gains a leading '0'; the text values of 9F16 and 9F4E
                // are not padded here, so ABC is converted as ABC.
                if (strVal.length() % 2 == 1 && !key.equals("9F16") && !key.equals("9F4E")) {
                    strVal = "0" + strVal;
                }
                // These two tags carry text, which is converted to hex and left-padded with '0' to
                // 30 hex chars. For example, ABC becomes 414243 plus 24 leading zeros, which is 15
                // bytes, so the length is "0F". Text longer than 15 bytes is left unpadded.
                if (key.equals("9F16") || key.equals("9F4E")) {
                    strVal = Util.convertAscIIStringToHex(strVal);
                    int count = strVal.length();
                    if (count < 30) {
                        int num = 30 - count;
                        for (int k = 0; k < num; k++) {
                            strVal = "0" + strVal;
                        }
                    }
                }
                // The length is written in hex with an even number of digits. For example, 300
                // bytes gives "12c", padded to "012c".
                appDataArray[j] = Integer.toHexString(strVal.length() / 2);
                if (appDataArray[j].length() % 2 == 1) {
                    appDataArray[j] = "0" + appDataArray[j];
                }
                appData += key + appDataArray[j] + strVal;
                Tip.i("app data:" + appData);
            }
        }
        return appData;
    }

    protected void notifyRequestSendTr31KeyResult(boolean b) {
        disconnect("onRequestSendTR31KeyResult");

        if (listener != null) {
            listener.onRequestSendTR31KeyResult(b);
        } else {
            Tip.e("onRequestSendTR31KeyResult; listener is null");
        }
    }
    private boolean exchangeSessionKeys() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Asks the device for its id with 5 as the argument. An empty reply ends the exchange with
        // false.
        Hashtable<String, Object> posIdInfo = this.syncGetQposId(5);

        if (!posIdInfo.isEmpty()) {
            this.posId = (String) posIdInfo.get("posId");

            // A fresh secp521r1 key pair is made on each call, and its private key is later used
            // for the agreement.
            ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec("secp521r1");
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(ecGenParameterSpec);
            KeyPair kp = kpg.generateKeyPair();
            Key pubKey = kp.getPublic();
            kp.getPrivate();
            byte[] pk = pubKey.getEncoded();
            Tip.d("sdkPubKey: " + Util.byteArray2Hex(pk));
            // bitStringValue is read right after this call, so parseAsn1Response must fill it from
            // this public key encoding. Its first two hex chars are dropped.
            this.parseAsn1Response(Util.byteArray2Hex(pk));
            String pukX509Hex = this.bitStringValue.substring(2);
            // The key length in bytes is written as 4 hex chars. For example, an uncompressed
            // P-521 point of 133 bytes gives "85", padded to "0085".
            String pukX509Len = Util.intToHexStr(pukX509Hex.length() / 2);
            String char_len = Util.padStringWithStart(pukX509Len, 4 - pukX509Len.length(), '0');
            SignHelper signHelper = new SignHelper();
            // The signed text is the sent parameters without their leading "04" byte, so both
            // strings must keep the same middle part.
            String origin = "0000000003" + char_len + pukX509Hex;
            Tip.d("sign orign:\n" + origin);
            byte[] cacheHandler = signHelper.sign(Util.HexStringToByteArray(origin));
            String sign_len = Util.intToHexStr(cacheHandler.length);
            // The signature length is also padded to 4 hex chars, for example 72 bytes gives
            // "0048".
            while (sign_len.length() < 4) {
                sign_len = "0" + sign_len;
            }
            Tip.d("char len: sign len" + char_len + " " + sign_len);
            String paras = "040000000003" + char_len + pukX509Hex + sign_len + Util.byteArray2Hex(cacheHandler);
            Tip.i("paras " + paras);
            PosCommand command = new PosCommand(65, 30, 10, Util.HexStringToByteArray(paras));
            this.pos.sendCommand(command);

            // Any failed check, result code 12, or a non-zero code gives false without
            // disconnecting.
            PosResponse posResponse = this.pos.receiveResponse(this.maxRetries);
            if (!this.checkCommandResult(posResponse)) {
                return false;
            } else if (posResponse.getResultCode() == 12) {
                return false;
            } else {
                if (posResponse.getResultCode() == 0) {

                    // The reply holds a 2-byte public key length, the key, a 1-byte session key
                    // length, the encrypted session key, a 2-byte signature length, and the
                    // signature.
                    String msg = Util.byteArray2Hex(posResponse.getBytes(0, posResponse.getDataLength()));
                    int pkLen = Util.byteArrayToInt(posResponse.getBytes(0, 2));
                    String pubkey = Util.byteArray2Hex(posResponse.getBytes(2, pkLen));
                    Tip.d("pubkey from device:" + pkLen + " " + pubkey);

                    byte usbSessionKeyLen = posResponse.getByte(2 + pkLen);
                    String sessionKey = Util.byteArray2Hex(posResponse.getBytes(3 + pkLen, usbSessionKeyLen));
                    Tip.d("sessionKey from device:" + usbSessionKeyLen + " " + sessionKey);

                    int pubkeySignLen = Util.byteArrayToInt(posResponse.getBytes(3 + pkLen + usbSessionKeyLen, 2));
                    String pubkeySign = Util.byteArray2Hex(posResponse.getBytes(3 + pkLen + usbSessionKeyLen + 2, pubkeySignLen));
                    Tip.d("pubkeysignature from device:" + pubkeySignLen + " " + pubkeySign);

                    // The signature covers everything before the signature length field. That is 3
                    // length bytes (6 hex chars) plus the key and the session key, each counted
                    // twice in hex.
                    String signatureConetent = msg.substring(0, 6 + pkLen * 2 + usbSessionKeyLen * 2);
                    Tip.d("signatureConetent:" + signatureConetent);
                    if (!signHelper.verify(Util.HexStringToByteArray(signatureConetent), Util.HexStringToByteArray(pubkeySign))) {
                        return false;
                    }
                    Security.addProvider(new BouncyCastleProvider());

                    // A fixed DER header is put in front of the raw device key so it can be read
                    // as an X.509-encoded EC public key.
                    String deviceECDHKey = "30819b301006072a8648ce3d020106052b810400230381860004" + pubkey;
                    Tip.d("deviceECDHKey:" + deviceECDHKey);
                    KeyFactory kf = KeyFactory.getInstance("EC");
                    PublicKey devicePubKey = kf.generatePublic(new X509EncodedKeySpec(Util.HexStringToByteArray(deviceECDHKey)));
                    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
                    ka.init(kp.getPrivate());
                    ka.doPhase(devicePubKey, true);
                    byte[] sharedsecret = ka.generateSecret();

                    // The protect key is the first 32 bytes of the ECDH secret XORed with the hex
                    // of the device id followed by 12 bytes of FF. The secret must be at least 32
                    // bytes, and P-521 gives 66.
                    String posIdStr = Util.convertAscIIStringToHex(this.posId) + "FFFFFFFFFFFFFFFFFFFFFFFF";
                    byte[] sharkey = new byte[32];
                    System.arraycopy(sharedsecret, 0, sharkey, 0, 32);
                    byte[] protectkey = Util.xorBytes(sharkey, Util.hexStringToByteArray(posIdStr));
                    // The device's session key is decrypted with AES-CBC under the protect key,
                    // and 32 bytes of key material are derived from the result.
                    byte[] usbSessionKey = AESUtil.decryptCBC(protectkey, Util.hexStringToByteArray(sessionKey));
                    Tip.d("posIdStr:" + posIdStr);
                    byte[] derivedKeys = KeyDerivation.derive(usbSessionKey, 32);
                    lastResponse = Arrays.copyOfRange(usbSessionKey,0,32);
                    sessionMacKey = Arrays.copyOfRange(derivedKeys,16,32);;
                    // On success the link is closed and the temporary key arrays are zeroed. Only
                    // the copies in the static fields remain.
                    this.disconnect("doSafetyMode");
                    Arrays.fill(protectkey, (byte) 0);  // Clear protectkey
                    Arrays.fill(usbSessionKey, (byte) 0);  // Clear usbSessionKey
                    Arrays.fill(derivedKeys, (byte) 0);  // Clear derivedKeys
                    return true;
                }
                return false;

            }
        }
        return false;
    }

    protected void notifyCardInfoResult(Hashtable<String, String> hashtable) {
        if (listener != null) {
            listener.onGetCardInfoResult(hashtable);
        } else {
            Tip.e("onGetCardInfoResult; listener is null");
        }
    }

    protected void notifyAesTransmissionKeyResult(boolean z, String s) {
        disconnect("onReturnAESTransmissonKeyResult");

        if (listener != null) {
            listener.onReturnAESTransmissonKeyResult(z, s);
        } else {
            Tip.e("onReturnAESTransmissonKeyResult; listener is null");
        }
    }


    @Override
    public void updateKeyByTR_31(int index,
                                 String key,
                                 QPOSService.TR31KeyType tr31KeyType, int maxRetries) {
        // Unlike the other overload, input is checked before the device: an empty key or an index
        // outside 0 to 9 fails first. The index and key type are kept in fields, and only the key
        // string becomes the command parameters.
        if (TextUtils.isEmpty(key) || (index > 9 || index < 0)) {
            onError(Error.INPUT_INVALID);
            return;
        }
        if (!ensurePosReady()) return;
        this.keyIndex = index;
        this.maxRetries = maxRetries;
        this.tr31KeyType = tr31KeyType;
        setCommandParams(key);
        sendCommand3(BusinessMode.BusinessMode_UPDATE_KEY_TR_31);
    }


}
