/*
 * Drives one card transaction at a time through the device's remote EMV, PIN-pad and transaction
 * services, and reports each stage back to the owning SmartQPOSService. startTrans resets the
 * per-transaction state and opens the session with a listener. That listener's callbacks record
 * the card interface, build TLV or track payloads, start PIN entry and turn the service's result
 * codes into trade or transaction results. PIN entry runs through a shared PIN listener whose
 * results feed the fields read by buildOnlineData and buildMagData. Two callbacks block their
 * thread, polling every 20 ms, until the service leaves the WAITING state.
 */
package com.gardazo.xpos.gardazoSmartPOSServiceWrapper;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.gardazo.sdkdevservice.aidl.constant.SDKDevConstant;
import com.gardazo.sdkdevservice.aidl.emv.SDKCardLoadLog;
import com.gardazo.sdkdevservice.aidl.emv.SDKCardTransLog;
import com.gardazo.sdkdevservice.aidl.emv.SDKEmv;
import com.gardazo.sdkdevservice.aidl.emv.SDKEmvTransListener;
import com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener;
import com.gardazo.sdkdevservice.aidl.ped.SDKPed;
import com.gardazo.sdkdevservice.aidl.trans.SDKTrans;
import com.gardazo.xpos.QPOSService.Display;
import com.gardazo.xpos.QPOSService.DoTradeResult;
import com.gardazo.xpos.QPOSService.Error;
import com.gardazo.xpos.QPOSService.TransactionResult;
import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.gardazoSmartPOSServiceWrapper.SmartQPOSService.EmvTradeState;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Holds mutable per-transaction state shared by the transaction listener, the PIN listener and the
 * payload builders, so only one transaction should run per instance at a time.
 */
public class EmvTransactor {
    /**
     * PIN try count from the latest PIN request; sent to the PIN pad and to updateKeyboardButtons.
     */
    private int tryNum;
    private String cardNo;
    /**
     * Key index given to startTrans, reused by startPinEntry; startPinEntryForCard takes its own
     * key id instead.
     */
    private int keyIndex;

    private SDKEmv emvService;
    public SDKPed pedService;
    private SDKTrans transService;
    private SmartQPOSService posService;
    private String pinKsn;
    private String pinBlock;
    /**
     * PIN block from PIN types 3 and 4, kept apart from pinBlock and emitted as its own C9
     * element.
     */
    private String newPinBlock;
    /**
     * True when the current PIN request is offline; buildOnlineData then leaves out the PIN
     * elements.
     */
    private boolean offline;
    /**
     * Masked PAN from the latest online request; onTransFinish falls back to it when its own
     * bundle has none.
     */
    private String maskedPan;
    /**
     * PIN type from onRequestPinByType, 0 after startTrans; values 3 and 4 send the next PIN
     * result to newPinBlock.
     */
    private int pinType;

    /**
     * Online data built when a contact transaction finishes with an error; handleResultCode
     * forwards it for codes -13 and -14.
     */
    private String onlineData;


    /**
     * Fields reported with trade results; replaced with an empty table by each startTrans and
     * filled by buildMagData and PIN success.
     */
    private Hashtable<String, String> resultFields = new Hashtable<>();
    /**
     * Fields from the last buildTrackData call, returned by getFields; null until the first build.
     */
    private Hashtable<String, String> trackFields;
    protected String reversalData;


    /**
     * Card interface code from onStopCheckCard (1, 2 or 4 are tested), which picks the branch in
     * onTransFinish, onRequestOnline and handleResultCode.
     */
    private int checkCardType;

    /**
     * Set only by startPinEntryForCard, so that the next PIN success is also reported through
     * notifyPinResult; cleared after that report.
     */
    private boolean pinPending;
    /**
     * EMV tag identifiers copied by buildTagData; their order here is the order of the output.
     */
    private String[] emvTags = {
            "5F20", "9F16", "9F4E", "8E", "5F25", "4F", "9F07", "9F0D",
            "9F0E", "9F0F", "9F39", "9B", "5F28", "9F4C", "50", "9F06",
            "9F21", "9F12", "9F11", "5F24", "9A", "9F02", "9F03", "9F34",
            "5F30"};

    /**
     * Services are fetched only when the device service is bound; otherwise all three stay null
     * and most later calls cannot proceed. A failure while fetching them is reported as
     * REMOTE_SERVICE_EXCEPTION instead of being thrown.
     */
    protected EmvTransactor(SmartQPOSService service) {
        this.posService = service;
        try {
            if (service.deviceService != null) {
                emvService = service.getEmv();
                pedService = service.getPed();
                transService = service.getTrans();
            }
        } catch (Exception e) {
            service.onError(Error.REMOTE_SERVICE_EXCEPTION);
        }

    }

    /**
     * Aborts without telling the POS service that the trade was cancelled; abortAndReset is the
     * variant that also notifies.
     */
    protected void abort() {
        try {
            if (null != transService)
                transService.abortTrans();
        } catch (RemoteException e) {
            posService.onError(Error.REMOTE_SERVICE_EXCEPTION);
        } catch (NullPointerException e) {

        }
    }


    /**
     * Passes the chosen AID back to the service with index 0; does nothing if the transaction
     * service was never obtained.
     */
    protected void selectApp(String AID) throws RemoteException {
        if (null != transService)
            transService.importAppSelection(0, AID);
    }

