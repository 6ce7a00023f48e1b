/*
 * Bridges an app to a POS terminal: it reports Bluetooth connection state and scanned device
 * lists, and turns each request into a hex payload for the device. Requests go out in one of two
 * ways. Most are sent asynchronously through sendCommand3 with a BusinessMode. A few are
 * synchronous: they call pos.sendCommand then pos.receive(10) and return a Hashtable that is left
 * empty on failure. Many asynchronous calls first store their arguments in instance fields such as
 * maxRetries, pendingData, dataLength or apduCommand, and only then dispatch. Most calls are gated
 * by ensurePosReady and/or connectWithRetry(1), and the synchronous tag readers skip both gates
 * while isForceCvmFlag() is true.
 */
package com.gardazo.xpos;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;

import com.gardazo.xpos.sdk.R;
import com.gardazo.xpos.utils.TaskExecutor;
import com.gardazo.xpos.utils.TlvUtil;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * The MPOSService is a class that extends the QPOSService class.
 * It is responsible for managing the communication with the Pos.
 * It provides methods for connecting to the Pos (Bluetooth,Bluetooth dual),
 * and sending and receiving commands and data.
 */

public final class MPOSService extends QPOSService {
    /**
     * Value returned by getBluetoothState2 for dual-mode Bluetooth; being static, it is shared by
     * every instance.
     */
    private static boolean bluetoothConnected = false;
    /**
     * Static filter created with a single action; getBluetoothState2 adds its two disconnect
     * actions only when they are absent, so repeated calls never duplicate actions.
     */
    private static IntentFilter bluetoothFilter = new IntentFilter("com.bluetooth");
    private static BTCONNTYPE btConnType = BTCONNTYPE.AUTO;
    protected DoEmvApp emvApp;
    protected TradeHelper tradeHelper;
    private boolean hasCharacter;
    protected CardOp cardHandler;
    private EmvDataHandler emvDataManager;
    private List<BluetoothDevice> bluetoothDevices;
    private Context appContext;
    private VPosBluetoothBLE bleDevice;
    private GetMifareCard mifareCard;
    private String extraParam;
    private String pendingData;
    private int commandStatus;
    /**
     * Map returned as-is by getEncryptData and read by getEncryptDataArr under the keys
     * RandomData, PAN and AESKey.
     */
    private Hashtable<String, String> cvmKeyMap;
    private String responseData;
    private int connectionState;
    private String lastMessage;
    private String dataLength;
    /**
     * Hex string that getCvmKeyListArr converts to bytes on every call.
     */
    private String cvmKeyList;
    private int pinRetries;
    private String statusMessage;
    private String resultMessage;
    private SessionHandler sessionHandler;
    /**
     * Holds 5 until the first request that overwrites it with its maxTime or remainTime argument,
     * which several methods do before dispatching.
     */
    private int maxRetries = 5;
    private String commandData = "";
    private boolean quickEmv = false;
    /**
     * Stays null until assigned; while null, getDeviceList returns the last cached
     * bluetoothDevices list.
     */
    private BluetoothLeConnection bluetoothManager = null;
    /**
     * Together with bitCount, set by getDigitalEnlop before it requests the device public key.
     */
    private String data = "";
    private int bitCount = 0;
    /**
     * Set to 10 by getKeyCheckValue only for the three DUKPT KSN key types; for other types it
     * keeps whatever value it had before, 0 at first.
     */
    private int checkValueLength;
    /**
     * Device link used by every send and receive; null means no device, and getBluetoothState and
     * getOccupyPackName test for it.
     */
    public Vpos pos;
    private String apduCommand;
    private boolean deviceBusy;
    private boolean tradeStarted;
    private int retryCount;
    /**
     * Split character stored by getEncryptedDataWithTag together with hasCharacter = true; neither
     * is reset afterwards.
     */
    private Character encryptCharacter;

    @Override
    public List<BluetoothDevice> getBLElist() {
        // Yields null, not an empty list, when no BLE device object exists.
        if (bleDevice != null) {
            return bleDevice.getScannedDevices();
        }

        return null;
    }

