package com.gardazo.xpos.xcSmartPOSServiceWrapper;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.gardazo.xpos.CardHelper;
import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.emvcore.IPosEmvCoreListener;
import com.gardazo.xpos.emvcore.POIEmvCoreManager;
import com.gardazo.xpos.security.POIHsmManage;
import com.gardazo.xpos.security.PedRsaPinKey;
import com.gardazo.xpos.utils.ActivityHelper;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvUtil;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.bean.EmvCard;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvDecoder;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvData;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvEntry;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvTag;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvCollector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EMVCoreManager {
    private String pinCardNumber;
    private String allowedKeys = "0,4,5,6,7,8,9,10,11,12";
    private POIEmvCoreManager emvCoreManager;
    private CoreListener coreListener;
    private boolean pinBypassAllowed;
    private boolean pinEncrypt;
    private boolean offlinePin;
    protected volatile OnlineResult onlineResult = OnlineResult.APPROVE;
    private int transType;
    private Bundle onlineResponse;
    private PinEventListener pinListener;
    private POIHsmManage hsmManager;
    private int pinEncryptMode = 2;
    private int pinTimeoutMillis = 30000;
    private byte[] pinModule;
    private byte[] pinCardRandom;
    private byte[] pinExponent;
    private int keyIndex;
    private int pinCounter;
    private int pinRetryCount = 10;
    private String pinKsnHex;
    private String pinBlockHex;
    private Hashtable<String, String> trackData = new Hashtable<>();
    private String[] tagList = new String[]{"5F20", "9F16", "9F4E", "8E", "5F25", "4F", "9F07", "9F0D", "9F0E", "9F0F", "9F39", "9B", "5F28", "9F4C", "50", "9F06", "9F21", "9F12", "9F11", "5F24", "9A", "9F02", "9F03", "9F34", "5F30"};
    private String[] keyboardCodes = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "00", "0D", "0E", "0F"};

    Hashtable<String, String> resultFields;

    String track1Length = "";
    String track2Length = "";
    String track3Length = "";
    String encTrack1 = "";
    String encTrack2 = "";
    String encTrack3 = "";
    public Context context;


    private CardHelper cardReadControl ;
    private D70POSService posService ;

    protected EMVCoreManager(D70POSService posService, Context context) {
        if (posService != null){
            this.posService = posService;
        }
        this.context = context;
        this.cardReadControl = CardHelper.getInstance(context);
        this.cardReadControl.init();
        this.emvCoreManager = POIEmvCoreManager.getDefault();
        this.coreListener = new CoreListener();

    }

    public void setOnlineResponse(Bundle bundle) {
        this.onlineResponse = bundle;
    }

    private Bundle buildContactlessEncryptConfig() {
        byte[] b = Util.parseHex("00");
        int mTimes = 1;
        Bundle bundle = new Bundle();
        if ("0000".equals(this.posService.getTerminalType())){
            bundle.putInt("encryptKeyIndex", this.keyIndex + 2);
            bundle.putInt("encryptType", 3);
            bundle.putByte("encryptPadding", b[0]);
            bundle.putInt("encryptMode", 2);
        }else {
            bundle.putInt("encryptKeyIndex", this.keyIndex + 2);
            bundle.putByte("encryptPadding", b[0]);
            bundle.putInt("encryptType", 7);
            bundle.putInt("encryptMode", mTimes);
        }
        bundle.putByteArray("encryptVector", Util.HexStringToByteArray("0000000000000000"));
        bundle.putBoolean("encryptEmvData", true);
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }

    private int getPinBlock() {
        this.hsmManager.registerListener(this.pinListener);
        byte[] pinCard = new byte[24];
        if (!this.pinEncrypt) {
            byte[] code = PanFormatter.formatPan(this.pinCardNumber).getBytes();
            System.arraycopy(code, 0, pinCard, 0, 16);
        } else {
            byte[] cardNoEnc = this.pinCardNumber.getBytes();
            System.arraycopy(cardNoEnc, 0, pinCard, 0, 16);
        }

        byte[] extra = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(extra, 0, pinCard, 16, 8);
        if ("0000".equals(this.posService.getTerminalType())){
            this.pinEncryptMode = 2;
        }else {
            this.pinEncryptMode = 1;
        }
        int result = this.hsmManager.PedGetPinBlock(this.pinEncryptMode, this.keyIndex + 1, 0, this.pinTimeoutMillis, pinCard, this.allowedKeys);
        return result;
    }

    private int verifyCipherPin() {
        this.hsmManager.registerListener(this.pinListener);
        if (this.pinModule == null) {
            return -1;
        } else {
            byte[] modu = new byte[this.pinModule.length];
            byte[] exp = new byte[this.pinExponent.length];
            byte[] cardRand = new byte[this.pinCardRandom.length];
            System.arraycopy(this.pinModule, 0, modu, 0, this.pinModule.length);
            System.arraycopy(this.pinExponent, 0, exp, 0, this.pinExponent.length);
            System.arraycopy(this.pinCardRandom, 0, cardRand, 0, this.pinCardRandom.length);
            PedRsaPinKey publicKey = new PedRsaPinKey(modu, exp, cardRand);
            return this.hsmManager.PedVerifyCipherPin(this.pinRetryCount, 0, this.pinTimeoutMillis, this.allowedKeys, publicKey);
        }
    }

    private int verifyPlainPin() {
        this.hsmManager.registerListener(this.pinListener);
        int result = this.hsmManager.PedVerifyPlainPin(this.pinRetryCount, 0, this.pinTimeoutMillis, this.allowedKeys);
        return result;
    }

    protected void setOnlineResult(OnlineResult onlineResult) {
        this.onlineResult = onlineResult;
    }
    private Bundle buildMagstripeEncryptConfig() {
        byte[] b = Util.parseHex("FF");
        int mTimes = 1;
        Bundle bundle = new Bundle();
        bundle.putInt("encryptKeyIndex", this.keyIndex);
        if ("0000".equals(this.posService.getTerminalType())){
            bundle.putInt("encryptType", 3);
            bundle.putByte("encryptPadding", b[0]);
            bundle.putInt("encryptMode", 2);
        }else {
            bundle.putInt("encryptType", 7);
            bundle.putInt("encryptMode", mTimes);
            bundle.putByte("encryptPadding", b[0]);
        }
        bundle.putByteArray("encryptVector", Util.HexStringToByteArray("0000000000000000"));
        bundle.putBoolean("encryptEmvData", true);
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }

    private Bundle buildContactEncryptConfig() {
        byte[] b = Util.parseHex("00");
        int mTimes = 1;
        Bundle bundle = new Bundle();
        if ("0000".equals(this.posService.getTerminalType())){
            bundle.putInt("encryptKeyIndex", this.keyIndex + 2);
            bundle.putInt("encryptType", 3);
            bundle.putByte("encryptPadding", b[0]);
            bundle.putInt("encryptMode", 2);
        }else {
            bundle.putInt("encryptKeyIndex", this.keyIndex + 2);
            bundle.putByte("encryptPadding", b[0]);
            bundle.putInt("encryptType", 7);
            bundle.putInt("encryptMode", mTimes);
        }
        bundle.putByteArray("encryptVector", Util.HexStringToByteArray("0000000000000000"));
        bundle.putBoolean("encryptEmvData", true);
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }

    protected void stopTransaction() {
        int result = this.emvCoreManager.stopTransaction();
        if (result == 0) {
            this.posService.onTransactionStopped();
        } else {
            this.posService.onError(QPOSService.Error.UNKNOWN);
        }

    }
    protected Bundle parseOnlineResponse(String respData) {
        Bundle onlineRespCode = new Bundle();
        byte[] respon = Util.parseHex(respData);
        TlvDecoder decoder = new TlvDecoder();
        TlvData tlvData = decoder.decode(respon);
        ArrayList<TlvEntry> entries = tlvData.getEntries();
        String authCode = null;
        String iccResp = null;
        TlvCollector collector = new TlvCollector();
        Iterator<TlvEntry> iterator = entries.iterator();

        while(iterator.hasNext()) {
            TlvEntry entry = (TlvEntry)iterator.next();
            String tag = entry.getTag().getHex();
            int entryvalue;
            switch(tag) {
                case "71":
                    entryvalue = 0;
                    break;
                case "72":
                    entryvalue = 1;
                    break;
                case "8A":
                    entryvalue = 2;
                    break;
                case "91":
                    entryvalue = 3;
                    break;
                default:
                    entryvalue = -1;
            }

            switch(entryvalue) {
                case 0:
                case 1:
                    collector.add(entry);
                    break;
                case 2:
                    iccResp = entry.getHexValue();
                    break;
                case 3:
                    authCode = entry.getHexValue();
            }
        }

        String iccScript = null;
        if (collector.size() != 0) {
            iccScript = Util.byteArray2Hex(collector.toBytes());
        }

        if (iccResp != null) {
            int aresp;
            switch(iccResp) {
                case "3030":
                    aresp = 0;
                    break;
                case "3031":
                    aresp = 1;
                    break;
                case "3032":
                    aresp = 2;
                    break;
                case "3535":
                    aresp = 3;
                    break;
                default:
                    aresp = -1;
            }

            switch(aresp) {
                case 0:
                    onlineRespCode.putInt("outAuthRespCode", 0);
                    break;
                case 1:
                    onlineRespCode.putInt("outAuthRespCode", 3);
                    break;
                case 2:
                    onlineRespCode.putInt("outAuthRespCode", 2);
                    break;
                case 3:
                    onlineRespCode.putInt("outAuthRespCode", 1);
                    onlineRespCode.putByteArray("outSpecialAuthRespCode", Util.parseHex("3035"));
                    break;
                default:
                    onlineRespCode.putInt("outAuthRespCode", 1);
            }
        }

        if (authCode != null) {
            onlineRespCode.putByteArray("outAuthData", Util.parseHex(authCode));
        }

        if (iccScript != null) {
            onlineRespCode.putByteArray("outIssuerScript", Util.parseHex(iccScript));
        }

        return onlineRespCode;
    }

    protected byte[] getKernelData(String[] tag) {
        byte[] value = this.emvCoreManager.getKernel(tag);
        return value;
    }
    protected void startTransaction(int aid_version, long amount, long cashbackAmount, int transtype, String date, int timeouts) {
        this.keyIndex = aid_version;
        Bundle bundle = new Bundle();
        bundle.putInt("transType", transtype); // emv支付类型
        bundle.putLong("transAmount", amount);
        bundle.putLong("transAmountOther", cashbackAmount);
        bundle.putInt("transTimeout", timeouts);
        bundle.putBoolean("useUSAVisa", false);
        bundle.putBoolean("log", true);
        bundle.putBoolean("useSelectAfterFilter", false);
        bundle.putBoolean("useSpecialAIDSelection", false);
        bundle.putBoolean("useCardReadSuccess", true);
        bundle.putBoolean("useSelectKernel", true);
        bundle.putBoolean("useDelayPIN", false);
        bundle.putBoolean("transFallback", true);
        bundle.putBoolean("useEncryptMagstripeConfigure", true);
        bundle.putBoolean("useGardazoEncryptMagstripeConfigure", true);
        if (this.posService.specialTime > 0){
            bundle.putBoolean("specialContact", true);
            bundle.putBoolean("specialMagstripe", true);
            bundle.putInt("specialContactTime", this.posService.specialTime);
            bundle.putInt("specialMagstripeTime", this.posService.specialTime);
        }else {
            bundle.putBoolean("specialContact", false);
            bundle.putBoolean("specialMagstripe", false);
        }

        int encryptMode = this.posService.getEncryptMode();
        Bundle encryptContact = this.buildContactEncryptConfig();
        Bundle encryptContactless = this.buildContactlessEncryptConfig();
        Bundle encryptMagstripe = this.buildMagstripeEncryptConfig();
        bundle.putBundle("encryptContact", encryptContact);
        bundle.putBundle("encryptContactless", encryptContactless);
        bundle.putBundle("encryptMagstripe", encryptMagstripe);
        bundle.putInt("transMode", encryptMode);
        bundle.putInt("openEncrypt", encryptMode);
        bundle.putBoolean("useFilter", true);// 是否保持tlv文件解析的时候把未存入的标签过滤
        bundle.putBoolean("pinBypass", this.posService.isPinBypass());// 是否允许绕过密码
        this.emvCoreManager.startTransaction(bundle, this.coreListener);
        this.cardReadControl.setSearchingCard(true);
        Tip.i("start waiting");
        this.posService.onRequestWaitingUser();
    }
    private class CoreListener extends IPosEmvCoreListener.Stub {
        private CoreListener() {
        }

        public void onEmvProcess(int transtype, Bundle bundle) {
            posService.onRequestDisplay(QPOSService.Display.PLEASE_WAIT);
            Tip.i("trade type = " + transtype);

            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                Iterator iterator = keys.iterator();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // 动态检测类型并输出值
                    Object value = bundle.get(key);
                    Tip.i(key + " : " + value + " (" + (value != null ? value.getClass().getName() : "null") + ")");

                }
            }



            transType = transtype;
            resultFields = new Hashtable<>();
            switch (transtype) {
                case 1:
                    pinRetryCount = 0;
                    posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, new Hashtable<>());
                    return;
                case 2:
                    Tip.i("trade type nfc= " + transtype);
                    pinRetryCount = 10;
                    cardReadControl.setContactlessActive(true);
                    if ("0000".equals(posService.getTerminalType())){
                        resultFields.put("formatID", "30");
                    }else {
                        resultFields.put("formatID", "32");
                    }
                    return;
                case 3:
                default:
                    return;
                case 4:
                    pinRetryCount = 10;
                    if ("0000".equals(posService.getTerminalType())){
                        resultFields.put("formatID", "30");
                    }else {
                        resultFields.put("formatID", "32");
                    }

                    byte[] encTrack1plain = bundle.getByteArray("track1");
                    if (encTrack1plain != null) {
                        Tip.d("encTrack plain1 length = " + encTrack1plain.length);
                        resultFields.put("track1Length", String.valueOf(new String(encTrack1plain).length()));
                    }

                    byte[] encTrack2plain = bundle.getByteArray("track2");
                    if (encTrack2plain != null) {
                        Tip.d("encTrack plain2 length = " + encTrack2plain.length);
                        resultFields.put("track2Length", String.valueOf(new String(encTrack2plain).length()));
                    }

                    byte[] encTrack3plain = bundle.getByteArray("track3");
                    if (encTrack3plain != null) {
                        Tip.d("encTrack plain3 length = " + encTrack3plain.length);
                        resultFields.put("track3Length", String.valueOf(new String(encTrack3plain).length()));
                    }
            }

        }

        public void onRequestInputPin(Bundle bundle) {
            Tip.i("onRequestInputPin -- ");
            PinpadConnection.getInstance().getExecutor().execute(() -> handlePinRequest(bundle));

        }

        private void handlePinRequest(Bundle bundle) {
            Tip.i("onRequestInputPin thread  = " + Thread.currentThread().getName());
            hsmManager = POIHsmManage.getDefault();
            pinListener = new PinEventListener();

            if (bundle.containsKey("pinEncrypt")) {
                pinEncrypt = bundle.getBoolean("pinEncrypt");
            }

            if (bundle.containsKey("pinCard")) {
                pinCardNumber = bundle.getString("pinCard");
            }

            if (bundle.containsKey("pinBypass")) {
                pinBypassAllowed = bundle.getBoolean("pinBypass");
            }

            if (bundle.containsKey("pinCounter")) {
                pinCounter = bundle.getInt("pinCounter");
            }

            if (bundle.containsKey("pinCardRandom")) {
                pinCardRandom = bundle.getByteArray("pinCardRandom");
            }

            if (bundle.containsKey("pinModule")) {
                pinModule = bundle.getByteArray("pinModule");
            }

            if (bundle.containsKey("pinExponent")) {
                pinExponent = bundle.getByteArray("pinExponent");
            }

            if (posService.getPinTimeout() != 0) {
                pinTimeoutMillis = posService.getPinTimeout() * 1000;
            }

            if (!posService.isPinBypass()) {
                allowedKeys = "4,5,6,7,8,9,10,11,12";
            } else {
                allowedKeys = "0,4,5,6,7,8,9,10,11,12";
            }

            int onPedPinRet = bundle.getInt("pinType", -1);
            if (onPedPinRet == 0) {
                offlinePin = true;
                verifyPlainPin();
            } else if (onPedPinRet == 2) {
                offlinePin = true;
                verifyCipherPin();
            } else if (onPedPinRet == 1) {
                offlinePin = false;
                getPinBlock();
            }
            if (!"P10".equals(Build.MODEL)){
                posService.onRequestPinEntry(offlinePin, pinCounter);
            }


        }

        public void onSecondTapCard() {
            posService.onRequestDisplay(QPOSService.Display.PlEASE_TAP_CARD_AGAIN);
        }

        public void onSelectApplication(List<String> apps, boolean full) {
            posService.setTradeState(D70POSService.EmvTradeState.WAITING);
            posService.onRequestSelectApplication(apps);
            while (posService.getTradeState() == D70POSService.EmvTradeState.WAITING) {
                try {
                    Thread.sleep(20L); // 避免 CPU 过载
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            Bundle result = posService.getSelectResult();
            emvCoreManager.onSetSelectResponse(result);
        }

        public void onRequestOnlineProcess(Bundle bundle) {
            Tip.i("onRequestOnlineProcess ==");

            try {
                if (bundle != null) {
                    Set<String> keys = bundle.keySet();
                    Iterator iterator = keys.iterator();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        // 动态检测类型并输出值
                        Object value = bundle.get(key);
                        Tip.i(key + " : " + value + " (" + (value != null ? value.getClass().getName() : "null") + ")");

                    }
                }



                int result = bundle.getInt("encryptResult", -31);
                if (result != -1) {
                    Tip.d("OnlineProcess Encrypt Result : " + result);
                }

                byte[] emvData = bundle.getByteArray("emvData");
                if (emvData != null) {
                    Tip.d("OnlineProcess Trans Data : " + Util.byteArray2Hex(emvData));
                }

                byte[] encryTrackData = bundle.getByteArray("encryptData");
                if (encryTrackData != null) {
                    Tip.d("Encrypt Data : " + Util.byteArray2Hex(encryTrackData));
                    TlvDecoder decoder = new TlvDecoder();
                    TlvData tlvData = decoder.decode(encryTrackData);
                    TlvEntry encry_track1 = tlvData.find(new TlvTag("DF30"));
                    TlvEntry encry_track2 = tlvData.find(new TlvTag("DF31"));
                    TlvEntry encry_track3 = tlvData.find(new TlvTag("DF36"));
                    TlvEntry trackksn = tlvData.find(new TlvTag("DF47"));

                    resultFields.put("trackksn", trackksn == null ? "" : trackksn.getValueString());

                    if (encry_track1 != null) {
                        encTrack1 = encry_track1.getHexValue();
                        Tip.d("encrypt result = " + encTrack1);
                        resultFields.put("encTrack1", encTrack1);
                    }else{
                        resultFields.put("track1Length", "");
                        resultFields.put("encTrack1", "");
                    }

                    if (encry_track2 != null) {
                        encTrack2 = encry_track2.getHexValue();
                        Tip.d("encrypt result = " + encTrack2);
                        resultFields.put("encTrack2", encTrack2);
                    }else{
                        resultFields.put("track2Length", "");
                        resultFields.put("encTrack2", "");
                    }

                    if (encry_track3 != null) {
                        encTrack3 = encry_track3.getHexValue();
                        Tip.d("encrypt result = " + encTrack3);
                        resultFields.put("encTrack3", encTrack3);
                    }else{
                        resultFields.put("track3Length", "");
                        resultFields.put("encTrack3", "");
                    }
                    resultFields.put("encTracks", encTrack2 + encTrack3);
                }
                if(transType == 4 || ("0000".equals(posService.getTerminalType()) && !(transType == 2))  ) {



                }else {
                   readTrackLengths();
                    resultFields.put("track1Length", track1Length);
                    resultFields.put("track2Length", track2Length);
                    if (encTrack2 == null){
                        encTrack2 = "";
                    }

                }

                bundle = new Bundle();
                if (transType == 2 || transType == 4) {
                    if (encryTrackData != null) {
                        posService.encryptedTrackTlv = buildEncryptedTrackTlv(encryTrackData, false, false);
                    } else {
                        posService.encryptedTrackTlv = "";
                    }
                    bundle.putInt("outAuthRespCode", OnlineResult.APPROVE.type);
                } else {
                    if (emvData != null) {
                        String arqc;
                        if ("0000".equals(posService.getTerminalType())){
                            String emvTlv = buildTagString(emvData);
                            String trackTlv = buildEncryptedTrackTlv(encryTrackData, true, true);
                            arqc = emvTlv + trackTlv;
                        }else {
                             arqc = buildTrackData(emvData, encryTrackData);
                        }
                        onlineResult = OnlineResult.WAITING;
                        posService.onRequestOnlineProcess(arqc);
                        while (onlineResult == OnlineResult.WAITING) {
                            try {
                                Thread.sleep(20L);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        bundle = onlineResponse;

                    } else {
                        bundle.putInt("outAuthRespCode", OnlineResult.FAIL.type);
                    }
                }
                emvCoreManager.onSetOnlineResponse(bundle);

            } catch (Exception e) {
                Tip.i("transaction online error = " + e);
                Bundle failBundle = new Bundle();
                failBundle.putInt("outAuthRespCode", OnlineResult.FAIL.type);
                emvCoreManager.onSetOnlineResponse(failBundle);
            }
        }

        public void onTransactionResult(int transactionResult, Bundle bundle) {
            Tip.i("transaction result = " + transactionResult);
            cardReadControl.setActive(false);
            byte[] emvData;
            try {
                if (bundle != null) {
                    Set<String> keys = bundle.keySet();
                    Iterator iterator = keys.iterator();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        // 动态检测类型并输出值
                        Object value = bundle.get(key);
                        Tip.i(key + " : " + value + " (" + (value != null ? value.getClass().getName() : "null") + ")");

                    }
                }


                int result = bundle.getInt("encryptResult", -31);
                if (result != -1) {
                    Tip.d("Encrypt Result : " + result);
                }

                if (result == 65235) {
                    posService.onError(QPOSService.Error.COMM_ERROR);
                    return;
                }

                if (result == -9) {
                    posService.onError(QPOSService.Error.EMV_APP_CFG_ERROR);
                    return;
                }

                emvData = bundle.getByteArray("emvData");
                byte[] encryData = bundle.getByteArray("encryptData");
                if (encryData != null) {
                    Tip.i("Encrypt Data : " + Util.byteArray2Hex(encryData));
                }

                String strName;
                if (emvData != null) {
                    Tip.d("Trans Data : " + Util.byteArray2Hex(emvData));
                    List<TlvItem> tlvItems = TlvUtil.parseList(Util.byteArray2Hex(emvData));
                    if (tlvItems != null) {
                        if (TlvUtil.findTag(tlvItems, "5F24") != null) {
                            strName = TlvUtil.findTag(tlvItems, "5F24").value;
                            resultFields.put("expiryDate", strName);
                        } else {
                            resultFields.put("expiryDate", "");
                        }

                        if (TlvUtil.findTag(tlvItems, "5F20") != null) {
                            strName = TlvUtil.findTag(tlvItems, "5F20").value;
                            resultFields.put("cardholderName", Util.convertHexToString(strName));
                        } else {
                            resultFields.put("cardholderName", "");
                        }

                        if (encryData != null) {
                            EmvCard emvCard = new EmvCard(encryData);
                            if (null != emvCard.getCardNumber()) {
                                resultFields.put("maskedPAN", Util.convertHexToString(emvCard.getCardNumber()).toUpperCase().replace('*', 'X'));
                            }
                            if (null != emvCard.getCardHolderName()) {
                                Tip.i("name = " + emvCard.getCardHolderName());
                                resultFields.put("cardholderName", emvCard.getCardHolderName());
                            }

                            if (null != emvCard.getCardExpireDate()) {
                                Tip.i("getCardExpireDate = " + emvCard.getCardExpireDate() + " year = " + emvCard.getCardExpireDate().getYear() + " month = " + emvCard.getCardExpireDate().getMonth());
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(emvCard.getCardExpireDate());
                                int year = calendar.get(Calendar.YEAR);
                                String year2 = String.valueOf(year).substring(2);
                                int monthInt = calendar.get(Calendar.MONTH) + 1;
                                String month;
                                if (monthInt < 10) {
                                    month = "0" + monthInt;
                                } else {
                                    month = String.valueOf(monthInt);
                                }
                                resultFields.put("expiryDate", year2 + month);
                            }
                            if (null != emvCard.getServiceCode()) {
                                Tip.i("getServiceCode = " + emvCard.getServiceCode());
                                resultFields.put("serviceCode", emvCard.getServiceCode());
                            }
                        }
                    }
                }

                byte[] script = bundle.getByteArray("scriptResult");
                if (script != null) {
                    Tip.d("Script Result : " + Util.byteArray2Hex(script));
                }

                if (transactionResult == -33) {
                    posService.onError(QPOSService.Error.CMD_TIMEOUT);
                    return;
                }

                if (transactionResult == -32) {
                    posService.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
                    return;
                }

                if (transactionResult == -13) {
                    posService.onDoTradeResult(QPOSService.DoTradeResult.PLS_SEE_PHONE, new Hashtable<>());
                    return;
                }

                if (transactionResult == -9) {
                    posService.onError(QPOSService.Error.AID_NOT_FOUND);
                    return;
                }
                byte[] encrypt_trackV;
                switch (transactionResult) {
                    case -6:
                        posService.onDoTradeResult(QPOSService.DoTradeResult.TRY_ANOTHER_INTERFACE, new Hashtable<>());
                        return;
                    case -5:
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.MULTIPLE_CARDS);
                        return;
                    case -4:
                        if (transType == 2) {
                            posService.onRequestTransactionResult(QPOSService.TransactionResult.NFC_TERMINATED);
                        } else {
                            posService.onRequestTransactionResult(QPOSService.TransactionResult.FALLBACK);
                        }
                        return;
                    case -3:
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
                        return;
                    case -2:
                        posService.onError(QPOSService.Error.CMD_TIMEOUT);
                        return;
                    case -1:
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
                        return;
                    default:
                        if (transactionResult == 1 || transactionResult == 2) {
                            encrypt_trackV = encryData;
                            if (transType == 2) {
                                posService.onDoTradeResult(QPOSService.DoTradeResult.NFC_ONLINE, resultFields);
                                return;
                            }

                            if (transType == 4) {
                                posService.onDoTradeResult(QPOSService.DoTradeResult.MCR, resultFields);
                                return;
                            }

                            if ("0000".equals(posService.getTerminalType()) && encrypt_trackV != null){
                                String emvTlv = buildTagString(emvData);
                                String trackTlv = buildEncryptedTrackTlv(encrypt_trackV, true, false);
                                posService.onRequestBatchData(emvTlv + trackTlv);
                                posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
                            }else {
                                String value = buildTagString(emvData);
                                posService.onRequestBatchData(value);
                                posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
                            }


                            return;
                        }

                        if (transactionResult == 3) {
                            if (emvData != null && transType == 1) {
                                posService.onDeclinedIccData(Util.byteArray2Hex(emvData));
                            }

                            posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                            return;
                        } else {
                            if (transactionResult == 4 || transactionResult == 5) {
                                encrypt_trackV = encryData;
                                if (transType == 2) {
                                    posService.onDoTradeResult(QPOSService.DoTradeResult.NFC_ONLINE, resultFields);
                                    return;
                                }

                                if (transType == 4) {
                                    posService.onDoTradeResult(QPOSService.DoTradeResult.MCR, resultFields);
                                    return;
                                }

                                if ("0000".equals(posService.getTerminalType()) && encrypt_trackV != null){
                                    String emvTlv = buildTagString(emvData);
                                    String trackTlv = buildEncryptedTrackTlv(encrypt_trackV, true, false);
                                    posService.onRequestBatchData(emvTlv + trackTlv);
                                    posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
                                }else {
                                    String value = buildTagString(emvData);
                                    posService.onRequestBatchData(value);
                                    posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
                                }


                                return;
                            }
                            posService.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
                        }
                }
            } catch (Exception e) {
                Tip.i("transaction result error = " + e);
                posService.onError(QPOSService.Error.UNKNOWN);
            }

        }

        public void onKernelType(int kernelType) {
            Tip.i("onKernelType = " + kernelType);
        }

        public void onConfirmCardInfo(int transtype, Bundle bundle) {
            Tip.i(" onConfirmCardInfo = " + transtype);
            byte[] kernelValue;
            int i = transType;
            Bundle bundle_response = new Bundle();
            if (transtype == 1) {
                bundle_response.putString("amount", "11");
                bundle_response.putString("amountOther", "22");
            } else if (transtype == 0) {
                bundle_response.putBoolean("confirm", true);
            } else if (transtype == 2) {
                bundle_response.putBoolean("confirm", true);
            } else if (transtype == 17) {
                byte[] responseData = bundle.getByteArray("data");
                Tip.i("read recore = " + Util.byteArray2Hex(responseData));
                String[] tag = new String[]{"4F", "50", "87", "9F12", "9F08", "5F20", "5F25", "5F28", "9F45"};
                kernelValue = emvCoreManager.getKernel(tag);
                if (kernelValue != null) {
                    Tip.d("GetKernel1:" + Util.byteArray2Hex(kernelValue));
                }
                bundle_response.putByteArray("tlv", new byte[0]);
            } else if (transtype == 64) {
                Tip.i("CMD_CARD_READ_SUCCESS");
                cardReadControl.setCardReadSuccess(true);
                try {
                    Thread.sleep(500);
                    cardReadControl.setActive(false);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return;
            } else if (transtype == 49) {
                bundle_response.putByteArray("tlv", new byte[0]);
                emvCoreManager.onSetCardInfoResponse(bundle_response);
                return;
            }else if (transtype == 48){
                Tip.i("CMD_SELECT_AFTER");
                return;
            }else if (transtype == 18) {
                bundle_response.putByteArray("tlv", new byte[0]);
            }  else if (transtype == 19) {
                bundle_response.putByteArray("tlv", new byte[0]);
            }else if (transtype == 32) {
                byte[] value = bundle.getByteArray("data");
                ActivityHelper.processCardData(value);
                return;
            }
            else {
                bundle_response.putByteArray("tlv", new byte[0]);
            }
            emvCoreManager.onSetCardInfoResponse(bundle_response);
        }
    }
 private void readTrackLengths() {
        TlvDecoder decoder = new TlvDecoder();
        // 读第一道
        byte[] kernelValue1 = this.emvCoreManager.getKernel(new String[]{"56"});
        if (kernelValue1 != null) {
            Tip.i("GetKernel track1:" + Util.byteArray2Hex(kernelValue1));
            TlvData tlvData = decoder.decode(kernelValue1);
            TlvEntry value = tlvData.find(new TlvTag("56"));
            if (value != null) {
                this.track1Length = value.getHexValue().length() + "";
            }
        }

        // 读第二道
        byte[] kernelValue2 = this.emvCoreManager.getKernel(new String[]{"57"});
        if (kernelValue2 != null) {
            Tip.i("GetKernel track2:" + Util.byteArray2Hex(kernelValue2));
            TlvData tlvData = decoder.decode(kernelValue2);
            TlvEntry value = tlvData.find(new TlvTag("57"));
            if (value != null) {
                this.track2Length = value.getHexValue().length() + "";
            }
        }
    }

    private String buildTrackData(byte[] kernelValue, byte[] enc_message) {
        StringBuffer tlvBuilder = new StringBuffer(); // 用于构建拼接的TLV字符串
        TlvDecoder decoder = new TlvDecoder();

        TlvData tlvData1 = decoder.decode(kernelValue);
        TlvData tlvData2 = decoder.decode(enc_message);

        int len;
        String p201Name = tlvData1.find(new TlvTag("5F24")) == null ? "" : tlvData1.find(new TlvTag("5F24")).getHexValue();
        String service_code_1 = tlvData1.find(new TlvTag("5F30")) == null ? "" : tlvData1.find(new TlvTag("5F30")).getHexValue();
        String mTrack1SubStr = "";
        String trackiccName = tlvData1.find(new TlvTag("5F20")) == null ? "" : tlvData1.find(new TlvTag("5F20")).getHexValue();
        String sequence_number = tlvData1.find(new TlvTag("5F34")) == null ? "" : tlvData1.find(new TlvTag("5F34")).getHexValue();
        String trackdate = tlvData1.find(new TlvTag("5F24")) == null ? "" : tlvData1.find(new TlvTag("5F24")).getHexValue();
        String isotrack1 = "";

        if (kernelValue != null) {
            isotrack1 = Util.byteArray2Hex(kernelValue);
            len = isotrack1.length() / 2;
            tlvBuilder.append(Util.intToHexStr2(len)).append(isotrack1);
        }

        if (encTrack1 == null || "".equals(encTrack1)) {
            tlvBuilder.append("00");
        } else {
            len = encTrack1.length() / 2;
            tlvBuilder.append(Util.intToHexStr2(len)).append(encTrack1);
        }

        if (encTrack2 == null || "".equals(encTrack2)) {
            tlvBuilder.append("00");
        } else {
            len = encTrack2.length() / 2;
            tlvBuilder.append(Util.intToHexStr2(len)).append(encTrack2);
        }

        tlvBuilder.append("00");
        String formatid = "32";
        tlvBuilder.append("023332");

        String pan = "";
        if (tlvData2.find(new TlvTag("DF33")) != null) {
            pan = tlvData2.find(new TlvTag("DF33")).getHexValue();
            Tip.i("pan = " + pan);
            len = pan.length() / 2;
            String hexStr = Util.intToHexStr2(len);
            tlvBuilder.append(hexStr).append(pan);
        }

        if (p201Name.length() > 0) {
            len = p201Name.length() / 2;
            String hexStr = Util.intToHexStr2(len);
            tlvBuilder.append(hexStr).append(p201Name);
        }

        if (!TextUtils.isEmpty(service_code_1)) {
            len = service_code_1.length() / 2;
            String hexStr = Util.intToHexStr2(len);
            tlvBuilder.append(hexStr).append(service_code_1);
        }

        if (!trackiccName.isEmpty()) {
            len = trackiccName.length() / 2;
            String hexStr = Util.intToHexStr2(len);
            tlvBuilder.append(hexStr).append(trackiccName);
        }

        String mTrack2Sub;
        if (this.pinBlockHex != null) {
            mTrack2Sub = this.pinBlockHex;
            len = mTrack2Sub.length() / 2;
            String hexStr = Util.intToHexStr2(len);
            tlvBuilder.append(hexStr).append(mTrack2Sub);
        }

        if (this.pinKsnHex != null) {
            mTrack2Sub = this.pinKsnHex;
            len = mTrack2Sub.length() / 2;
            String hexStr = Util.intToHexStr2(len);
            tlvBuilder.append(hexStr).append(mTrack2Sub);
        }

        if (!TextUtils.isEmpty(trackdate)) {
            len = trackdate.length() / 2;
            String hexStr = Util.intToHexStr2(len);
            tlvBuilder.append(hexStr).append(trackdate);
        }

        this.trackData.put("formatID", formatid);
        if (pan == "") {
            this.trackData.put("maskedPAN", "");
        } else {
            this.trackData.put("maskedPAN", Util.convertHexToString(pan).replace("*", "0"));
        }

        this.trackData.put("expiryDate", trackdate);
        this.trackData.put("cardholderName", Util.convertHexToString(trackiccName));
        this.trackData.put("serviceCode", service_code_1);
        this.trackData.put("track1Length", track1Length + "");
        this.trackData.put("track2Length", track2Length + "");
        this.trackData.put("track3Length", track3Length + "");
        this.trackData.put("encTracks", encTrack2 + encTrack3);
        this.trackData.put("encTrack1", encTrack1 == null ? "" : encTrack1 + "");
        this.trackData.put("encTrack2", encTrack2 == null ? "" : encTrack2 + "");
        this.trackData.put("encTrack3", encTrack3 == null ? "" : encTrack3 + "");
        this.trackData.put("pinBlock", this.pinBlockHex == null ? "" : this.pinBlockHex);
        this.trackData.put("iccdata", Util.byteArray2Hex(kernelValue));
        this.trackData.put("iccCardAppexpiryDate", p201Name);
        this.trackData.put("trackksn", "");
        this.trackData.put("pinKsn", this.pinKsnHex == null ? mTrack1SubStr : this.pinKsnHex);

        return tlvBuilder.toString();
    }


    private String buildTagString(byte[] kernelValue) {
        StringBuffer tlvBuilder = new StringBuffer();
        TlvDecoder decoder = new TlvDecoder();
        TlvData tlvData = decoder.decode(kernelValue);


        int len;
        for (int i = 0; i < this.tagList.length; ++i) {
            TlvEntry value = tlvData.find(new TlvTag(this.tagList[i]));
            if (value != null) {
                tlvBuilder.append(this.tagList[i]);
                len = value.getHexValue().length() / 2;
                String httmp = Util.intToHexStr2(len);
                tlvBuilder.append(httmp);
                tlvBuilder.append(value.getHexValue());
            }
        }
        return tlvBuilder.toString();
    }

    /**
     * 构建加密磁道及卡号 TLV 数据
     *
     * @param message    加密数据
     * @param combineTlv 是否拼接卡号 TLV
     * @param hasPIN     是否包含 PIN 相关数据
     * @return 构建好的 响应数据
     */
    private String buildEncryptedTrackTlv(byte[] message, boolean combineTlv, boolean hasPIN) {
        List<TlvItem> result = null;
        // 解析 message 为 TLV 格式
        result = TlvUtil.parseList(Util.byteArray2Hex(message));

        if (result == null) {
            return "";
        }

        // 从解析后的 TLV 中提取相关数据
        TlvItem encTrack2 = TlvUtil.findTag(result, "DF37");
        TlvItem sequence_number = TlvUtil.findTag(result, "DF34");
        TlvItem pan = TlvUtil.findTag(result, "DF33");
        String track2Tlv = "";
        String panTlv = "";
        String track2 = "";
        String seq_no = "";
        String ksn = "";
        String pinBlock = "";

        // "0000" 类型: 拼接各 TLV 字段
        if ("0000".equals(this.posService.getTerminalType())) {
            // 处理 encTrack2 (DF37)，序列号与 PAN 仅在其存在时处理
            if ((encTrack2 != null) && (encTrack2.value != null)) {
                track2 = encTrack2.value;
                String len = track2.toUpperCase();
                String trackLenHex = Util.intToHexStr2(len.length() / 2);
                if (trackLenHex.length() == 2) {
                    trackLenHex = "81" + trackLenHex;
                } else {
                    trackLenHex = "82" + trackLenHex;
                }
                track2Tlv = "C2" + trackLenHex + len;

                // 处理序列号 (DF34)
                if (sequence_number != null && sequence_number.value != null) {
                    String sn = Util.convertHexToString(sequence_number.value).toUpperCase();
                    seq_no = "C0" + Util.intToHexStr2(sn.length() / 2).toUpperCase() + sn;
                }

                // 处理 PAN (DF33)
                if (pan != null && pan.value != null) {
                    String panInfo = Util.convertHexToString(pan.value).toUpperCase().replace('*', 'F');
                    this.resultFields.put("maskedPAN", panInfo);
                    if (combineTlv) {
                        if ((panInfo.length() % 2) != 0) {
                            panInfo += "F";
                        }
                        String panLen = Util.intToHexStr2(panInfo.length() / 2).toUpperCase();
                        panTlv = "C4" + panLen + panInfo;
                    }
                }
            }

            // 处理 KSN 和 PIN Block
            if (this.pinKsnHex != null && this.pinBlockHex != null && hasPIN) {
                String len = Util.intToHexStr2(this.pinKsnHex.length() / 2);

                ksn = "C1" + len + this.pinKsnHex;
                len = Util.intToHexStr2(this.pinBlockHex.length() / 2);
                pinBlock = "C7" + len + this.pinBlockHex;
            }
        } else {
            if ((encTrack2 == null) || (encTrack2.value == null)) {
                return "";
            }
            track2Tlv = encTrack2.value;
            return track2Tlv.toUpperCase();
        }

        // 拼接所有字段
        String pbocData = panTlv + ksn + pinBlock + seq_no + track2Tlv;
        return pbocData;
    }


    private void sendPinResult(int result, int pinEntryCounter) {
        posService.onPinKeyInput(-1);
        Bundle pinResult = new Bundle();
        pinResult.putInt("outPinVerifyResult", result);
        pinResult.putInt("outPinTryCounter", pinEntryCounter);
        POIEmvCoreManager coreManager = POIEmvCoreManager.getDefault();
        coreManager.onSetPinResponse(pinResult);
    }

    protected Hashtable<String, String> buildTlvFields(String respTlvData) {
        if ("0000".equals(posService.getTerminalType())){
            Hashtable<String, String> resultFields = new Hashtable<>();
            resultFields.put("tlv", respTlvData);
            return resultFields;
        }else {
            // 返回已收集的磁道数据
            return this.trackData;
        }

    }
    private void handlePinBlock(byte[] byteBlock, byte[] ksn) {
        Bundle pinResult = new Bundle();
        pinResult.putInt("outPinVerifyResult", 0);
        pinResult.putInt("outPinTryCounter", 0);
        if (byteBlock != null) {
            this.pinBlockHex = Util.byteArray2Hex(byteBlock);
            pinResult.putByteArray("outPinBlock", byteBlock);
            if (this.transType == 2) { //非接
                resultFields.put("pinBlock", Util.byteArray2Hex(byteBlock));
            } else if (this.transType == 4) { // 刷卡
                resultFields.put("pinBlock", Util.byteArray2Hex(byteBlock));
            }
        } else {
           resultFields.put("pinBlock", "");
        }
        posService.onPinKeyInput(-1);
        if (ksn != null) {
            this.pinKsnHex = Util.byteArray2Hex(ksn);
            Tip.e("KSN " + Util.byteArray2Hex(ksn));
            resultFields.put("pinKsn", Util.byteArray2Hex(ksn));
        } else {
            resultFields.put("pinKsn", "");
        }
        POIEmvCoreManager coreManager = POIEmvCoreManager.getDefault();
        coreManager.onSetPinResponse(pinResult);
    }

    private class PinEventListener implements POIHsmManage.EventListener {
        @Override
        public void onKeyboardInput(POIHsmManage manage, int key) {
            Tip.i("onKeyboardInput ==" + key);
            if (key <= 12){
                posService.onPinKeyInput(key);
            }
        }

        @Override
        public void onKeyboardShow(POIHsmManage manage, byte[] keys, int mode) {
            List<String> keyval = new ArrayList<>();

            if (keys.length > 0) {

                Tip.i("show keys = " + Util.byteArray2Hex(keys));

                for(int index = 0, len = keys.length;  index < len; ++index) {
                    String result = String.valueOf(keys[index] - 48);
                    if (Integer.valueOf(result) >= 0) {
                        keyval.add("0" + result);
                    } else if ("-21".equals(result)) {
                        keyval.add("0D");
                    } else if ("-35".equals(result)) {
                        keyval.add("0F");
                    } else if ("-40".equals(result)) {
                        keyval.add("0E");
                    }
                }
            }
            posService.setTradeState(D70POSService.EmvTradeState.WAITING);
            posService.onRequestPinKeyboard(keyval, pinCounter);
            while (posService.getTradeState() == D70POSService.EmvTradeState.WAITING) {
                try {
                    Thread.sleep(20L); // 避免 CPU 过载
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            if (posService.getKeyLayout() != null){
                hsmManager.PedSetKeyLayout(posService.getKeyLayout(), 0);
            }

        }

        public void onError(POIHsmManage manage, int event, int errorCode) {
            Tip.i("pin onerror = " + errorCode);
            switch(errorCode) {
                case 65231:
                    if (pinBypassAllowed) {
                        if (pinRetryCount == 0) {
                            sendPinResult(1, 0);
                        } else {
                            handlePinBlock(Util.parseHex(""), (byte[])null);
                        }
                    } else {
                        sendPinResult(1, 0);
                    }
                    hsmManager.unregisterListener(pinListener);
                    break;
                default:
                    sendPinResult(1, 0);
                    hsmManager.unregisterListener(pinListener);
                    break;
                case 65235:
                    Tip.i("The terminal did not write the PIN key. Please check.");
                    sendPinResult(4, 0);
                    hsmManager.unregisterListener(pinListener);
                    break;
                case 65532:
                    Tip.i("The terminal triggers a security check.");
                    sendPinResult(4, 0);
                    hsmManager.unregisterListener(pinListener);
                    break;
                case 65533:
                    Tip.i("pin onerror here= ");
                    sendPinResult(5, 0);
                    hsmManager.unregisterListener(pinListener);
                    break;
                case 65535:
                    sendPinResult(6, 0);
                    hsmManager.unregisterListener(pinListener);
            }

        }

        public void onInfo(POIHsmManage manage, int what, int extra) {
            Tip.i("pin event info = " + what + extra);
        }

        public void onPedPinBlockRet(POIHsmManage manage, int ret, byte[] data) {
            Tip.i("onPedPinBlockRet ==");
            byte pinBlockLen = data[0];
            if (pinBlockLen != 0) {
                byte[] pinBlock = new byte[pinBlockLen];
                System.arraycopy(data, 1, pinBlock, 0, pinBlockLen);
                if (data.length > pinBlockLen + 1) {
                    byte[] pinRedExt = new byte[data[pinBlockLen + 1]];
                    System.arraycopy(data, pinBlockLen + 2, pinRedExt, 0, data[pinBlockLen + 1]);
                    handlePinBlock(pinBlock, pinRedExt);
                } else {
                    handlePinBlock(pinBlock, null);
                }

                hsmManager.unregisterListener(pinListener);
            }

        }

        public void onHwSensorTriggered(POIHsmManage manage, int ret, byte[] data, byte[] extra) {
        }

        public void onHwSelfCheckRet(POIHsmManage manage, int ret, int status) {
        }

        public void onPedKeyManageRet(POIHsmManage manage, int ret) {
        }

        public void onPedVerifyPin(POIHsmManage manage, int ret, byte[] data) {
            Tip.i("onPedVerifyPin ==");
            if (ret != 134 && ret != 135) {
                sendPinResult(1, 0);
            } else {
                int retCode = data[1];
                if (retCode < 0) {
                    retCode += 256;
                }

                int sw1 = data[2];
                if (sw1 < 0) {
                    sw1 += 256;
                }

                if (retCode == 144 && sw1 == 0) {
                    handlePinBlock((byte[])null, (byte[])null);
                } else if (retCode == 99 && (sw1 & 192) == 192) {
                    int counter = sw1 & 15;
                    if (counter == 0) {
                        sendPinResult(2, 0);
                    } else {
                        sendPinResult(3, counter);
                    }
                } else if (retCode == 105 && (sw1 == 131 || sw1 == 132)) {
                    sendPinResult(2, 0);
                } else {
                    sendPinResult(1, 0);
                }
            }
            posService.setTradeState(D70POSService.EmvTradeState.SET);
            hsmManager.unregisterListener(pinListener);

        }
    }
    protected enum OnlineResult {
        APPROVE(0, "Approve"),
        FAIL(1, "Fail"),
        DENIAL(2, "Denial"),
        REFER_TO_CARD_ISSUER(3, "Refer To Card Issuer"),
        COMPLETE(0, "COMPLETE"),
        WAITING(0, "WAITING");

        private final int type;
        private final String name;

        private OnlineResult(int type, String name) {
            this.type = type;
            this.name = name;
        }
    }
    static class PanFormatter {
        PanFormatter() {
        }

        static String formatPan(String s) {
            return "0000" + panDigits(s);
        }

        static String panDigits(String s) {
            return fitLeft(fitRight(s, 13), 12);
        }

        static String leftPad(String s, int n) {
            s = s.trim();
            StringBuilder sb = new StringBuilder(n);

            for(int padCount = n - s.length(); padCount-- > 0; sb.append('\u0000')) {
            }

            sb.append(s);
            return sb.toString();
        }

        static String fitLeft(String s, int n) {
            return s.length() > n ? s.substring(0, n) : (s.length() < n ? leftPad(s, n) : s);
        }

        static String fitRight(String s, int n) {
            return s.length() > n ? s.substring(s.length() - n) : (s.length() < n ? leftPad(s, n) : s);
        }
    }
}