    /**
     * Builds a hex string of length-prefixed fields, where each prefix is Util.intToHexStr2 of the
     * byte count (hex characters / 2). It also replaces trackFields with a fresh table of the same
     * values for getFields.
     */
    private String buildTrackData(Bundle bundle) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        this.trackFields = result;
        StringBuilder trackBuilder = new StringBuilder();
        String iccTlv = bundle.getString("arqcData");
        // ICC data is optional; when present, a 40-character hex string gets the prefix for 20
        // bytes.
        if (iccTlv != null) {
            trackBuilder.append(Util.intToHexStr2(iccTlv.length() / 2)).append(iccTlv);
        }
        String track1Cipher = bundle.getString("encTrack1");
        int track1Length = bundle.getInt("track1Length");
        // Unlike the other fields, each track always writes its length prefix, using the bundle's
        // int (0 when absent) and not the cipher's length; the cipher follows only when present.
        trackBuilder.append(Util.intToHexStr2(track1Length));
        if (track1Cipher != null) {
            trackBuilder.append(track1Cipher);
        }
        String track2Cipher = bundle.getString("encTrack2");
        int track2Length = bundle.getInt("track2Length");
        trackBuilder.append(Util.intToHexStr2(track2Length));
        if (track2Cipher != null) {
            trackBuilder.append(track2Cipher);
        }
        String track3Cipher = bundle.getString("encTrack3");
        int track3Length = bundle.getInt("track3Length");
        trackBuilder.append(Util.intToHexStr2(track3Length));
        if (track3Cipher != null) {
            trackBuilder.append(track3Cipher);
        }
        // Adds the encryption-mode element: "02" plus the PED's mode when it has one, otherwise a
        // fixed value chosen by key structure. If the PED call throws, only "00" is written.
        try {
            if (pedService.getEncryptionMode() != null) {
                trackBuilder.append("02" + pedService.getEncryptionMode());
            } else if (pedService.getKeyStruct() == 0) {
                trackBuilder.append("020000");
            } else {
                trackBuilder.append("020002");
            }
        } catch (Exception e) {
            trackBuilder.append("00");
        }
        String pan = bundle.getString("maskedPAN");
        if (pan != null) {
            // Mask characters become 'F' before the length is taken, so the string remains hex; a
            // 16-character masked PAN gives a length of 8.
            pan = pan.replace('*', 'F');
            trackBuilder.append(Util.intToHexStr2(pan.length() / 2)).append(pan);
        }
        String expiry = bundle.getString("expiryDate");
        if (expiry != null) {
            trackBuilder.append(Util.intToHexStr2(expiry.length() / 2)).append(expiry);
        }
        String serviceCode = bundle.getString("serviceCode");
        if (serviceCode != null && !TextUtils.isEmpty(serviceCode)) {
            trackBuilder.append(Util.intToHexStr2(serviceCode.length() / 2)).append(serviceCode);
        }
        String cardHolderName = bundle.getString("cardholderName");
        if (cardHolderName != null && !cardHolderName.isEmpty()) {
            trackBuilder.append(Util.intToHexStr2(cardHolderName.length() / 2)).append(cardHolderName);
        }
        // PIN block and PIN KSN come from the PIN listener, so they appear only if PIN entry
        // finished before the online request.
        if (pinBlock != null) {
            trackBuilder.append(Util.intToHexStr2(pinBlock.length() / 2)).append(pinBlock);
        }
        String trackKsn = bundle.getString("trackksn");
        if (trackKsn != null && !TextUtils.isEmpty(trackKsn)) {
            trackBuilder.append(Util.intToHexStr2(trackKsn.length() / 2)).append(trackKsn);
        }
        if (pinKsn != null) {
            trackBuilder.append(Util.intToHexStr2(pinKsn.length() / 2)).append(pinKsn);
        }
        String iccCardAppExpDate = bundle.getString("iccCardAppexpiryDate");
        if (!TextUtils.isEmpty(iccCardAppExpDate)) {
            trackBuilder.append(Util.intToHexStr2(iccCardAppExpDate.length() / 2)).append(iccCardAppExpDate);
        }
        this.trackFields.put("formatID", getFormatId());
        // Missing values are stored as empty strings so readers of trackFields never get null.
        trackFields.put("maskedPAN", pan == null ? "" : pan);
        trackFields.put("expiryDate", expiry == null ? "" : expiry);
        trackFields.put("cardholderName", cardHolderName == null ? "" : cardHolderName);
        trackFields.put("serviceCode", serviceCode == null ? "" : serviceCode);
        trackFields.put("track1Length", String.valueOf(track1Length));
        trackFields.put("track2Length", String.valueOf(track2Length));
        trackFields.put("track3Length", String.valueOf(track3Length));
        trackFields.put("encTrack1", track1Cipher == null ? "" : track1Cipher);
        trackFields.put("encTrack2", track2Cipher == null ? "" : track2Cipher);
        trackFields.put("encTrack3", track3Cipher == null ? "" : track3Cipher);
        // Concatenates tracks 2 and 3 as they are; only track 3 is replaced by "" when null.
        trackFields.put("encTracks", track2Cipher + (track3Cipher == null ? "" : track3Cipher));
        trackFields.put("pinBlock", pinBlock == null ? "" : pinBlock);
        trackFields.put("iccdata", iccTlv == null ? "" : iccTlv);
        trackFields.put("iccCardAppexpiryDate", iccCardAppExpDate == null ? "" : iccCardAppExpDate);
        trackFields.put("trackksn", trackKsn == null ? "" : trackKsn);
        trackFields.put("pinKsn", pinKsn == null ? "" : pinKsn);
        return trackBuilder.toString();
    }

    /**
     * Keeps only the tags listed in emvTags, in that order, each written as tag, uppercased length
     * and value. Input that parses to no items yields "". The whole result is uppercased.
     */
    private String buildTagData(String text) {
        StringBuilder dataBuilder = new StringBuilder();
        List<TlvItem> items = TlvUtil.parseTlvList(text);
        if (items == null || items.isEmpty()) {
            return dataBuilder.toString();
        }
        for (int i = 0; i < emvTags.length; i++) {
            TlvItem item = TlvUtil.findByTag(items, emvTags[i]);
            if (item != null) {
                dataBuilder.append(emvTags[i]);
                dataBuilder.append(item.length.toUpperCase());
                dataBuilder.append(item.value);
            }
        }
        return dataBuilder.toString().toUpperCase();
    }

    /**
     * Reports the cancellation even when the service call throws NullPointerException, but not
     * when it throws RemoteException, which is reported as an error instead.
     */
    protected void abortAndReset() {
        try {
            if (null != transService) {
                transService.abortTrans();
                posService.notifyTradeCancelled();
            }
        } catch (RemoteException e) {
            posService.onError(Error.REMOTE_SERVICE_EXCEPTION);
        } catch (NullPointerException e) {
            posService.notifyTradeCancelled();
        }
    }

    /**
     * Opens a transaction with the device service and registers the listener that carries it
     * forward. The per-transaction state is reset first so values from an earlier card do not leak
     * into this one.
     */
    protected void startTrans(int keyIndex, long tradeAmount, String dateTime, int cardMode, String currencyCode, long otherAmount, int timeOut) throws RemoteException {
        // A missing currency code falls back to a fixed default. A three-digit code is padded on
        // the left with "0" to four digits, so "123" becomes "0123".
        if (currencyCode == null || "".equals(currencyCode)) {
            currencyCode = "0156";
        }
        if (currencyCode.length() == 3) {
            currencyCode = "0".concat(currencyCode);
        }
        resultFields = new Hashtable<>();
        this.keyIndex = keyIndex;
        // Clears PIN results, the offline flag and the PIN type so buildOnlineData and
        // buildMagData see only this transaction's PIN.
        pinBlock = null;
        pinKsn = null;
        newPinBlock = null;
        offline = false;
        pinType = 0;
        Bundle params = new Bundle();
        params.putInt("readerType", posService.getTradeMode());
        params.putInt("magType", 0);
        params.putInt("iccType", 0);
        params.putInt("rfcType", 0);
        params.putInt("transType", cardMode);
        // A transaction id is sent only when cardMode is 0xFF; it comes from the POS service.
        if (cardMode == 0xFF) {
            params.putInt("transId", posService.getTransTypeValue());
        }
        params.putLong("authAmount", tradeAmount);
        params.putLong("otherAmount", otherAmount);
        params.putInt("traceNo", 0);
        params.putBoolean("isForceOnline", false);
        params.putBoolean("isSupportEC", true);
        params.putBoolean("isSupportSM", false);
        params.putString("dateTime", dateTime);
        params.putString("transCurrencyCode", currencyCode);
        params.putInt("keyIndex", keyIndex);
        params.putInt("timeout", timeOut);
        // The front length comes from getPanMaskRight and the back length from getPanMaskLeft.
        params.putInt("panFrontLen", posService.getPanMaskRight());
        params.putInt("panBackLen", posService.getPanMaskLeft());
        params.putInt("keyStruct", pedService.getKeyStruct());
        // Encryption mode follows the key structure: 1 when it is 0, else 0.
        if (pedService.getKeyStruct() == 0) {
            params.putInt("encMode", 1);
        } else {
            params.putInt("encMode", 0);
        }
        params.putBoolean("autoIncKsn", true);
        params.putInt("keyMode", posService.getKeyModeIndex());
        // The check-card-only flag is consumed here and reset at once, so it affects only this one
        // transaction.
        params.putBoolean("isNoPinForMag", posService.isCheckCardOnly());
        posService.setCheckCardOnly(false);
        transService.startTrans(params, new SDKEmvTransListener.Stub() {
            @Override
            public void onStartCheckCard(int i, int i1) throws RemoteException {

            }

            // Records the interface type that the later callbacks branch on; type 2 also sends an
            // empty ICC trade result and a please-wait prompt.
            @Override
            public void onStopCheckCard(int type) throws RemoteException {
                EmvTransactor.this.checkCardType = type;
                if (checkCardType == 2) {
                    posService.notifyDoTradeResult(DoTradeResult.ICC, new Hashtable<String, String>());
                    posService.showDisplay(Display.PLEASE_WAIT);

                }
            }

            // Final result of the transaction. Gets the error code (-1 if missing), auth result,
            // reversal data and the plain and encrypted TLV sets, then dispatches by the interface
            // recorded in onStopCheckCard.
            @Override
            public void onTransFinish(Bundle bundle) throws RemoteException {
                //SDK Transaction result call back
                Tip.i("onTransFinish  ===");
                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        Tip.i(key + " : " + value
                                + " (" + (value != null ? value.getClass().getName() : "null") + ")");
                    }
                }
                int errorCode = bundle.getInt("errorCode", -1);
                bundle.getString("errorMsg");


                int authRet = bundle.getInt("authRet");
                String reversalData = bundle.getString("reversalData");
                String tlvData = bundle.getString("tcData");
                String onlineTlv = bundle.getString("encTcData");
                String onlineIcc = bundle.getString("encArqcData");

                String ksn = bundle.getString("emvKsn");
                String maskedPAN = bundle.getString("maskedPAN");
                // A masked PAN missing from this bundle is taken from the one stored during
                // onRequestOnline.
                if (maskedPAN == null || "".equals(maskedPAN)) {
                    maskedPAN = EmvTransactor.this.maskedPan;
                }
                // Encrypted ARQC data, when present, sets the service's online data first; some
                // contactless branches below overwrite it with the encrypted TC data.
                if (onlineIcc != null) {
                    posService.emvOnlineData = buildOnlineData(onlineIcc, ksn, false);
                }
                EmvTransactor.this.reversalData = reversalData;
                // Contactless: the auth result picks the reported outcome, and for authRet 1 the
                // mag fields are built into resultFields first. Results 2 and 4 report
                // resultFields without rebuilding online data.
                if (checkCardType == 4) {
                    if (errorCode != 0) {
                        handleResultCode(errorCode);
                    } else {
                        if (authRet == 0 || authRet == 3) {
                            posService.emvOnlineData = buildOnlineData(onlineTlv, ksn, false);
                            posService.notifyDoTradeResult(DoTradeResult.NFC_DECLINED, resultFields);
                        } else if (authRet == 1) {
                            buildMagData(bundle);
                            posService.emvOnlineData = buildOnlineData(onlineTlv, ksn, false);
                            posService.notifyDoTradeResult(DoTradeResult.NFC_OFFLINE, resultFields);
                        } else if (authRet == 4) {
                            posService.notifyDoTradeResult(DoTradeResult.NFC_ONLINE, resultFields);
                        } else if (authRet == 2) {
                            posService.notifyDoTradeResult(DoTradeResult.REQUEST_ONLINE, resultFields);
                        }
                    }
                } else if (checkCardType == 1) {
                    if (errorCode == 0) {
                        posService.notifyDoTradeResult(DoTradeResult.MCR, resultFields);
                    } else {
                        handleResultCode(errorCode);
                    }
                } else if (errorCode == 0) {
                    if ("30".equals(getFormatId())) {
                        posService.onRequestBatchData(buildTagData(tlvData) + buildPanTag(maskedPAN) + buildOnlineData(onlineTlv, ksn, false));
                    } else {
                        posService.onRequestBatchData(buildTagData(tlvData));
                    }
                    posService.notifyTransactionResult(TransactionResult.APPROVED);
                } else {
                    // Stores online data before handling the error, since codes -13 and -14 pass
                    // it on for contact cards.
                    onlineData = buildOnlineData(onlineTlv, ksn, false);
                    handleResultCode(errorCode);
                }
            }

            // The card needs online authorisation. Magnetic and contactless cards are answered at
            // once with a fixed response code. Any other interface passes its payload to
            // onRequestOnlineProcess, which waits for sendOnlineResult.
            @Override
            public void onRequestOnline(Bundle bundle) throws RemoteException {
                Tip.i("onRequestOnline ");
                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        Tip.i(key + " : " + value
                                + " (" + (value != null ? value.getClass().getName() : "null") + ")");
                    }
                }
                String iccTlv = bundle.getString("arqcData");
                String onlineIcc = bundle.getString("encArqcData");
                String ksn = bundle.getString("emvKsn");
                // Stored in the field so onTransFinish can use it when its own bundle lacks a PAN.
                maskedPan = bundle.getString("maskedPAN");
                String trackData;
                if (checkCardType == 4 || checkCardType == 1) {
                    buildMagData(bundle);
                    sendOnlineResult("3030", "");
                } else {
                    // Formats "30" and "50" send tagged data (filtered tags, PAN tag, wrapped
                    // online data with PIN elements). Other formats send the length-prefixed track
                    // layout.
                    if ("30".equals(getFormatId()) || "50".equals(getFormatId())) {
                        trackData = buildTagData(iccTlv) + buildPanTag(maskedPan) + buildOnlineData(onlineIcc, ksn, true);
                    } else {
                        trackData = buildTrackData(bundle);
                    }
                    posService.onRequestOnlineProcess(trackData);
                }
            }

            // Stores the offline flag, card number and try count that startPinEntry reads, so they
            // must be set before it is called. The keyboard is requested from the POS service when
            // supported, but the PED entry starts either way.
            @Override
            public void onRequestPin(boolean isOfflinePin, final int tryTimes, String cardNo) throws RemoteException {
                EmvTransactor.this.offline = isOfflinePin;
                posService.setOnlinePin(!offline);
                EmvTransactor.this.cardNo = cardNo;
                EmvTransactor.this.tryNum = tryTimes;
                posService.setCvmPinTryCount(tryNum);
                if (posService.isKeyboardSupported()) {
                    posService.requestPinKeyboard(offline, tryTimes);
                }
                startPinEntry("Pls input pin", true);
            }

            // Same as onRequestPin, but offline is true only for type 1. Types 3 and 4 prompt for
            // a new PIN and start entry with KSN auto-increment off. The stored pinType later
            // sends that result to newPinBlock.
            @Override
            public void onRequestPinByType(int type, int tryTimes, String cardNo) throws RemoteException {
                pinType = type;
                Tip.i("onRequestPinByType = " + pinType);
                if (pinType == 1) {
                    offline = true;
                } else {
                    offline = false;
                }
                posService.setOnlinePin(!offline);
                EmvTransactor.this.cardNo = cardNo;
                tryNum = tryTimes;
                posService.setCvmPinTryCount(tryNum);

                if (posService.isKeyboardSupported()) {
                    posService.requestPinKeyboard(offline, tryTimes);
                } else {
                    if (type == 3 || type == 4) {
                        posService.showDisplay(Display.INPUT_NEW_PIN);
                    }
                }
                if (type == 3 || type == 4) {
                    startPinEntry("Pls input pin", false);
                } else {
                    startPinEntry("Pls input pin", true);
                }


            }


            @Override
            public void onConfirmCardNo(String s) throws RemoteException {
                Tip.i("onConfirmCardNo ==" + s);
                posService.onGetCardNoResult(s);
            }

            // Hands the application list to the POS service, then blocks this callback thread,
            // polling every 20 ms, until the trade state is moved off WAITING. Interruption is
            // rethrown as a RuntimeException.
            @Override
            public void onSelectApp(List<String> list) throws RemoteException {
                posService.setEmvTradeState(EmvTradeState.WAITING);
                posService.setAppList(list);
                posService.requestSelectApp(list);
                while (true) {
                    if (posService.getEmvTradeState() != EmvTradeState.WAITING) {
                        break;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }


            }

            @Override
            public void onTransFallback() throws RemoteException {
                posService.notifyTransactionResult(TransactionResult.FALLBACK);
            }

            @Override
            public void onRequestAmount(int type) throws RemoteException {

            }

            @Override
            public void onReadEcBalance(String s, String s1, String s2, String s3) throws RemoteException {

            }

            @Override
            public void onConfirmCertInfo(String s, String s1) throws RemoteException {
                Tip.i("onConfirmCertInfo ==" + s + "  " + s1);

            }

            @Override
            public void onReadCardTransLog(List<SDKCardTransLog> list) throws RemoteException {
                Iterator<SDKCardTransLog> iterator = list.iterator();
                while (iterator.hasNext()) {
                    Tip.i("onReadCardTransLog = " + iterator.next());
                }
            }

            @Override
            public void onReadCardLoadLog(List<SDKCardLoadLog> list) throws RemoteException {
                Tip.i("onReadCardLoadLog = ");
            }

            // Maps service display message codes to POS displays or results. CARD_READ_OK and
            // Enter_PIN are deliberately left with no action.
            @Override
            public void onDispMsg(int type, String msg) throws RemoteException {
                Tip.i("onDispMsg " + type + "  msg = " + msg);
                if (type == SDKDevConstant.EmvMessageType.TRY_ANOTHER_FACE.getCode()) {
                    posService.showDisplay(Display.TRY_ANOTHER_INTERFACE);
                } else if (type == SDKDevConstant.EmvMessageType.REMOVE_CARD.getCode()) {
                    posService.showDisplay(Display.REMOVE_CARD);
                } else if (type == SDKDevConstant.EmvMessageType.CARD_READ_OK.getCode()) {
                } else if (type == SDKDevConstant.EmvMessageType.PROCESSING.getCode()) {
                    posService.showDisplay(Display.PROCESSING);
                } else if (type == SDKDevConstant.EmvMessageType.PIN_SUCCESS.getCode()) {
                    posService.showDisplay(Display.PIN_OK);
                } else if (type == SDKDevConstant.EmvMessageType.TERMINATE.getCode()) {
                    posService.showDisplay(Display.TRANSACTION_TERMINATED);
                } else if (type == SDKDevConstant.EmvMessageType.Enter_PIN.getCode()) {
                    //input  pin
                } else if (type == SDKDevConstant.EmvMessageType.CLEAR_DISPLAY.getCode()) {
                    posService.showDisplay(Display.CLEAR_DISPLAY_MSG);
                } else if (type == SDKDevConstant.EmvMessageType.PRESENT_CARD_AGAIN.getCode()) {
                    posService.showDisplay(Display.PlEASE_TAP_CARD_AGAIN);
                } else if (type == SDKDevConstant.EmvMessageType.MULTIPLE_CARD.getCode()) {
                    posService.notifyTransactionResult(TransactionResult.MULTIPLE_CARDS);
                } else if (type == SDKDevConstant.EmvMessageType.SEE_PHONE.getCode()) {
                    posService.notifyDoTradeResult(DoTradeResult.PLS_SEE_PHONE, new Hashtable<>());
                } else if (type == SDKDevConstant.EmvMessageType.LAST_TRY_TO_ENTER_PIN.getCode()) {
                    posService.showDisplay(Display.INPUT_LAST_OFFLINE_PIN);
                }

            }
        });
    }

    /**
     * Returns the table from the last buildTrackData call, shared and not copied, or a new empty
     * table if none was built.
     */
    protected Hashtable<String, String> getFields(String cardType) {
        Hashtable<String, String> result;
        if (trackFields == null) {
            result = new Hashtable<String, String>();
        } else {
            result = trackFields;
        }
        return result;

    }

    /**
     * Wraps the TLV data for formats "30" and "50": C0 holds the KSN, and C2 holds the tags with a
     * length written as "81" plus two hex digits, otherwise "82" plus the value. Any other format,
     * or a null tags or KSN, returns tags unchanged (possibly null). Any exception returns "".
     */
    private String buildOnlineData(String tags, String ksn, boolean isUserPIN) {
        try {
            if (null != tags && null != ksn && ("30".equals(getFormatId()) || "50".equals(getFormatId()))) {

                // A 20-character KSN gives byte count 10, so C0 is "C0", that count as hex and the
                // KSN.
                String c0 = "C0" + Util.intToHexStr2(ksn.length() / 2).toUpperCase() + ksn;
                String length = Util.intToHexStr2(tags.length() / 2);
                if (length.length() == 2) {
                    length = "81" + length;
                } else {
                    length = "82" + length;
                }
                String c2 = "C2" + length + tags;
                tags = c0 + c2;
                // PIN elements come only for online PINs when the caller asks: optional C1 (PIN
                // KSN), C7 (PIN block) and optional C9 (new PIN), placed before C0 and C2.
                if (!offline && pinBlock != null && isUserPIN) {
                    String c1;
                    if (pinKsn != null && pinKsn.length() > 0) {
                        c1 = "C1" + Util.intToHexStr2(pinKsn.length() / 2).toUpperCase() + pinKsn;
                    } else {
                        c1 = "";
                    }
                    String c7 = "C7" + Util.intToHexStr2(pinBlock.length() / 2).toUpperCase() + pinBlock;
                    String c9 = "";
                    if (newPinBlock != null) {
                        c9 = "C9" + Util.intToHexStr2(newPinBlock.length() / 2).toUpperCase() + newPinBlock;
                    }
                    tags = c1 + c7 + c9 + tags;
                }
            }

            return tags;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Starts PED entry with fixed limits (4 to 12 digits, 60 s timeout), using the try count, card
     * number and offline flag stored by the PIN request callbacks. isOnline only controls KSN
     * auto-increment.
     */
    protected void startPinEntry(String first, boolean isOnline) throws RemoteException {
        Bundle data = new Bundle();
        data.putInt("minLen", 4);
        int maxPinLength = 12;
        data.putInt("maxLen", maxPinLength);
        data.putBoolean("bypass", posService.isPinBypassEnabled());
        data.putBoolean("isOffline", offline);
        data.putInt("tryNum", tryNum);
        data.putInt("keyIndex", keyIndex);
        Tip.i("cardno = " + cardNo);
        data.putString("cardNo", cardNo);
        data.putString("title", first);
        data.putInt("keyMode", posService.getKeyModeIndex());
        data.putInt("keyType", 0);
        data.putBoolean("autoIncKsn", isOnline);
        data.putInt("timeout", 60);
        data.putInt("format", 0);
        data.putInt("enterType", 1);
        data.putBoolean("randomKey", posService.isRandomKeyboard());
        pedService.startEnterPin(data, pinListener);
    }

    /**
     * Builds a C4 element from a PAN. An odd length is padded with 'F', so 15 characters become 16
     * with length 8, and '*' masks become 'F'. An empty or null PAN gives "".
     */
    private String buildPanTag(String pan) {
        String result = "";
        if (!TextUtils.isEmpty(pan)) {
            if (pan.length() % 2 != 0) {
                pan = pan + "F";
            }
            result = "C4" + Util.intToHexStr2(pan.length() / 2) + pan.replace('*', 'F');
        }
        return result;
    }

    /**
     * Shared by both PIN entry paths. Each outcome hands a result to the transaction service
     * through importPin, -3 with no data on cancel, error or timeout, so the EMV flow can
     * continue.
     */
    private SDKEnterPinListener pinListener = new SDKEnterPinListener.Stub() {
        @Override
        public void onCancel() throws RemoteException {
            transService.importPin(-3, null);
            // -1 is the key value that tells the POS service PIN entry has ended.
            posService.notifyPinKey(-1);
        }

        @Override
        public void onError(int errorCode, String errorMessage) throws RemoteException {
            Tip.i("inpout pin onError" + errorMessage);
            transService.importPin(-3, null);
            posService.onError(Error.COMM_ERROR);

        }

        // Blocks the PED thread, polling every 20 ms, until the POS service moves the trade state
        // off WAITING. Then returns its keyboard layout, or null if it has none.
        @Override
        public byte[] onInitKeyboardLayout() {
            Tip.i("== onInitKeyboardLayout =");
            posService.setEmvTradeState(EmvTradeState.WAITING);
            while (true) {
                if (posService.getEmvTradeState() != EmvTradeState.WAITING) {
                    break;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            Tip.i("== onInitKeyboardLayout = 111");
            if (posService.getKeyboardLayout() == null) {
                Tip.i("== onInitKeyboardLayout = 222");
                return null;
            }
            Tip.i("== onInitKeyboardLayout = 333");
            return posService.getKeyboardLayout();

        }

        @Override
        public void onKeyDown(int key, int keyCode) {
            Tip.i("onKeyDown == " + key);
            posService.notifyPinKey(key);
        }

        @Override
        public void onSuccess(byte[] pinResult, byte[] ksn) throws RemoteException {
            Tip.d("pin input success");
            posService.notifyPinKey(-1);
            posService.showDisplay(Display.PROCESSING);

            if (pinResult != null) {
                Tip.i("inpout pin success");
                if (pinType == 4 || pinType == 3) {
                    newPinBlock = Util.byteArray2Hex(pinResult);
                } else {
                    pinBlock = Util.byteArray2Hex(pinResult);
                }
                resultFields.put("pinBlock", pinBlock == null ? "" : pinBlock);
            }
            // The KSN is kept only when the key structure is 0, the same case where startTrans
            // sends encMode 1.
            if (pedService.getKeyStruct() == 0) {

                if (ksn != null) {
                    pinKsn = Util.byteArray2Hex(ksn);
                    Tip.d("111pinKsn:" + pinKsn);
                    resultFields.put("pinKsn", pinKsn);
                }
            }
            // Only after startPinEntryForCard: reports the block and KSN directly, then clears the
            // flag so later entries do not report again.
            if (pinPending && pinResult != null) {
                Hashtable<String, String> params = new Hashtable<String, String>();
                if (pinKsn != null) {
                    params.put("pinKsn", pinKsn);
                }
                params.put("pinBlock", pinBlock == null ? "" : pinBlock);
                posService.notifyPinResult(params);
                pinPending = false;
            }

            transService.importPin(0, pinResult);

        }

        @Override
        public void onTimeout() throws RemoteException {
            transService.importPin(-3, null);
            posService.onError(Error.TIMEOUT);
        }

        // Each key value becomes "0" plus its decimal text (7 becomes "07"). Three fixed codes are
        // appended before the list and try count go to the POS service.
        @Override
        public void onUpdateKeyButton(byte[] keyValues) {
            Tip.i("== onUpdateKeyButton =");
            List<String> list = new ArrayList<>();
            for (byte keyValue : keyValues) {
                list.add("0" + String.valueOf(keyValue));
                Tip.d("== onUpdateKeyButton i =" + keyValue);
            }
            list.add("0D");
            list.add("0E");
            list.add("0F");
            posService.updateKeyboardButtons(list, tryNum);

        }

        @Override
        public void onUpdateMessage(String first, String second, String third) {
            Tip.i("title= " + first + " message= " + second + " information= " + third);
        }
    };

    /**
     * Format id defaults to "30". An encryption mode, if present, is mapped by Util.getFormatId;
     * otherwise a nonzero key structure gives "32". A PED exception keeps the value reached so
     * far.
     */
    private String getFormatId() {
        String formatId = "30";
        try {
            if (pedService.getEncryptionMode() != null) {
                formatId = Util.getFormatId(pedService.getEncryptionMode());
            } else if (pedService.getKeyStruct() != 0) {
                formatId = "32";
            }
        } catch (Exception e) {
        }
        return formatId;
    }

    /**
     * PIN entry started by the caller rather than by the EMV flow. Sets pinPending so onSuccess
     * also reports through notifyPinResult, and uses the caller's key id, length, timeout and
     * bypass.
     */
    protected void startPinEntryForCard(String first, int maxLen, int keyId, String cardNo, int timeout, boolean bypass) throws RemoteException {

        pinPending = true;
        Bundle data = new Bundle();
        data.putString("cardNo", cardNo);
        data.putInt("minLen", 4);
        data.putInt("maxLen", maxLen);
        data.putBoolean("bypass", bypass);
        data.putBoolean("isOffline", offline);
        data.putBoolean("autoIncKsn", true);
        data.putInt("keyType", 0);
        data.putInt("keyIndex", keyId);
        data.putString("message", first);
        data.putInt("keyMode", posService.getKeyModeIndex());
        data.putBoolean("autoIncKsn", true);
        data.putInt("format", 0);
        data.putInt("timeout", timeout);
        data.putInt("enterType", 1);
        pedService.startEnterPin(data, pinListener);

    }

    /**
     * Maps the service's error codes to POS results or errors. 0, -5 and -20 report nothing, and
     * codes not listed become UNKNOWN. For -13 and -14 the reaction also depends on the recorded
     * interface.
     */
    private void handleResultCode(int resultCode) {
        switch (resultCode) {
            case 0:
                break;
            case -1:
                posService.notifyTransactionResult(TransactionResult.TERMINATED);
                break;
            case -3:
                posService.notifyTransactionResult(TransactionResult.CANCEL);
                break;
            case -4:
                posService.onError(Error.CMD_TIMEOUT);
                break;
            case -5:
                break;
            case -6:
                posService.onError(Error.COMM_ERROR);
                break;
            case -7:
                posService.notifyTransactionResult(TransactionResult.CARD_BLOCKED);
                break;
            case -8:
                posService.notifyTransactionResult(TransactionResult.DECLINED);
                break;
            case -9:
                posService.notifyTransactionResult(TransactionResult.APP_BLOCKED);
                break;
            case -10:
                posService.notifyTransactionResult(TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case -11:
                posService.notifyTransactionResult(TransactionResult.INVALID_ICC_DATA);


                break;
            case -12:
                posService.notifyTransactionResult(TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case -13:
                // Contact cards first pass stored reversal and ICC data, then report DECLINED.
                // Contactless reports NFC_DECLINED with no fields. Other interfaces report nothing
                // for this code.
                if (checkCardType == 2) {
                    if (reversalData != null) {
                        posService.onReturnReversalData(reversalData);
                    }
                    if (onlineData != null) {
                        posService.onEmvIccExceptionData(onlineData);
                    }
                    posService.notifyTransactionResult(TransactionResult.DECLINED);
                } else if (checkCardType == 4) {
                    posService.notifyDoTradeResult(DoTradeResult.NFC_DECLINED, null);

                }
                break;
            case -14:
                // Contact cards pass the stored ICC data before TERMINATED is reported; every
                // interface gets TERMINATED.
                if (checkCardType == 2) {
                    if (onlineData != null) {
                        posService.onEmvIccExceptionData(onlineData);
                    }
                }
                posService.notifyTransactionResult(TransactionResult.TERMINATED);

                break;
            case -15:
                posService.notifyTransactionResult(TransactionResult.CAPK_FAIL);

                break;

            case -16: //Terminated
                posService.notifyTransactionResult(TransactionResult.TERMINATED);

                break;


            case -18:

                posService.notifyTransactionResult(TransactionResult.TERMINATED);
                break;
            case -19:
                posService.notifyTransactionResult(TransactionResult.TERMINATED);
                break;

            case -20:

                break;
            case -21:
                posService.notifyDoTradeResult(DoTradeResult.TRY_ANOTHER_INTERFACE, null);
                break;
            case -22:
                posService.notifyTransactionResult(TransactionResult.FALLBACK);
                break;

            default:
                posService.onError(Error.UNKNOWN);
                break;
        }
    }

    /**
     * Sends the host response into the running transaction. The response code is given in hex and
     * converted to text by Util.convertHexToString; message and auth code are sent empty.
     */
    protected void sendOnlineResult(String iccRespData, String field55) throws RemoteException {
        Bundle bundle = new Bundle();

        bundle.putString("respCode", Util.convertHexToString(iccRespData));
        bundle.putString("respMsg", "");
        bundle.putString("authCode", "");
        bundle.putString("field55", field55);
        transService.importOnlineResult(bundle);

    }

    /**
     * Copies the magnetic or contactless card fields into resultFields, with missing values as ""
     * except encTracks. Then clears the PIN block and KSN, so later builds in this transaction
     * carry no PIN.
     */
    private void buildMagData(Bundle bundle) {
        Tip.i("this is build mag data");
        String track1Cipher = bundle.getString("encTrack1");
        int track1Length = bundle.getInt("track1Length");
        String track2Cipher = bundle.getString("encTrack2");
        int track2Length = bundle.getInt("track2Length");
        String track3Cipher = bundle.getString("encTrack3");
        int track3Length = bundle.getInt("track3Length");
        String maskedPAN = bundle.getString("maskedPAN");
        // Reads "trackKsn", a different key from the "trackksn" read by buildTrackData.
        String trackKsn = bundle.getString("trackKsn");
        String expiryDate = bundle.getString("expiryDate");
        String cardHolderName = bundle.getString("cardholderName");
        String serviceCode = bundle.getString("serviceCode");
        String encPAN = bundle.getString("encPAN");
        String partialTrack = bundle.getString("partialTrack");
        String trackRandomNumber = bundle.getString("trackRandomNumber");
        String pinRandomNumber = bundle.getString("pinRandomNumber");
        resultFields.put("formatID", getFormatId());
        resultFields.put("maskedPAN", maskedPAN == null ? "" : maskedPAN);
        resultFields.put("expiryDate", expiryDate == null ? "" : expiryDate);
        resultFields.put("cardholderName", cardHolderName == null ? "" : cardHolderName);
        resultFields.put("serviceCode", serviceCode == null ? "" : serviceCode);
        resultFields.put("track1Length", String.valueOf(track1Length));
        resultFields.put("track2Length", String.valueOf(track2Length));
        resultFields.put("track3Length", String.valueOf(track3Length));
        resultFields.put("encTrack1", track1Cipher == null ? "" : track1Cipher);
        resultFields.put("encTrack2", track2Cipher == null ? "" : track2Cipher);
        resultFields.put("encTrack3", track3Cipher == null ? "" : track3Cipher);
        resultFields.put("encTracks", track2Cipher + (track3Cipher == null ? "" : track3Cipher));
        resultFields.put("trackksn", trackKsn == null ? "" : trackKsn);
        resultFields.put("pinKsn", pinKsn == null ? "" : pinKsn);
        resultFields.put("pinBlock", pinBlock == null ? "" : pinBlock);
        resultFields.put("encPAN", encPAN == null ? "" : encPAN);
        resultFields.put("partialTrack", partialTrack == null ? "" : partialTrack);
        resultFields.put("trackRandomNumber", trackRandomNumber == null ? "" : trackRandomNumber);
        resultFields.put("pinRandomNumber", pinRandomNumber == null ? "" : pinRandomNumber);
        pinKsn = null;
        pinBlock = null;


    }

    private TransactionResult toTransactionResult(int cardType) {
        switch (cardType) {
            case 0:
                return TransactionResult.DECLINED;
            case 1:
                return TransactionResult.APPROVED;
            case 2:
                return TransactionResult.APPROVED;
            case 3:
                return TransactionResult.DECLINED;
            case 4:
                return TransactionResult.APPROVED;
        }
        return TransactionResult.APPROVED;
    }


}