    @Override
    public boolean getBluetoothState() {
        Tip.d("QPOSService getBluetoothState");
        boolean result = false;
        // With no pos the state is false; otherwise it is the device's live isConnected() answer.
        if (null == pos) {
            result = false;
        } else {
            result = pos.isConnected();
            Tip.d("getBluetoothState ======== " + result);
        }
        return result;
    }

    /**
     * For BLUETOOTH it asks pos directly. For BLUETOOTH_2Mode it makes sure the receiver is
     * registered and returns the static flag, so the answer depends on broadcasts already
     * delivered rather than on a live query. Any other mode, or a null pos, gives false.
     */
    public boolean getBluetoothState2(CommunicationMode communicationMode){
        if(null !=pos) {
            if(communicationMode == CommunicationMode.BLUETOOTH){
               return pos.isConnected();
            }else if(communicationMode == CommunicationMode.BLUETOOTH_2Mode){
                if (!bluetoothFilter.hasAction("com.disbluetooth")) {
                    bluetoothFilter.addAction("com.disbluetooth");
                }
                if (!bluetoothFilter.hasAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                }
                // Unregistering before registering keeps repeated calls from registering the
                // receiver twice; Android throws IllegalArgumentException when the receiver was
                // not registered yet, which is the case on the first call and is ignored here.
                try {
                    appContext.unregisterReceiver(bluetoothReceiver);
                } catch (IllegalArgumentException e) {
                }
                appContext.registerReceiver(bluetoothReceiver, bluetoothFilter);
                return bluetoothConnected;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public void getBuzzerStatus() {
        // Only the connection retry gates this request; ensurePosReady is not consulted.
        if (!connectWithRetry(1)) {
            return;
        }
        sendCommand3(BusinessMode.BusinessMode_DO_ONGETBUZZER);
    }

    /**
     * Chains device MAC rounds over 16-byte blocks held as 32 hex characters. The first block is
     * sent on its own. Each MAC the device returns is combined with the next block's left 8 bytes
     * through xor8, and that block's right half is then appended. The device result for the last
     * block is returned under "content". Because the map holds Object values, "content" carries
     * either a hex String or a QPOSService.Error.
     */
    public Hashtable<String, Object> getCalcMac(String macData) {
        Hashtable<String, Object> result = new Hashtable<>();
        // Pads with '0' characters up to the next multiple of 32. A length of 40 gives 40 % 32 =
        // 8, so 24 zeros are added, making 64 characters and 2 blocks. Input already a multiple of
        // 32 gets no padding.
        if (macData != null && macData.length() % 32 != 0) {
            int padding = 32 - macData.length() % 32;
            for (int i = 0; i < padding; i++) {
                macData = macData + "0";
            }
        }
        int blockCount = macData.length() / 32;
        String[] blocks = new String[blockCount];
        for (int i = 0; i < blockCount; i++) {
            blocks[i] = macData.substring(i * 32, (i + 1) * 32);
        }
        String macInput = "";
        for (int i = 0; i < blockCount; i++) {
            if (i == 0) {
                macInput = blocks[0];
            }
            // Every round is a synchronous device call via syncCalcMacDouble, so one MAC costs
            // blockCount round trips.
            Hashtable<String, Object> macResult = syncCalcMacDouble(macInput, 0, false, 5);
            // A failure in any round stops the chain and reports Error.UNKNOWN.
            if (!(Boolean) macResult.get("code")) {
                result.put("content", QPOSService.Error.UNKNOWN);
                return result;
            }
            if (i == blockCount - 1) {
                result.put("content", (String) macResult.get("content"));
                return result;
            }
            String mac = (String) macResult.get("content");
            // Continuing the 40-character example, block 1 holds 8 data characters followed by 24
            // zeros. Its left half therefore carries the data, and its right half, characters 16
            // to 31, is all zeros.
            String leftHalf = blocks[i + 1].substring(0, 16);
            String rightHalf = blocks[i + 1].substring(16, 32);
            macInput = Util.byteArray2Hex(xor8(Util.HexStringToByteArray(mac), Util.HexStringToByteArray(leftHalf)));
            Tip.i("s = " + macInput);
            // an all-zero right half of the last block is not appended
            if (!"0000000000000000".equals(rightHalf) || i != blockCount - 2) {
                macInput = macInput + rightHalf;
            }
        }
        // Reached only when there are no blocks, as with an empty input.
        result.put("content", QPOSService.Error.UNKNOWN);
        return result;
    }

    @Override
    public void getCardNo() {
        if (!ensurePosReady()) return;
        sendCommand3(BusinessMode.BusinessMode_GET_POS_CARDNO);
    }

    public Set<BluetoothSocket> getConnectedSocketList() {
        return pos.getConnectedSockets();
    }

    @Override
    public void getCustomerDeviceInfo() {
        // Reuses the EMV update path with the getCustomEmv operation and a fixed hex payload.
        updateEmvAPPByTlv(EMVDataOperation.getCustomEmv, "9F061000000000000000000000000000000000");
    }

    @Override
    public byte[] getCvmKeyListArr() {
        return Util.HexStringToByteArray(cvmKeyList);
    }

    @Override
    public void getD20SleepTime(String interval) {
        if (!ensurePosReady()) return;
        // The interval string is kept in dataLength before dispatch, not passed along with the
        // command.
        this.dataLength = interval;
        sendCommand3(BusinessMode.BusinessMode_GET_D20_SLEEPTIME);
    }

    @Override
    public void getDeviceECCPublicKey(int maxTime) {
        this.maxRetries = maxTime;
        // Fixed key type and length codes, forwarded unchanged to requestEcPublicKey.
        String keyType = "01";
        String keyLength = "03";
        requestEcPublicKey(keyType, keyLength);
    }

    public void getDeviceCertAndSignature(String dataToSign) {
        // ensurePosReady runs first. A failed check or an empty dataToSign returns with no
        // dispatch and no error callback.
        if (!ensurePosReady() || dataToSign.isEmpty()) return;
        this.pendingData = dataToSign;
        sendCommand3(BusinessMode.BusinessMode_GET_DEVICE_CERT_AND_SIGNATURE);
    }

    public void getDeviceCSR(String csrData, int keyType) {
        requestCsr(csrData, keyType);
    }

    @Override
    public void getDeviceSigningCertificate() {
        if (!ensurePosReady()) return;
        sendCommand3(BusinessMode.BusinessMode_GET_DEVICE_SIGNING_CERT);
    }

    @Override
    public void getDeviceStatus() {
        if (!ensurePosReady()) return;
        sendCommand3(BusinessMode.BusinessMode_GET_D20_STATUS);
    }

    @Override
    public List<BluetoothDevice> getDeviceList() {
        if (bluetoothManager != null) {
            // Refreshes the cached list from bluetoothManager when present; otherwise the previous
            // list, possibly null, is returned.
            bluetoothDevices = bluetoothManager.getDevices();
        }
        return bluetoothDevices;
    }

    @Override
    public void getDevicePublicKey(int maxTime) {
        // maxRetries is stored before the readiness check, so it changes even when nothing is
        // sent.
        this.maxRetries = maxTime;
        if (!ensurePosReady()) return;
        sendCommand3(BusinessMode.BusinessMode_GET_DEVICE_PUBKEY);
    }

    /**
     * Parses every certificate in inputStream as the chain and a single certificate from pkIs,
     * then hands both to verifyCertificateChain. Any exception, including one left behind when the
     * factory could not be created, ends in onError(INVALID_TRUSTED_CERT) and false.
     */
    public boolean getServerCertVerifyStatus(InputStream inputStream, InputStream pkIs) {
        CertificateFactory c = null;
        X509Certificate cc = null;
        try {
            c = CertificateFactory.getInstance("X.509");
        } catch (Exception e) {
        }
        try {
            Collection ccs = c.generateCertificates(inputStream);
            Tip.i("ccc = " + ccs.size());
            cc = (X509Certificate) c.generateCertificate(pkIs);
            return verifyCertificateChain(cc, ccs);
        } catch (Exception e) {
            onError(QPOSService.Error.INVALID_TRUSTED_CERT);
            return false;
        }
    }

    public Hashtable<String, String> getEncryptedDataBlock(int block) {
        return doGetEncryptDataBlock(block);
    }

    @Override
    public Hashtable<String, String> getEncryptData() {
        // Returns the internal map itself, or null.
        return cvmKeyMap;
    }

    @Override
    public Hashtable<String, byte[]> getEncryptDataArr() {
        // Missing entries become empty strings before hex conversion. Result keys come from app
        // string resources, so they depend on the locale resources of appContext. A null cvmKeyMap
        // yields null rather than an empty map.
        Hashtable<String, byte[]> map = new Hashtable<>();
        if (null != cvmKeyMap) {
            String randomData = cvmKeyMap.get("RandomData") == null ? "" : cvmKeyMap.get("RandomData");
            String pan = cvmKeyMap.get("PAN") == null ? "" : cvmKeyMap.get("PAN");
            String aesKey = cvmKeyMap.get("AESKey") == null ? "" : cvmKeyMap.get("AESKey");
            map.put(appContext.getString(R.string.RandomData), Util.HexStringToByteArray(randomData));
            map.put(appContext.getString(R.string.PAN), Util.HexStringToByteArray(pan));
            map.put(appContext.getString(R.string.aes_key), Util.HexStringToByteArray(aesKey));
            return map;
        }
        return null;
    }

    @Override
    public Hashtable<String, String> getEncryptedDataWithTag(String tagList, int block, CryptMode cryptMode, Character split) {
        // Reads the tags in plaintext from the card, takes the value of tagList from the parsed
        // TLV, and encrypts it with the DUKPT track key over all key parts using the chosen crypt
        // mode.
        Hashtable<String, String> tag = getICCTag(EncryptType.PLAINTEXT, block, 1, tagList);
        String nexTag = TlvUtil.select(TlvUtil.parse((String) tag.get("tlv")), tagList).value;
        hasCharacter = true;
        encryptCharacter = split;
        Hashtable<String, String> result = calculateDataWithKey(QPOSService.KeyPart.KEY_ALL, cryptMode, KeyManager.DUKPT_KEY, KeyUsage.ENCRYPT_DECRYPT, KeyType.TRACK_KEY, nexTag, false);
        return result;
    }

    /**
     * Synchronous read with a fixed one-byte "00" payload. The response is laid out as a KSN
     * length byte L, then L KSN bytes, then a track-2 length byte T at offset L + 1, then T bytes
     * from offset L + 2. With L = 10, the KSN is at bytes 1 to 10, T is at 11 and track 2 starts
     * at 12. No response or a non-zero result gives an empty map.
     */
    public Hashtable<String, String> getEncryptedTrack2Data() {
        Hashtable<String, String> map = new Hashtable<String, String>();
        if (!isForceCvmFlag()) {
            if (!ensurePosReady()) return map;
            if (!connectWithRetry(1)) return map;
        }
        String str = "00";
        Tip.w("str: " + str);
        byte[] sendbuffer = Util.HexStringToByteArray(str);
        PosCommand send = new PosCommand(24, 0, 10, sendbuffer);
        pos.sendCommand(send);
        PosResponse response = pos.receive(10);
        if (response != null && response.getResult() == 0) {
            int ksnLength = Util.byteArrayToInt(response.getData(0, 1));
            Tip.d("ksnLen: " + ksnLength);
            String ksn = Util.byteArray2Hex(response.getData(1, ksnLength));
            Tip.d("ksn: " + ksn);
            byte track2DataLen = response.getByteAt(ksnLength + 1);
            Tip.d("track2DataLen: " + track2DataLen);
            String track2Data = Util.byteArray2Hex(response.getData(ksnLength + 2, (int) track2DataLen));
            Tip.d("track2Data: " + track2Data);
            map.put("ksn", ksn);
            map.put("track2Data", track2Data);
            return map;
        }
        return map;
    }

    @Override
    public void getHolderNameAndServiceCode(String message) {
        // The four card-data getters share requestEmvData with the same "123" argument and differ
        // only in their mode code.
        requestEmvData(message, "123", "04");
    }

    @Override
    public void getIccCardNo(String message) {
        requestEmvData(message, "123", "01");
    }

    @Override
    public void getMIccCardData(String message) {
        requestEmvData(message, "123", "05");
    }

    @Override
    public void getIccCardNumber(String message) {
        requestEmvData(message, "123", "06");
    }

    /**
     * Builds the payload as "00", two Util.IntToHex(0) values, actionOrOps, then the tag list. The
     * whole response data comes back as hex under "tlv", and the map stays empty on failure.
     */
    @Override
    public Hashtable<String, String> getICCTag(int actionOrOps, String tagList) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        if (!isForceCvmFlag()) {
            if (!ensurePosReady()) return result;
            if (!connectWithRetry(1)) return result;
        }
        String librarySpace = "";
        String bt_fetch_card_persent = "00";
        librarySpace += bt_fetch_card_persent;
        librarySpace += Util.byteArray2Hex(Util.IntToHex(0));
        librarySpace += Util.byteArray2Hex(Util.IntToHex(0));
        librarySpace += Util.byteArray2Hex(Util.IntToHex(actionOrOps));
        String bt_get_card_no = "00";
        // A null or empty tag list is sent as "00", so the payload always ends with a tag field.
        if (tagList == null || "".equals(tagList)) {
            librarySpace += bt_get_card_no;
        } else {
            librarySpace += tagList;
        }
        Tip.w("str: " + librarySpace);
        byte[] sendbuffer = Util.HexStringToByteArray(librarySpace.trim());
        PosCommand send = new PosCommand(22, 0x51, 10, sendbuffer);
        pos.sendCommand(send);

        PosResponse response = pos.receive(10);
        if (response != null && 0 == response.getResult()) {

            String tlv = Util.byteArray2Hex(response.getData(0, response.getDataLength()));
            result.put("tlv", tlv);
        }
        return result;
    }

    /**
     * Like getICCTag, but the first byte marks ciphertext (01) or plaintext (00), and the card
     * type replaces the second zero value. A response with command 73 has its TLV fetched through
     * emvApp.receiveTlv with the same request bytes. Any other failure is passed to
     * checkCommandResult, possibly as null.
     */
    public Hashtable<String, String> getICCTagNew(EncryptType encryptType, int cardType, int actionOrOps, String strTagList) {
        String str = "";
        Hashtable<String, String> result = new Hashtable<String, String>();
        if (!isForceCvmFlag()) {
            if (!ensurePosReady()) return result;
            if (!connectWithRetry(1)) return result;
        }
        if (encryptType == EncryptType.ENCRYPTED) {
            str += "01";///Ciphertext
        } else if (encryptType == EncryptType.PLAINTEXT) {
            str += "00";///Plaintext
        }
        str += "00";
        str += Util.byteArray2Hex(Util.IntToHex(cardType));
        str += Util.byteArray2Hex(Util.IntToHex(actionOrOps));
        String bt_get_card_no = "00";
        if (strTagList == null || "".equals(strTagList)) {
            str += bt_get_card_no;
        } else {
            str += strTagList;
        }
        Tip.w("str: " + str);
        byte[] sendbuffer = Util.HexStringToByteArray(str.trim());
        PosCommand send = new PosCommand(22, 0x51, 10, sendbuffer);
        pos.sendCommand(send);

        PosResponse response = pos.receive(10);
        if (response != null && 0 == response.getResult()) {
            String tlv = "";
            if (response.getCommand() == 73) {
                tlv = emvApp.receiveTlv(sendbuffer);
            } else {
                tlv = Util.byteArray2Hex(response.getData(0, response.getDataLength()));
            }
            result.put("tlv", tlv);
            Tip.d("tlv===" + tlv);
        } else {
            checkCommandResult(response);
        }
        return result;
    }

    /**
     * Payload layout: currency byte length, currency bytes, location byte, GBK byte length of
     * amount, amount bytes. For currency "USD", location 1 and amount "12.00" it gives 03 555344
     * 01 05 31322E3030. A null or empty currency becomes a single 00 length byte.
     */
    public void getInputAmount(String currency, int location, String amount, int maxTime) {
        if (!ensurePosReady()) return;
        this.maxRetries = maxTime;
        String sendData;
        String text = currency;
        int currencyLength;
        if (text == null || "".equals(text)) {
            currency = "";
            currencyLength = 0;
        } else {
            // Hex length divided by 2 equals the byte count of the currency text.
            currencyLength = Util.byteArray2Hex(text.getBytes()).length() / 2;
        }
        sendData = Util.byteArray2Hex(new byte[]{(byte) currencyLength});
        sendData += Util.byteArray2Hex(currency.getBytes());
        sendData += Util.byteArray2Hex(new byte[]{(byte) location});
        try {
            // If GBK is unsupported the amount fields are left out and the rest is still sent.
            sendData += Util.byteArray2Hex(new byte[]{(byte) amount.getBytes("gbk").length});
            sendData += Util.byteArray2Hex(amount.getBytes("gbk"));
        } catch (UnsupportedEncodingException e) {

        }
        setSendData(sendData);
        sendCommand3(BusinessMode.BusinessMode_Get_Input_Amount);
    }

    @Override
    public void getKeyCheckValue(int kcv, CHECKVALUE_KEYTYPE kcv_keytype) {
        // The encryption type is fixed at 5 for every key type.
        int encryType = 5;
        if (kcv_keytype == CHECKVALUE_KEYTYPE.DUKPT_EMV_KSN || kcv_keytype == CHECKVALUE_KEYTYPE.DUKPT_TRK_KSN || kcv_keytype == CHECKVALUE_KEYTYPE.DUKPT_PIN_KSN) {
            checkValueLength = 10;
        }
        // Only indexes 0 to 9 are accepted, and this runs after checkValueLength may already have
        // been changed.
        if (kcv > 9 || kcv < 0) {
            onError(QPOSService.Error.INPUT_INVALID);
            return;
        }
        getKeyCheckValue(kcv, kcv_keytype, encryType, checkValueLength);
    }

    @Override

    public void getKsn() {
        if (!ensurePosReady()) return;
        sendCommand3(BusinessMode.BusinessMode_GET_POS_KSN);
    }

    public void getLedCoLor(int color) {
        setLedColor2(color);
    }

    @Override
    public void getMifareCardInfo(int maxTime) {
        // Reads card info through doMifareCard with a fixed operation code.
        String message = "06";
        doMifareCard(message, maxTime);
    }

    @Override
    public String getMifareStatusMsg() {
        // Returns null when no Mifare operation object exists; otherwise the status code is mapped
        // to a message.
        if (mifareCard != null) {
            String code = mifareCard.getStatusCode();
            return getNfcErrorMessage(code);
        }
        return null;
    }

    @Override
    public Hashtable<String, String> getNFCBatchData() {
        // Calls the three-argument tag reader with action 1, 0 and an empty tag list.
        return this.getICCTag(1, 0, "");
    }

    public String getOccupyPackName() {
        if (pos == null) {
            return null;
        }
        return pos.getOccupyPackName();
    }

    @Override
    public void getPin(int keyIndex, int isOnline, int expectedLen, String amount, String keyId, String key, int masterKeyIndex, int maxTime) {
        requestPin(keyIndex, isOnline, expectedLen, amount, keyId, key, masterKeyIndex, maxTime);
    }

    @Override
    public void getQposCertificateInfo() {
        if (!ensurePosReady()) return;
        sendCommand3(BusinessMode.BusinessMode_GET_POS_CERTIFICATE_INFO);
    }

    @Override
    public void getQposId() {
        // Uses 5 as the default for the parameterised overload.
        getQposId(5);
    }

    @Override
    public void getQposInfo() {
        if (!ensurePosReady()) return;
        sendCommand3(BusinessMode.BusinessMode_GET_POS_INFO);
    }

    @Override
    public void getQuickEMVStatus(EMVDataOperation requestData, String data) {
        // Hands the live pos to emvDataManager after the connection retry; ensurePosReady is not
        // called.
        if (!connectWithRetry(1)) return;
        emvDataManager.getQuickEmvStatus(this.pos, requestData, data);
    }

    public void getServerCert() {
        if (!ensurePosReady()) return;
        sendCommand3(BusinessMode.BusinessMode_GET_SERVER_CERT);
    }

    @Override
    public void getShutDownTime() {
        if (!connectWithRetry(1)) return;
        cardHandler.getShutDownTime(pos);
    }

    @Override
    public void getShutDownTimeOnConnected() {
        if (!ensurePosReady()) return;
        sendCommand3(BusinessMode.BusinessMode_GET_SHUTDOWN_TIME_ON_CONNECTED);
    }

    @Override
    public void getSleepModeTime() {
        if (!connectWithRetry(1)) return;
        cardHandler.getSleepModeTime(pos);
    }

    /**
     * Stores the envelope and count first, then calls getDevicePublicKey(60), which sets
     * maxRetries to 60. The stored values remain even if that call returns without dispatching.
     */
    public void getDigitalEnlop(String enlop, int count) {
        bitCount = count;
        data = enlop;
        getDevicePublicKey(60);
        Tip.d("TMKKEY=" + enlop);
    }

    public void getMagneticTrackPlaintext(int maxTime) {
        if (!ensurePosReady()) return;
        this.maxRetries = maxTime;
        sendCommand3(BusinessMode.BusinessMode_getMagneticTrackPlaintext);
    }

    @Override
    public void getMPUCardInfo() {
        if (!ensurePosReady()) return;
        this.sendCommand3(BusinessMode.BusinessMode_GET_MPU_CARD_INFO);
    }

    /**
     * These getters differ only in the flag passed to listEmvTags or the parameter id passed to
     * readPosSystemParam.
     */
    public List<String> getPinTransmissData() {
        return listEmvTags(255);
    }

    public String getPosSystemInfo(String name) {
        return readPosSystemParam(name);
    }

    public List<String> getRandomeNum() {
        return listEmvTags(2);
    }

    public String getPosChipId() {
        return readPosSystemParam("3000");
    }

    public String getPosPsamId() {
        return readPosSystemParam("2100");
    }

    public String getPosWifiMac() {
        return readPosSystemParam("301E");
    }

    public String getPosBtMac() {
        return readPosSystemParam("300C");
    }

    public List<String> getDummyPanAndEncryptKey() {
        return listEmvTags((int) 1);
    }

    public List<String> getDummyPanPlainAndEncryptKey() {
        return listEmvTags((int) 3);
    }

    public List<String> getRandomeNumByLen(int len) {
        // Lengths outside 1 to 128 return an immutable empty list without contacting the device.
        if (len <= 0 || len > 128) {
            return Collections.emptyList();
        }
        return requestCommandByFlag((int) 4, len);
    }

    public void getDataSignature(String dataToSign){
        if(!ensurePosReady()) return;
        this.pendingData = dataToSign;
        this.sendCommand3(BusinessMode.BusinessMode_GET_DATA_SIGNATURE);
    }

    /**
     * Builds the same layout as getPinInput, but sets the MPOC PIN flag and runs
     * handleTradeMessage(300142) on the shared TaskExecutor, so the caller does not block. No
     * ensurePosReady check is made.
     */
    @Override
    public void getMPOCPin(int pinType, int isOnline, int expectedLen, String amount, String cardNumber, String key, int remainTime) {
        maxRetries = remainTime;
        setMPOCPinRequesting(true);
        String sendData = "";
        sendData += "0000";
        sendData += Util.byteArray2Hex(new byte[]{(byte) pinType});
        sendData += Util.byteArray2Hex(new byte[]{(byte) isOnline});
        sendData += Util.byteArray2Hex(new byte[]{(byte) expectedLen});
        if (amount == null || amount.equals("")) {
            sendData += Util.byteArray2Hex(new byte[]{(byte) 0});
            amount = "";
        } else {
            try {
                // The amount length counts one extra byte for the trailing 00 appended after it.
                // For "1.00" this gives 05 312E3030 00.
                sendData += Util.byteArray2Hex(new byte[]{(byte) (amount.getBytes("gbk").length + 1)});
                sendData += Util.byteArray2Hex(amount.getBytes("gbk"));
                sendData += "00";
            } catch (UnsupportedEncodingException e) {

            }
        }
        // Card number and key are included only when an amount was given. With an empty amount,
        // the amount, card and key fields are each a single 00 byte.
        if (!amount.equals("")) {
            sendData += Util.byteArray2Hex(new byte[]{(byte) cardNumber.length()});
            sendData += Util.byteArray2Hex(cardNumber.getBytes());
        } else {
            sendData += Util.byteArray2Hex(new byte[]{(byte) 0});
        }
        if (!amount.equals("")) {
            // The key is already hex, so its byte length is the character count / 2; 32 hex
            // characters give 16.
            sendData += Util.byteArray2Hex(new byte[]{(byte) (key.length() / 2)});
            sendData += key;
        } else {
            sendData += Util.byteArray2Hex(new byte[]{(byte) 0});
        }
        sendData += Util.byteArray2Hex(new byte[]{0});
        Tip.w("BusinessMode_GET_mpoc_PIN1071" + Util.byteArray2Hex(new byte[]{0}));
        setSendData(sendData);
        TaskExecutor.getInstance().execute(new Thread() {
            @Override
            public void run() {
                MPOSService.this.handleTradeMessage(300142);
            }
        });
    }

    @Override
    public void getPinInput(int posTimeoutS, int keyIndex, int expectedPinLen, String amount, String cardNumber, String iPek, int remainTime) {
        // Same layout as getMPOCPin, but the fields are timeout, key index and expected length,
        // and it is dispatched through sendCommand3 after the readiness check.
        if (!ensurePosReady()) return;
        this.maxRetries = remainTime;
        String sendData = "";
        sendData += "0000";
        sendData += Util.byteArray2Hex(new byte[]{(byte) posTimeoutS});
        sendData += Util.byteArray2Hex(new byte[]{(byte) keyIndex});
        sendData += Util.byteArray2Hex(new byte[]{(byte) expectedPinLen});
        if (amount == null || amount.equals("")) {
            sendData += Util.byteArray2Hex(new byte[]{(byte) 0});
            amount = "";
        } else {
            try {
                sendData += Util.byteArray2Hex(new byte[]{(byte) (amount.getBytes("gbk").length + 1)});
                sendData += Util.byteArray2Hex(amount.getBytes("gbk"));
                sendData += "00";
            } catch (UnsupportedEncodingException e) {

            }
        }
        if (!amount.equals("")) {
            sendData += Util.byteArray2Hex(new byte[]{(byte) cardNumber.length()});
            sendData += Util.byteArray2Hex(cardNumber.getBytes());
        } else {
            sendData += Util.byteArray2Hex(new byte[]{(byte) 0});
        }
        if (!amount.equals("")) {
            sendData += Util.byteArray2Hex(new byte[]{(byte) (iPek.length() / 2)});
            sendData += iPek;
        } else {
            sendData += Util.byteArray2Hex(new byte[]{(byte) 0});
        }
        sendData += Util.byteArray2Hex(new byte[]{0});
        Tip.w("BusinessMode_GET_PIN1071" + Util.byteArray2Hex(new byte[]{0}));
        setSendData(sendData);
        this.sendCommand3(BusinessMode.BusinessMode_Get_Pin_Input);
    }

    public String getPosBankId() {
        return readPosSystemParam("2108");
    }

    public void getRSAText(int remainTime) {
        if (!ensurePosReady()) return;
        // The time limit goes into pinRetries, not maxRetries, unlike most other requests.
        this.pinRetries = remainTime;
        this.sendCommand3(BusinessMode.BusinessMode_GET_PUBLIC_RSA);
    }

    public void getRsaResult(String s, int maxTries) {
        if (!ensurePosReady()) return;
        // An empty or null input reports INPUT_INVALID_FORMAT, but only once ensurePosReady has
        // passed.
        if (s != null && !"".equals(s)) {
            this.apduCommand = s;
            this.maxRetries = maxTries;
            this.sendCommand3(BusinessMode.BusinessMode_CALCULATE_RSA);
        } else {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
    }


    /**
     * Each single type maps to a distinct power-of-two hex code. CARD_IC_CARD_MAG concatenates the
     * IC and magnetic codes instead of combining them into one value, and any constant not listed
     * returns an empty string.
     */
    public String getCardsType(QPOSService.CardsType cardsType) {
        switch (cardsType) {
            case CARD_MAG:
                return "0004";
            case CARD_IC:
                return "0002";
            case CARD_NFC:
                return "0001";
            case CARD_MIFARE:
                return "0008";
            case CARD_PSAM:
                return "0010";
            case CARD_SIM:
                return "0020";
            case CARD_FELICA:
                return "0040";
            case CARD_NFC_A:
                return "0080";
            case CARD_NFC_B:
                return "0100";
            case CARD_IC_CARD_MAG:
                return "00020004";
        }
        return "";
    }

}
