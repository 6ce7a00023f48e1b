/*
 * Wraps an on-device payment service, reached over Android binder, behind the QPOSService API.
 * openUart binds the service; onServiceConnected fetches the EMV, PIN pad, card reader,
 * transaction and device sub-interfaces, builds the helper handlers and reports the connection to
 * the listener. Public calls store their arguments in fields, then startCommand sets the trade
 * flag and runs dispatchCommand on TaskExecutor, which passes those fields to the matching helper
 * or SDK interface. Results come back through the protected on* methods, and most of them clear
 * the trade flag through onTradeStartedFlag so the next command can start. Nearly every public
 * call first checks posConnected, which is set only when a listener is present at connect time.
 */
package com.gardazo.xpos.gardazoSmartPOSServiceWrapper;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.gardazo.sdkdevservice.aidl.cardreader.SDKCardReader;
import com.gardazo.sdkdevservice.aidl.deviceInfo.SDKDeviceInfo;
import com.gardazo.sdkdevservice.aidl.deviceManager.SDKDeviceManager;
import com.gardazo.sdkdevservice.aidl.deviceService.SDKDeviceService;
import com.gardazo.sdkdevservice.aidl.emv.SDKEmv;
import com.gardazo.sdkdevservice.aidl.iccard.SDKIccard;
import com.gardazo.sdkdevservice.aidl.ped.SDKPed;
import com.gardazo.sdkdevservice.aidl.trans.SDKTrans;
import com.gardazo.xpos.AmountChecker;
import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.bean.emvCofig.EmvAidConfig;
import com.gardazo.xpos.bean.emvCofig.EmvConfigParser;
import com.gardazo.xpos.bean.emvCofig.EmvRidConfig;
import com.gardazo.xpos.bean.emvCofig.inter.EmvConfigItem;
import com.gardazo.xpos.utils.TaskExecutor;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

public class SmartQPOSService extends QPOSService {

    /**
     * Single shared instance, created by getInstance2 with double-checked locking.
     * unbindSdkService sets it back to null, so the next getInstance2 call builds a fresh object.
     */
    private static volatile SmartQPOSService instance = null;
    private static SmartQPOSService firstInstance;
    /**
     * Volatile, so a state set on one thread (CANCEL from cancelSelectEmvApp, SET from
     * selectEmvApp or setKeyboardLayout) is visible when read on another thread through
     * getTradeState.
     */
    protected volatile EmvTradeState tradeState = EmvTradeState.WAITING;
    private boolean randomKeyboard = true;
    private boolean serviceBound = false;
    private boolean tradeInProgress = false;
    private int commandCode = 0;
    protected EmvTransactor sdkTradeHandler;
    private String authCode;
    private String onlineMessage = "";
    protected PedKeyManager emvHandler;
    protected FirmwareUpdater firmwareHandler;
    private CardReaderHelper functionHandler;
    /**
     * Card interfaces allowed for the next trade, set by setCardTradeMode. The values work as sums
     * of swipe 1, insert 2 and tap 4, so the default 7 allows all three.
     */
    private int tradeMode = 7;
    private SDKDeviceManager deviceManager;
    private SDKDeviceInfo deviceInfo;
    private SDKEmv emv;
    private SDKCardReader cardReader;

    /**
     * AIDs offered for selection. selectEmvApp(int) indexes into this list, so an index outside
     * its bounds throws IndexOutOfBoundsException.
     */
    private List<String> appAidList = new ArrayList<>();


    //all service
    public SDKDeviceService deviceService;
    private SDKTrans trans;
    protected SDKPed ped;
    private SDKIccard iccard;
    protected DeviceInfoReader posHandler;
    private EMVDataOperation emvOperation;
    private String emvTlvData;
    private boolean posConnected = false;


    private int cvmPinTryCount = 0;
    private boolean onlinePin = false;
    private byte[] keyboardLayout;
    private boolean pinBypassEnabled = true;
    protected String currencyCode = "0156";
    protected KeyMode keyMode = KeyMode.TDES2;

    //doTrade
    protected String transactionTime;
    protected int keyIndex;
    protected long amount;
    protected long cashbackAmount;
    protected int transactionCode;
    /**
     * Arguments staged here by the public methods and read later by dispatchCommand on the
     * executor thread. A second call before dispatch overwrites them.
     */
    private String apduCommand, randomNumber, selectedAid;
    protected String nfcBatchData, pinCardNo, pinPanInfo, pinExtraInfo;
    protected int timeout, pinLength, pinType;
    protected String firmwarePath;
    /**
     * Key material staged for the key commands. For a work-key update, keyData8, 9, 2, 3, 10 and
     * 11 hold the PIN key, its KSN, the MAC key, its KSN, the track key and its KSN. For a DUKPT
     * IPEK load, keyData1 to keyData9 hold group, KSN, IPEK, check value and then the five extra
     * fields in order.
     */
    private String masterKeyValue, masterKeyCheck, keyData1, keyData2, keyData3, keyData4, keyData5, keyData6, keyData7, keyData8, keyData9, keyData10, keyData11;

    private int panMaskRight = 6;
    private int panMaskLeft = 4;
    private boolean checkCardOnly;
    private int updateProgress;
    private int transTypeValue;
    private int reserved;
    /**
     * Receives the bind result. On connect it resolves every sub-interface before initHandlers
     * runs, so the handlers can use getEmv, getPed and getTrans.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Tip.i("onServiceConnected ==");
            if (iBinder != null) {
                deviceService = SDKDeviceService.Stub.asInterface(iBinder);
                try {
                    deviceManager = SDKDeviceManager.Stub.asInterface(deviceService.getDeviceManager());
                    deviceInfo = SDKDeviceInfo.Stub.asInterface(deviceService.getDeviceInfo());
                    emv = SDKEmv.Stub.asInterface(deviceService.getEmv());
                    ped = SDKPed.Stub.asInterface(deviceService.getPed());
                    cardReader = SDKCardReader.Stub.asInterface(deviceService.getCardReader());
                    trans = SDKTrans.Stub.asInterface(deviceService.getTrans());
                    iccard = SDKIccard.Stub.asInterface(deviceService.getIccard());
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
                // Registers the auto-rebind only after the interfaces are in place, so a later
                // service death triggers bindSdkService again.
                linkBinderDeath(iBinder);
            }
            // Set even when iBinder is null. In that case the sub-interfaces keep their old
            // values, or stay null.
            serviceBound = true;
            initHandlers();
            notifyConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Tip.i("onServiceDisconnected ==");
            notifyDisconnected();
            serviceBound = false;
        }
    };

    /**
     * Tears down the binding and drops the singleton, the context and the service reference. After
     * this, getInstance2 returns a new object and this one cannot bind again.
     */
    private void unbindSdkService() {
        Tip.d("unbindSDKService = ");
        // When nothing is bound, the listener still gets a disconnect callback, so closeUart
        // always ends with onRequestQposDisconnected when a listener is set.
        if (!serviceBound || serviceConnection == null || deviceService == null) {
            notifyDisconnected();
            return;
        }
        Tip.d("unbindSDKService = 11111111111");
        Intent intent = new Intent();
        intent.setPackage("com.gardazo.sdkservice");
        intent.setAction("com.gardazo.SDKDevService");

        mContext.unbindService(serviceConnection);
        deviceService = null;
        instance = null;
        mContext = null;
        notifyDisconnected();
    }

    // 辅助方法
    private void startCommand(int command) {
        // Only one command may run at a time. 300137 (select app) and 300089 (PIN entry for card)
        // are exempt because they are issued while a trade is already running. Any other command
        // that arrives mid-trade is refused with DEVICE_BUSY and aborts the running trade. This
        // includes cancelTrade's 300141, which therefore reaches abort instead of abortAndReset.
        if (isTradeInProgress() && command != 300137 && command != 300089) {
            onError(Error.DEVICE_BUSY);
            sdkTradeHandler.abort();
            return;
        }
        // The flag is set before the task is queued. It is cleared again only through
        // onTradeStartedFlag, which the result callbacks call.
        setTradeFlag(true);
        setCommandCode(command);
        // Runs the command off the caller's thread, so each public method returns at once and the
        // outcome arrives through listener callbacks.
        TaskExecutor.getInstance().execute(new Thread() {
            @Override
            public void run() {
                dispatchCommand(command);
            }
        });
    }

    /**
     * Maps a command code to the call that carries it out, reading the arguments the public method
     * stored in fields beforehand. Codes with no case do nothing, and the trade flag stays set
     * until some callback clears it.
     */
    private void dispatchCommand(int command) {
        switch (command) {
            case 30001: // do trade
                if (sdkTradeHandler != null) {
                    Tip.i("go heere 1");
                    // Gates the trade on the amount. setAmount and updateAmount end with confirm
                    // or cancel on this same amountChecker. A false result is reported as a
                    // cancelled transaction.
                    if (amountChecker.waitForAmount()) {
                        Tip.i("go heere 2");
                        // The time is requested from the listener first, then startTrans gets the
                        // transactionTime field as it stands at that moment, which sendTime may
                        // have set.
                        onRequestTime();
                        try {
                            sdkTradeHandler.startTrans(keyIndex, amount, transactionTime, transactionCode, currencyCode, cashbackAmount, timeout);
                            onRequestWaitingUser();
                        } catch (RemoteException e) {
                            onError(Error.REMOTE_SERVICE_EXCEPTION);
                        }
                    } else {
                        onRequestTransactionResult(TransactionResult.CANCEL);
                    }
                }
                break;
            case 30027: // master key
                emvHandler.loadMasterKey(masterKeyValue, masterKeyCheck, keyIndex);
                break;
            case 300139: // work key
                emvHandler.updateTwk(keyIndex, keyData8, keyData9, keyData2, keyData3, keyData10, keyData11);
                break;
            case 300140: // DUKPT IPEK
                emvHandler.loadDukptIpek(keyIndex, keyData1, keyData2, keyData3, keyData4, keyData5, keyData6, keyData7, keyData8, keyData9);
                break;
            case 30005: // device ids
                try {
                    posHandler.reportDeviceIds();
                } catch (RemoteException e) {
                    onError(Error.REMOTE_SERVICE_EXCEPTION);
                }
                break;

            case 30032: // firmware
                firmwareHandler.installFirmware(firmwarePath);

                break;
            case 300137: // select app by aid
                if (sdkTradeHandler != null) {
                    try {
                        sdkTradeHandler.selectApp(selectedAid);

                    } catch (RemoteException e) {
                        onError(Error.REMOTE_SERVICE_EXCEPTION);
                    }
                }
                break;

            case 30021: // EMV app by tlv
                try {
                    if (emvOperation == EMVDataOperation.Clear) {
                        // Each EMV app operation returns a boolean, which is forwarded unchanged
                        // through onReturnUpdateEMVResult, which also clears the trade flag.
                        onReturnUpdateEmvResult(emv.clearApp());
                    } else if (emvOperation == EMVDataOperation.Add) {
                        onReturnUpdateEmvResult(emv.addApp(emvTlvData));
                    } else if (emvOperation == EMVDataOperation.Delete) {
                        onReturnUpdateEmvResult(emv.delApp(emvTlvData));
                    } else if (emvOperation == EMVDataOperation.AttainList) {
                        List<String> appList = emv.getAppList();
                        if (appList != null) {
                            // The AIDs are joined with no separator. For example, two entries
                            // "A0000000031010" and "A0000000041010" give one 28-character string.
                            StringBuffer sb = new StringBuffer();
                            for (String aid : appList) {
                                sb.append(aid);
                            }
                            onReturnGetEmvListResult(sb.toString());
                        } else {
                            onReturnGetEmvListResult(null);
                        }
                    } else if (emvOperation == EMVDataOperation.getEmv) {
                        // For the getEmv operation, the input TLV must contain tag 9F06. Its value
                        // is the AID to look up. Without it, requireNonNull throws on the executor
                        // thread, and no callback clears the trade flag.
                        List<TlvItem> tlv = TlvUtil.decode(emvTlvData);
                        assert tlv != null;
                        TlvItem tagFromList = TlvUtil.find(tlv, "9F06");
                        Objects.requireNonNull(tagFromList);
                        String aid = tagFromList.value;
                        onReturnGetEmvListResult(emv.getApp(aid));
                    }
                } catch (RemoteException e) {
                    onError(Error.REMOTE_SERVICE_EXCEPTION);
                }
                break;
            case 30022: // EMV CAPK by tlv
                try {
                    if (emvOperation == EMVDataOperation.Clear) {
                        onReturnUpdateEmvRidResult(emv.clearCapk());
                    } else if (emvOperation == EMVDataOperation.Add) {
                        onReturnUpdateEmvRidResult(emv.addCapk(emvTlvData));
                    } else if (emvOperation == EMVDataOperation.Delete) {
                        // Deleting a CAPK needs both the AID (9F06) and the key index (9F22) from
                        // the input TLV.
                        List<TlvItem> tlv = TlvUtil.decode(emvTlvData);

                        assert tlv != null;
                        TlvItem tagFromList = TlvUtil.find(tlv, "9F06");
                        Objects.requireNonNull(tagFromList);
                        String aid = tagFromList.value;
                        TlvItem tagFromList2 = TlvUtil.find(tlv, "9F22");
                        Objects.requireNonNull(tagFromList2);
                        String capkIndex = tagFromList2.value;
                        // The index is parsed as hex. For example, a 9F22 value of "0A" deletes
                        // CAPK index 10.
                        onReturnUpdateEmvRidResult(emv.delCapk(aid, Integer.valueOf(capkIndex, 16)));
                    } else if (emvOperation == EMVDataOperation.AttainList) {
                        List<String> capkList = emv.getCapkList();
                        if (capkList != null) {
                            StringBuffer sb = new StringBuffer();
                            for (String capk : capkList) {
                                sb.append(capk);
                            }
                            onReturnGetEmvListResult(sb.toString());
                        } else {
                            onReturnGetEmvListResult(null);
                        }
                    } else if (emvOperation == EMVDataOperation.getEmv) {
                        List<TlvItem> tlv = TlvUtil.decode(emvTlvData);
                        assert tlv != null;
                        TlvItem tagFromList = TlvUtil.find(tlv, "9F06");
                        Objects.requireNonNull(tagFromList);
                        String aid = tagFromList.value;
                        TlvItem tagFromList2 = TlvUtil.find(tlv, "9F22");
                        Objects.requireNonNull(tagFromList2);
                        String capkIndex = tagFromList2.value;

                        // The same 9F06 and 9F22 lookup as the delete case, but the result is
                        // returned through the list callback instead of the update callback.
                        onReturnGetEmvListResult(emv.getCapk(aid, Integer.valueOf(capkIndex, 16)));
                    }
                } catch (RemoteException e) {
                    onError(Error.REMOTE_SERVICE_EXCEPTION);
                }
                break;
            case 30014: // IC apdu
                functionHandler.transmitIccApdu(apduCommand);
                break;
            case 30012: // IC card check
                // The second argument selects the reader: 2 for the contact chip here and 4 for
                // contactless in case 30047, matching the insert and tap values of tradeMode.
                functionHandler.startCardCheck(timeout, 2);
                break;
            case 30047: // NFC card check
                functionHandler.startCardCheck(timeout, 4);
                break;
            case 30048: // NFC apdu
                functionHandler.transmitRfApdu(apduCommand);
                break;
            case 30013: // power off IC
                functionHandler.powerOffIcc();
                break;
            case 30049: // power off NFC
                functionHandler.closeCardReader();
                break;
            case 300090: // pin entry
                if (sdkTradeHandler != null) {
                    try {
                        sdkTradeHandler.startPinEntry(randomNumber, true);
                    } catch (RemoteException e) {
                        onError(Error.REMOTE_SERVICE_EXCEPTION);
                    }
                }
                break;
            case 300089: // pin entry for card
                try {
                    // Unlike most cases, this one has no null check on sdkTradeHandler. The PIN
                    // fields come from getPinInput or buildPinBLock, and pinBypassEnabled from
                    // enablePinBypass.
                    sdkTradeHandler.startPinEntryForCard(pinCardNo, pinLength, keyIndex, pinPanInfo, timeout, pinBypassEnabled);
                } catch (RemoteException e) {
                    onError(Error.REMOTE_SERVICE_EXCEPTION);
                }
                break;

            case 300138: // online result
                if (sdkTradeHandler != null) {
                    try {
                        sdkTradeHandler.sendOnlineResult(authCode, onlineMessage);
                    } catch (RemoteException e) {
                        onError(Error.REMOTE_SERVICE_EXCEPTION);
                    }
                }
                break;
            case 300141: // cancel trade
                if (sdkTradeHandler != null) {
                    // Runs only when startCommand lets 300141 through, which means no trade flag
                    // was set.
                    sdkTradeHandler.abortAndReset();
                }
                break;
        }
    }

    /**
     * If a binding already exists, it reports connected directly and does not bind again.
     * Otherwise the bound flag records whether bindService accepted the request, and the real
     * connect callback arrives later through serviceConnection.
     */
    private void bindSdkService() {
        if (serviceBound == false) {
            Intent intent = new Intent();
            intent.setPackage("com.gardazo.sdkservice");
            intent.setAction("com.gardazo.SDKDevService");
            boolean bind = mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = bind;
            Tip.d("bind setrvice = " + bind);
        } else {
            notifyConnected();
        }
    }

    /**
     * Parses the configuration on the caller's thread. It reports a parse error or an empty item
     * list through onUpdateEmvConfigResult, and hands non-empty lists to a new thread.
     */
    private void updateEmvConfig(InputStream is) {
        ArrayList<EmvConfigItem> configs;
        try {
            configs = EmvConfigParser.parse(is);
            Tip.d("config=====" + configs);
        } catch (IOException e) {
            onUpdateEmvConfigResult(false, "File parsing error");
            return;
        }
        if (configs == null || configs.size() < 1) {
            onUpdateEmvConfigResult(false, "Empty file");
            return;
        }
        // The upload runs on its own thread and not through startCommand, so it neither sets the
        // trade flag nor checks it.
        EmvConfigUpdater emvConfigUpdater = new EmvConfigUpdater(configs);
        Thread t = new Thread(emvConfigUpdater);
        t.start();
    }

    /**
     * When the service process dies, a new thread waits 2000 ms and then calls bindSdkService. The
     * rebind succeeds only if the bound flag has already been cleared, by onServiceDisconnected
     * for example.
     */
    private void linkBinderDeath(IBinder iBinder) {
        try {
            iBinder.linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Tip.i("try to link again ==");
                                    SystemClock.sleep(2000);
                                    bindSdkService();

                                }
                            }).start();
                        }
                    }
                    , 0);
        } catch (Exception e) {
            onError(Error.UNKNOWN);
        }
    }

    /**
     * The context is checked only for null here, and a null context throws
     * IllegalArgumentException. It is not stored by this method.
     */
    public static SmartQPOSService getInstance2(Context context) {
        if (context == null) {
            Tip.w("SmartQPOSService getInstance; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        } else {
            // Double-checked locking. The volatile field makes the second read inside the lock see
            // an instance created by another thread.
            if (SmartQPOSService.instance == null) {
                synchronized (SmartQPOSService.class) {
                    if (SmartQPOSService.instance == null) {
                        Tip.d("[SmartQPOSService] SmartQPOSService getInstance() == null");
                        SmartQPOSService.instance = new SmartQPOSService();
                    }
                }
            }
            Tip.d("SmartQPOSService: " + SmartQPOSService.instance);
            return SmartQPOSService.instance;
        }
    }


    /**
     * Asks the device manager for verbose logging (level 4) when Tip.isTesting is set, and level 0
     * otherwise. RemoteException is rethrown unchecked.
     */
    public void updateLogLevel() {
        try {
            if (Tip.isTesting) {
                //打开详细从服务端日志开关。
                deviceManager.setLogLevel(4);
            } else {
                deviceManager.setLogLevel(0);
            }
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    protected void setTradeState(EmvTradeState nowState) {
        tradeState = nowState;
    }

    /**
     * 不支持
     */
    @Override
    public void doEmvApp(EmvOption option) {
    }

    /**
     * 支持
     */
    @Override
    public Hashtable<String, String> anlysEmvIccData(String data) {
        // Delegates to the trade handler. It throws NullPointerException if called before
        // initHandlers has run.
        return sdkTradeHandler.getFields(data);
    }

    protected void setAppList(List<String> aidList) {
        this.appAidList = aidList;
    }

    @Override
    public void buildPinBLock(String keyData, String keyCheck, int keyType, int pinBlockIndex, int blockType, String panInfo, String pan) {
        // Stores the card number, key index, block type and PAN info for a later PIN entry
        // (command 300089). It then starts a work-key update using keyData and keyCheck as both
        // the PIN key pair and the MAC key pair.
        pinCardNo = pan;
        keyIndex = pinBlockIndex;
        pinLength = blockType;
        pinPanInfo = panInfo;
        updateWorkKey(keyData, keyCheck, keyData, keyCheck, "", "", pinBlockIndex);
    }

    @Override
    public void cancelSelectEmvApp() {
        if (isQposReady()) {
            try {
                // Code -3 with a null AID tells the transaction service that selection was
                // cancelled. selectEmvApp(int) passes 0 with an AID.
                trans.importAppSelection(-3, null);
                setTradeState(EmvTradeState.CANCEL);
            } catch (RemoteException e) {
                onError(Error.REMOTE_SERVICE_EXCEPTION);
            }
        }
    }

    @Override
    public void cancelSetAmount() {
        // Ends the amount wait that the do-trade command checks through waitForAmount.
        amountChecker.cancel();
    }

    /**
     * Queued as command 300141, which startCommand refuses while the trade flag is set.
     */
    @Override
    public void cancelTrade() {
        //添加一条指令给到服务端。取消当前交易。
        startCommand(300141);
    }

    @Override
    public void closeUart() {
        unbindSdkService();

    }

    @Override
    public void doCheckCard(int timeout) {
        doCheckCard(timeout, 0);
    }

    /**
     * Reads the trade parameters from the map. "timeout" and "keyIndex" are unboxed, so each must
     * be present as an Integer or a NullPointerException is thrown. The other entries are cast and
     * may be null.
     */
    @Override
    public void doTrade(Hashtable<String, Object> data) {
        if (!isQposReady()) {
            return;
        }
        String random = (String) data.get("random");
        String extraData = (String) data.get("extraData");
        String amount = (String) data.get("amount");
        String cashbackAmount = (String) data.get("cashbackAmount");
        timeout = (int) data.get("timeout");
        TransactionType transactionType = (TransactionType) data.get("transactionType");
        String currencyCode = (String) data.get("currencyCode");
        transactionTime = (String) data.get("TransactionTime");
        keyIndex = (int) data.get("keyIndex");
        CardTradeMode cardTradeMode = (CardTradeMode) data.get("cardTradeMode");
        if (cardTradeMode != null) {
            setCardTradeMode(cardTradeMode);
        }
        // The transaction code is set before updateAmount, because checkAmount uses it to decide
        // whether a zero or empty amount is allowed.
        transactionCode = getTransactionCode(transactionType);
        this.currencyCode = currencyCode;
        // Confirms or cancels amountChecker before the trade command is queued, so the do-trade
        // case finds the amount already settled.
        updateAmount(amount, cashbackAmount);
        startCommand(30001);
    }

    @Override
    public void doUpdateIPEKOperation(String index, String groupNumber, String ksn, String ipek, String checkValue, String dataNumber0, String dataNumber1, String dataNumber2, String dataNumber3, String dataNumber4) {
        if (isQposReady()) {
            if (index == null || index.equals("")) {
                keyIndex = 0;
            } else {
                // A non-numeric index throws NumberFormatException here, on the caller's thread.
                keyIndex = Integer.valueOf(index);
            }
            keyData1 = groupNumber;
            keyData2 = ksn;
            keyData3 = ipek;
            keyData4 = checkValue;
            keyData5 = dataNumber0;
            keyData6 = dataNumber1;
            keyData7 = dataNumber2;
            keyData8 = dataNumber3;
            keyData9 = dataNumber4;
            startCommand(300140);
        }
    }

    public int getPanMaskLeft() {
        return panMaskLeft;
    }

    protected SDKCardReader getCardReader() {
        return cardReader;
    }

    @Override
    public Hashtable<String, String> getICCTag(EncryptType encryptType, int cardType, int digits, String t_str) {
        return getICCTag(digits, t_str);
    }

    /**
     * Reads check values and KSNs from the PIN pad and hands them to the listener in one
     * Hashtable. A RemoteException partway through is reported with onError, and the listener
     * still gets the entries collected up to that point.
     */
    @Override
    public void getKeyCheckValue(int index, CHECKVALUE_KEYTYPE keyType) {
        if (!isQposReady()) {
            return;
        }
        Bundle kcvMap = new Bundle();
        Hashtable<String, String> kcvResult = new Hashtable<>();
        kcvMap.putInt("keyIndex", index);
        // Each check value requested is 3 bytes long.
        kcvMap.putInt("kcvLen", 3);
        if (ped != null) {
            // keyStruct 0 with keyType 0, 1 and 2 reads the DUKPT PIN, EMV and track IPEK check
            // values in that order.
            int keyStruct = 0, keyType1 = 0;
            kcvMap.putInt("keyStruct", keyStruct);
            kcvMap.putInt("keyType", keyType1);

            try {
                keyType1 = 0;
                byte[] pin_ipek_kcv = ped.getKcv(kcvMap);
                String pin_ipek_value = Util.byteArray2Hex(pin_ipek_kcv);
                kcvResult.put("DUKPT_PIN_IPEK_KCV", pin_ipek_value == null ? "" : pin_ipek_value);
                // Pre-increment moves keyType from 0 to 1 before the second read, and from 1 to 2
                // before the third.
                kcvMap.putInt("keyType", ++keyType1);
                byte[] emv_ipek_kcv = ped.getKcv(kcvMap);
                String emv_ipek_kcv_value = Util.byteArray2Hex(emv_ipek_kcv);
                kcvResult.put("DUKPT_EMV_IPEK_KCV", emv_ipek_kcv_value == null ? "" : emv_ipek_kcv_value);
                kcvMap.putInt("keyType", ++keyType1);
                byte[] trk_ipek_kcv = ped.getKcv(kcvMap);
                String trk_ipek_kcv_value = Util.byteArray2Hex(trk_ipek_kcv);
                kcvResult.put("DUKPT_TRK_IPEK_KCV", trk_ipek_kcv_value == null ? "" : trk_ipek_kcv_value);
                byte[] tmk_kcv = null;
                String tmk_kcv_value = "";
                byte[] pik_kcv = null;
                String pik_kcv_value = "";
                byte[] tdk_kcv = null;
                String tdk_kcv_value = "";
                byte[] mck_kcv = null;
                String mck_kcv_value = "";

                // keyStruct 1 switches to master/session keys. keyType 1, 2, 5 and 3 are read as
                // the TMK, PIK, TDK and MCK check values.
                kcvMap.putInt("keyStruct", 1);
                kcvMap.putInt("keyType", 1);
                tmk_kcv = ped.getKcv(kcvMap);
                tmk_kcv_value = Util.byteArray2Hex(tmk_kcv);
                kcvResult.put("MKSK_TMK_KCV", tmk_kcv_value == null ? "" : tmk_kcv_value);

                kcvMap.putInt("keyType", 2);
                pik_kcv = ped.getKcv(kcvMap);
                pik_kcv_value = Util.byteArray2Hex(pik_kcv);
                kcvResult.put("MKSK_PIK_KCV", pik_kcv_value == null ? "" : pik_kcv_value);
                kcvMap.putInt("keyType", 5);
                tdk_kcv = ped.getKcv(kcvMap);
                tdk_kcv_value = Util.byteArray2Hex(tdk_kcv);
                kcvResult.put("MKSK_TDK_KCV", tdk_kcv_value == null ? "" : tdk_kcv_value);
                kcvMap.putInt("keyType", 3);
                mck_kcv = ped.getKcv(kcvMap);
                mck_kcv_value = Util.byteArray2Hex(mck_kcv);
                kcvResult.put("MKSK_MCK_KCV", mck_kcv_value == null ? "" : mck_kcv_value);
                // The KSN calls use the caller's index, with 0, 1 and 2 for the PIN, EMV and track
                // keys, matching the keyType order above.
                byte[] pin_ksn = ped.dukptGetKSN(index, 0, 1);
                String pin_ksn_value = Util.byteArray2Hex(pin_ksn);
                kcvResult.put("DUKPT_PIN_KSN", pin_ksn_value == null ? "" : pin_ksn_value);
                byte[] emv_ksn = ped.dukptGetKSN(index, 1, 1);
                String emv_ksn_value = Util.byteArray2Hex(emv_ksn);
                kcvResult.put("DUKPT_EMV_KSN", emv_ksn_value == null ? "" : emv_ksn_value);
                byte[] trk_ksn = ped.dukptGetKSN(index, 2, 1);
                String trk_ksn_value = Util.byteArray2Hex(trk_ksn);
                kcvResult.put("DUKPT_TRK_KSN", trk_ksn_value == null ? "" : trk_ksn_value);
            } catch (RemoteException e) {
                onError(Error.REMOTE_SERVICE_EXCEPTION);
            }
        } else {
            onError(Error.UNKNOWN);
            return;
        }
        listener.onGetKeyCheckValue(kcvResult);
        Tip.i("sdk key kcv = " + kcvResult);
    }

    /**
     * 支持
     */
    @Override
    public Hashtable<String, String> getNFCBatchData() {
        // Returns null when not connected, and an empty table when no contactless batch data has
        // been stored. Otherwise the data sits under "tlv".
        if (!isQposReady()) {
            return null;
        }
        Hashtable<String, String> nfcData = new Hashtable<>();
        if (nfcBatchData != null) {
            nfcData.put("tlv", nfcBatchData);
        }
        return nfcData;
    }


    /*-----------------------对外接口------------------------------*/
    @Override
    public void getPinInput(int pinBlockType, int pinKeyIndex, int panIndex, String encryptDataKey, String encryptPinKey, String panField, int timeOutSec) {
        if (!isQposReady()) {
            return;
        }
        // The parameters are stored under the fields that case 300089 reads. The mapping is
        // positional: panIndex goes to pinLength, encryptDataKey to pinCardNo, and encryptPinKey
        // to pinPanInfo.
        pinType = pinBlockType;
        keyIndex = pinKeyIndex;
        pinLength = panIndex;
        pinCardNo = encryptDataKey;
        pinPanInfo = encryptPinKey;
        pinExtraInfo = panField;
        timeout = timeOutSec;
        // Code 300089 is exempt from the busy check, so this PIN request can be made during a
        // running trade.
        startCommand(300089);
    }

    @Override
    public void getQposId() {
        if (!isQposReady()) {
            return;
        }
        startCommand(30005);
    }

    @Override
    public void getQposInfo() {
        if (!isQposReady()) {
            return;
        }
        try {
            // Runs directly on the caller's thread, not through the command queue.
            posHandler.reportVersionInfo();
        } catch (RemoteException e) {
            onError(Error.REMOTE_SERVICE_EXCEPTION);
        }
    }

    protected int getTradeMode() {
        return tradeMode;
    }

    protected EmvTradeState getTradeState() {
        return tradeState;
    }

    /**
     * Reports the result both to the listener and as the return value. When not connected, it
     * fires a disconnect callback instead and returns false.
     */
    @Override
    public boolean isCardExist(int timeout) {
        try {
            if (isQposReady()) {
                if (iccard != null) {
                    boolean detect = iccard.detect(4);
                    onQposIsCardExist(detect);
                    return detect;
                } else {
                    onError(Error.UNKNOWN);
                    return false;
                }
            } else {
                notifyDisconnected();
                return false;
            }
        } catch (RemoteException e) {
            onError(Error.REMOTE_SERVICE_EXCEPTION);
            onQposIsCardExist(false);
            return false;
        }
    }

    @Override
    public boolean isIdle() {
        return !isTradeInProgress();
    }

    protected int getKeyModeIndex() {
        if (keyMode.name().equals(1)) {
            return 1;
        } else if (keyMode.name().equals(2)) {
            return 2;
        } else if (keyMode.name().equals(4)) {
            return 4;
        } else if (keyMode.name().equals(5)) {
            return 5;
        } else if (keyMode.name().equals(6)) {
            return 6;
        } else if (keyMode.name().equals(7)) {
            return 7;
        } else if (keyMode.name().equals(8)) {
            return 8;
        } else {
            return 1;
        }
    }

    @Override
    public void openUart() {
        // Marks the device absent until notifyConnected marks it present again. notifyConnected
        // does so only when a listener is set, so initListener must be called before openUart or
        // every readiness-guarded call returns without effect.
        setPosExistFlag(false);
        bindSdkService();
    }

    /**
     * Takes the layout as a hex string and stores the decoded bytes through setKeyboardLayout,
     * which also moves the trade state to SET.
     */
    @Override
    public void pinMapSync(String pinPadData, int timeout) {
        this.timeout = timeout;
        setKeyboardLayout(Util.HexStringToByteArray(pinPadData));
    }

    @Override
    public void powerOffIcc() {
        if (!isQposReady()) {
            return;
        }
        startCommand(30013);
    }

    @Override
    public void powerOffNFC() {
        if (!isQposReady()) {
            return;
        }
        startCommand(30049);
    }

    @Override
    public void powerOnNFC(int timeout) {
        if (!isQposReady()) {
            return;
        }
        this.timeout = timeout;
        startCommand(30047);
    }

    //初始化handler
    void initHandlers() {
        // All handlers get this instance and are replaced on every connect. The amountChecker from
        // an earlier connection is discarded with them.
        posHandler = new DeviceInfoReader(this);
        amountChecker = new AmountChecker(this);
        sdkTradeHandler = new EmvTransactor(this);
        emvHandler = new PedKeyManager(this);
        firmwareHandler = new FirmwareUpdater(this);
        functionHandler = new CardReaderHelper(this);
        this.updateLogLevel();

    }

    @Override
    public void selectEmvApp(int index) {
        if (!isQposReady()) {
            return;
        }
        try {
            // Selects by position in appAidList, which must have been filled by setAppList
            // beforehand.
            trans.importAppSelection(0, appAidList.get(index));
            setTradeState(EmvTradeState.SET);
        } catch (RemoteException e) {
            onError(Error.REMOTE_SERVICE_EXCEPTION);
        }
    }

    @Override
    public void sendApdu(String apdu) {
        if (!isQposReady()) {
            return;
        }
        apduCommand = apdu;
        startCommand(30014);
    }

    @Override
    public void sendApduByNFC(String apdu) {
        if (!isQposReady()) {
            return;
        }
        apduCommand = apdu;
        startCommand(30048);
    }

    /**
     * 支持
     */
    @Override
    public void sendOnlineProcessResult(String tlvData) {
        // Needs the response TLV to contain tag 8A. Its value becomes authCode, and the 8A element
        // is cut out of the string, which leaves the rest as onlineMessage.
        if (tlvData == null || "".equals(tlvData)) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        List<TlvItem> tlv = TlvUtil.decode(tlvData);
        TlvItem authItem = (tlv != null && tlv.size() > 0) ? TlvUtil.find(tlv, "8A") : null;
        if (authItem == null) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        authCode = authItem.value;
        // The cut assumes a two-byte 8A value, that is "8A02" plus 4 hex digits, 8 characters in
        // all. For example, "8A0230309100" gives authCode "3030" and onlineMessage "9100".
        int startIndex = tlvData.indexOf("8A02" + authCode);
        if (startIndex < 0) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        // When the input is just the 8-character 8A element, onlineMessage keeps its previous
        // value.
        if (tlvData.length() > 8) {
            onlineMessage = tlvData.substring(0, startIndex) + tlvData.substring(startIndex + 8);
        }

        Tip.i("auth code = " + authCode + " msg = " + onlineMessage);
        // Sent directly on the caller's thread, bypassing startCommand, so the busy check does not
        // apply.
        if (sdkTradeHandler != null) {
            try {
                sdkTradeHandler.sendOnlineResult(authCode, onlineMessage);
            } catch (RemoteException e) {
                onError(Error.REMOTE_SERVICE_EXCEPTION);
            }
        }
    }

    /**
     * Differs from updateAmount only in setting the currency and transaction code first. It ends
     * with either confirm or cancel on amountChecker.
     */
    @Override
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
        this.currencyCode = currencyCode;
        transactionCode = getTransactionCode(transactionType);
        if (!checkAmount(amount)) {
            amountChecker.cancel();
            return;
        }
        // An empty or missing cashback counts as 0. Non-numeric cashback cancels the amount wait
        // after reporting INPUT_INVALID_FORMAT.
        if (cashbackAmount == null || cashbackAmount.equals("")) {
            this.cashbackAmount = 0;
        } else {
            try {
                this.cashbackAmount = Long.parseLong(cashbackAmount);
            } catch (NumberFormatException e) {
                onError(Error.INPUT_INVALID_FORMAT);
                amountChecker.cancel();
                return;
            }
        }
        amountChecker.confirm();
    }

    @Override
    public void setCardTradeMode(CardTradeMode cardTradeMode) {
        // Both NOTUP variants and the low-trade variant share a value with their base mode. Any
        // unlisted mode falls back to 7, which allows all three interfaces.
        switch (cardTradeMode) {
            case ONLY_INSERT_CARD:
                tradeMode = 2;
                break;
            case ONLY_SWIPE_CARD:
                tradeMode = 1;
                break;
            case TAP_INSERT_CARD_NOTUP:
            case TAP_INSERT_CARD:
                tradeMode = 6;
                break;
            case SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE:
            case SWIPE_TAP_INSERT_CARD_NOTUP:
            case SWIPE_TAP_INSERT_CARD:
                tradeMode = 7;
                break;
            case SWIPE_INSERT_CARD:
                tradeMode = 3;
                break;
            case ONLY_TAP_CARD:
                tradeMode = 4;
                break;
            default:
                tradeMode = 7;
        }
    }

    @Override
    public void setDoTradeMode(DoTradeMode doTradeMode) {
        this.doTradeMode = doTradeMode;
        // Only CHECK_CARD_NO_IPNUT_PIN turns on check-card-only. Any other mode turns it off.
        if (doTradeMode == DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
            checkCardOnly = true;
        } else {
            checkCardOnly = false;
        }
    }

    @Override
    public void setFormatId(FORMATID formatId) {
        setFormatId(formatId.id);
    }

    @Override
    public void setKeyboardLayout(byte[] keyArray) {
        this.keyboardLayout = keyArray;
        Tip.i("set the keybordlayout success");
        // Storing a layout also moves the trade state to SET.
        setTradeState(EmvTradeState.SET);
        Tip.i("set the keybordlayout setEmvTradeState " + tradeState);
    }

    @Override
    public void setMasterKey(String panKey, String pinKey) {
        this.setMasterKey(panKey, pinKey, 0);
    }

    @Override
    public void setTransTypeValue(String type) {
        transTypeValue = Integer.valueOf(type);
    }

    /**
     * Unlike getQposId, this skips the readiness check and the command queue, and calls the
     * handler synchronously. It returns an empty table when the handler is missing or the call
     * fails.
     */
    @Override
    public Hashtable<String, Object> syncGetQposId(int timeout) {
        if (posHandler != null) {
            try {
                return posHandler.getDeviceIds();
            } catch (RemoteException e) {
                onError(Error.REMOTE_SERVICE_EXCEPTION);
            }
        }

        return new Hashtable<>();
    }


    /**
     * Used by doTrade and by callers that need to change the amount. It validates through
     * checkAmount with the transactionCode already set, then confirms or cancels the amount wait.
     */
    @Override
    public void updateAmount(String amount, String cashbackAmount) {
        if (!checkAmount(amount)) {
            amountChecker.cancel();
            return;
        }
        if (cashbackAmount == null || cashbackAmount.equals("")) {
            this.cashbackAmount = 0;
        } else {
            try {
                this.cashbackAmount = Long.parseLong(cashbackAmount);
            } catch (NumberFormatException e) {
                onError(Error.INPUT_INVALID_FORMAT);
                amountChecker.cancel();
                return;
            }
        }
        amountChecker.confirm();
    }

    @Override
    public void updateEMVConfigByXml(String emvAppCfg) {
        if (!isQposReady()) {
            return;
        }
        try {
            // The XML is turned into bytes with the platform default charset. Exceptions from
            // parsing setup are logged rather than reported to the listener.
            InputStream is = new ByteArrayInputStream(emvAppCfg.getBytes());
            updateEmvConfig(is);
        } catch (Exception exception) {
            Tip.e("updateEmvConfig " + exception.toString());
        }
    }

    /**
     * 支持
     */
    @Override
    public void updateEmvAPPByTlv(EMVDataOperation operation, String tlv) {
        if (!isQposReady()) {
            return;
        } else if (emv == null) {
            onError(Error.UNKNOWN);
            return;
        }
        // The operation and TLV are staged in shared fields. An app update and a CAPK update
        // issued close together can overwrite each other's data before dispatch.
        emvOperation = operation;
        emvTlvData = tlv;
        startCommand(30021);
    }

    /**
     * 支持
     */
    @Override
    public void updateEmvCAPKByTlv(EMVDataOperation operation, String tlv) {
        if (!isQposReady()) {
            return;
        } else if (emv == null) {
            onError(Error.UNKNOWN);
            return;
        }
        emvOperation = operation;
        emvTlvData = tlv;
        startCommand(30022);
    }

    @Override
    public void updateIPEKOperationByKeyType(String index, String groupNumber, String ksn, String ipek, String checkValue, String KeyType9, String KeyType8, String KeyType7, String KeyType6, String KeyType5) {
        if (!isQposReady()) {
            return;
        }
        if (index == null || index.equals("")) {
            keyIndex = 0;
        } else {
            keyIndex = Integer.valueOf(index);
        }
        // Key material is taken in groups of three. If any member of a group is null or empty, the
        // whole group is blanked. For example, a null ksn empties keyData1, keyData2 and keyData3
        // even if groupNumber and ipek are given.
        if (groupNumber == null || groupNumber.equals("") || ksn == null || ksn.equals("") || ipek == null || ipek.equals("")) {
            keyData1 = "";
            keyData2 = "";
            keyData3 = "";
        } else {
            keyData1 = groupNumber;
            keyData2 = ksn;
            keyData3 = ipek;
        }
        // Note the order: KeyType9 goes to keyData5 and KeyType8 to keyData6. Likewise KeyType7, 6
        // and 5 go to keyData7, 8 and 9.
        if (checkValue == null || checkValue.equals("") || KeyType9 == null || KeyType9.equals("") || KeyType8 == null || KeyType8.equals("")) {
            keyData4 = "";
            keyData5 = "";
            keyData6 = "";
        } else {
            keyData4 = checkValue;
            keyData5 = KeyType9;
            keyData6 = KeyType8;
        }
        if (KeyType7 == null || KeyType7.equals("") || KeyType6 == null || KeyType6.equals("") || KeyType5 == null || KeyType5.equals("")) {
            keyData7 = "";
            keyData8 = "";
            keyData9 = "";
        } else {
            keyData7 = KeyType7;
            keyData8 = KeyType6;
            keyData9 = KeyType5;
        }
        startCommand(300140);
    }

    @Override
    @SuppressLint("NewApi")
    public int updatePosFirmware(byte[] datas, String addressID) {
        if (!isQposReady()) {
            return 0;
        }
        // The image is written to a file named "sp.bin" by Util.saveFileToDownloads, and only its
        // path is staged for the firmware command.
        firmwarePath = Util.saveFileToDownloads(mContext, "sp.bin", datas);
        startCommand(30032);
        // Returns 0 before the install runs on the executor, so the outcome must come from
        // callbacks.
        return 0;
    }

    @Override
    public void updateWorkKey(String panKey, String pinKey, int pik, int trackKsn) {

        // The key pair goes to the PIN-key slot with empty MAC and track keys. The pik argument
        // becomes the key index, and trackKsn is not passed on.
        updateWorkKey(panKey, pinKey, "", "", "", "", pik);
    }

    public boolean isKeyboardSupported() {
        if (deviceInfo != null) {
            try {
                return deviceInfo.isSupportKeyboard();
            } catch (RemoteException e) {
                return false;
            }
        }
        return false;
    }

    //执行回调方法
    protected void notifyConnected() {
        Tip.d("onRequestQposConnected");
        // Presence is flagged only when a listener exists, so with no listener, isQposReady stays
        // false after a successful bind.
        if (listener != null) {
            setPosExistFlag(true);
            listener.onRequestQposConnected();
        } else {
            Tip.e("onRequestQposConnected; listener is null");
        }
    }

    //执行回调方法
    protected void notifyDisconnected() {
        // Clears the bound flag even when no listener is set. It marks the device absent only when
        // one is.
        serviceBound = false;
        if (listener != null) {
            setPosExistFlag(false);
            listener.onRequestQposDisconnected();
        } else {
            Tip.e("onRequestQposDisconnected; listener is null");
        }
    }

    protected void notifyTradeCancelled() {
        onTradeStartedFlag("onTradeCancelled");
        if (listener != null) {
            listener.onTradeCancelled();
        } else {
            Tip.e("onTradeCancelled; listener is null");
        }
    }


    /*-----------------------setting------------------------------*/
    private void setCommandCode(int code) {
        commandCode = code;
    }

    @Override
    public void doCheckCard(int timeout, int keyIndex) {
        // Sets check-card-only before starting a normal trade command, so the flow can read it
        // through isCheckCardOnly.
        checkCardOnly = true;
        doTrade(keyIndex, timeout);
    }

    public void setCheckCardOnly(boolean checkCardOnly) {
        this.checkCardOnly = checkCardOnly;
    }

    /*-----------------------自定义------------------------------*/
    @Override
    public Hashtable<String, String> getICCTag(int tagCount, String t_str) {
        // Returns null when not connected. When the decoded tag count differs from tagCount it
        // returns an empty table, and otherwise the kernel TLV sits under "tlv".
        if (!isQposReady()) {
            return null;
        }
        List<TlvItem> tlvList = TlvUtil.decodeTags(t_str);
        Hashtable<String, String> tlvMap = new Hashtable<String, String>();//tlv map

        if (tlvList.size() != tagCount) {
            return tlvMap;
        }
        int[] icTagList = new int[tagCount];//传入的tag列表（size）
        for (int i = 0; i < tagCount; i++) {
            // Each decoded tag is parsed from hex. For example, tags "9F02" and "5F2A" become
            // 0x9F02 and 0x5F2A before being passed to getKernelTlv.
            icTagList[i] = Integer.parseInt(tlvList.get(i).tag, 16);
        }
        String icdata = getKernelTlv(icTagList);
        tlvMap.put("tlv", icdata);
        return tlvMap;
    }

    protected void setCvmPinTryCount(int tryCount) {
        this.cvmPinTryCount = tryCount;
    }

    protected void setUpdateProgress(int updateProgress) {
        this.updateProgress = updateProgress;
    }

    @Override
    public void setMasterKey(String panKey, String pinKey, int masterKeyIndex) {
        if (!isQposReady()) {
            return;
        }
        this.masterKeyValue = panKey;
        this.masterKeyCheck = pinKey;
        this.keyIndex = masterKeyIndex;
        startCommand(30027);
    }

    @Override
    public void updateWorkKey(String data, String pinKey, String macKey, String mackKsn, String trackKey, String trackKsn) {
        updateWorkKey(data, pinKey, macKey, mackKsn, trackKey, trackKsn, 0);
    }

    protected void onReturnPowerOnIccResult(boolean b, String s) {
        onTradeStartedFlag("onReturnPowerOnIccResult");
        if (listener == null) {
            Tip.e("onReturnPowerOnIccResult; listener is null");
        }
    }

    /**
     * Sets the timeout and starts a contact-chip card check (command 30012).
     */
    public void setPinTimeout(int timeout) {
        if (!isQposReady()) {
            return;
        }

        this.timeout = timeout;
        startCommand(30012);
    }

    protected void setOnlinePin(boolean onlinePin) {
        this.onlinePin = onlinePin;
    }

    /**
     * Guards startCommand. It is set when a command starts and cleared by onTradeStartedFlag.
     */
    protected void setTradeFlag(boolean onTrade) {
        Tip.d("setTradeFlag;;;;;;;;;;;;;;;;;; " + onTrade);
        tradeInProgress = onTrade;
    }


    protected void onReturnReversalData(String data) {
        onTradeStartedFlag("onReturnReversalData");
        if (listener != null) {
            listener.onReturnReversalData(data);
        } else {
            Tip.e("onReturnReversalData; listener is null");
        }
    }

    @Override
    public void setFormatId(String formatId) {
        SDKPed pedService = getPed();
        if (pedService != null) {
            try {
                Tip.i("set format id = " + pedService.setEncryptionMode(formatId));
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /*-----------------------支持------------------------------*/

    @Override
    public void updateWorkKey(String pik, String pikKsn, String mak, String makKsn, String tdk, String tdkKsn, int keyIndex) {
        if (!isQposReady()) {
            return;
        }
        this.keyIndex = keyIndex;
        // The six values fill the work-key fields that case 300139 passes to updateTwk, in the
        // order PIN key, PIN KSN, MAC key, MAC KSN, track key, track KSN.
        keyData8 = pik;
        keyData9 = pikKsn;
        keyData2 = mak;
        keyData3 = makKsn;
        keyData10 = tdk;
        keyData11 = tdkKsn;
        startCommand(300139);
    }

    protected void onRequestOnlineProcess(String tlvData) {
        if (listener != null) {
            listener.onRequestOnlineProcess(tlvData);
        } else {
            Tip.e("onRequestOnlineProcess; listener is null");
        }
    }

    protected void onReturnGetEmvListResult(String emvList) {
        onTradeStartedFlag("onReturnGetEMVListResult");
        if (listener != null) {
            listener.onReturnGetEMVListResult(emvList);
        } else {
            Tip.e("onReturnGetEMVListResult; listener is null");
        }
    }

    protected void onUpdatePosFirmwareResult(UpdateInformationResult result) {
        onTradeStartedFlag("onUpdatePosFirmwareResult");
        if (listener != null) {
            listener.onUpdatePosFirmwareResult(result);
        } else {
            Tip.e("onUpdatePosFirmwareResult; listener is null");
        }
    }

    protected void onGetCardNoResult(String cardNo) {
        if (listener != null) {
            listener.onGetCardNoResult(cardNo);
        } else {
            Tip.e("onGetCardNoResult; listener is null");
        }
    }

    //选择appid
    @Override
    public void selectEmvApp(String appid) {
        // Goes through command 300137, which startCommand lets through during a running trade.
        selectedAid = appid;
        startCommand(300137);
    }

    @Override
    public void updateWorkKey(String pinKey, String macKey) {
        if (!isQposReady()) {
            return;
        }
        keyIndex = 0;
        keyData8 = pinKey;
        keyData9 = macKey;
        // The same pair fills both the PIN and MAC slots at key index 0, with no track key.
        keyData2 = pinKey;
        keyData3 = macKey;
        keyData10 = "";
        keyData11 = "";
        startCommand(300139);

    }

    protected void onReturnUpdateEmvRidResult(boolean result) {
        onTradeStartedFlag("onReturnUpdateEMVRIDResult");
        if (listener != null) {
            listener.onReturnUpdateEMVRIDResult(result);
        } else {
            Tip.e("onReturnUpdateEMVRIDResult; listener is null");
        }
    }

    protected void onReturnGetPinInputResult(int num) {
        if (listener != null) {
            listener.onReturnGetPinInputResult(num);
        } else {
            Tip.e("onReturnGetPinInputResult; listener is null");
        }
    }

    protected void onQposIdResult(Hashtable<String, String> posIdTable) {
        onTradeStartedFlag("onQposIdResult");
        if (listener != null) {
            listener.onQposIdResult(posIdTable);
        } else {
            Tip.e("onQposIdResult; listener is null");
        }
    }

    protected void onReturnUpdateIpekResult(boolean result) {
        onTradeStartedFlag("onReturnUpdateIPEKResult");
        if (listener != null) {
            listener.onReturnUpdateIPEKResult(result);
        } else {
            Tip.e("onReturnUpdateIPEKResult; listener is null");
        }
    }

    @Override
    public Hashtable<String, String> getICCTag(int cardType, int digits, String t_str) {
        return getICCTag(digits, t_str);
    }

    protected void onQposInfoResult(Hashtable<String, String> posInfoData) {
        onTradeStartedFlag("onQposInfoResult");
        if (listener != null) {
            listener.onQposInfoResult(posInfoData);
        } else {
            Tip.e("onQposInfoResult; listener is null");
        }
    }

    protected void onReturnPowerOffNfcResult(boolean result) {
        onTradeStartedFlag("onReturnPowerOffNFCResult");
        if (listener != null) {
            listener.onReturnPowerOffNFCResult(result);
        } else {
            Tip.e("onReturnPowerOffNFCResult; listener is null");
        }
    }

    protected void onEmvIccExceptionData(String tlv) {
        onTradeStartedFlag("onEmvICCExceptionData");
        if (listener != null) {
            listener.onEmvICCExceptionData(tlv);
        } else {
            Tip.e("onEmvICCExceptionData; listener is null");
        }
    }

    protected void onReturnPowerOnNfcResult(boolean result, String uid, int ret) {
        onTradeStartedFlag("onReturnPowerOnNFCResult");
        if (listener != null) {
            listener.onReturnPowerOnNFCResult(result, uid, ret);
        } else {
            Tip.e("onReturnPowerOnNFCResult; listener is null");
        }
    }


    @Override
    public void doTrade(int timeout) {
        doTrade(0, timeout);
    }

    @Override
    public void doTrade(int keyIndex, int timeout) {
        if (!isQposReady()) {
            return;
        }

        this.timeout = timeout;
        this.keyIndex = keyIndex;
        startCommand(30001);
    }

    /**
     * Every result callback that calls this releases the busy guard. Callbacks that do not call it
     * leave the trade marked as running.
     */
    @Override
    protected void onTradeStartedFlag(String funcName) {
        setTradeFlag(false);
    }

    /**
     * Maps the API's transaction type to the numeric code passed to startTrans. transTypeValue
     * gets the same code except as noted below. A null or unlisted type gives 0 and leaves
     * transTypeValue unchanged.
     */
    private int getTransactionCode(TransactionType transactionType) {
        int transactionCode = 0;
        if (transactionType == TransactionType.GOODS) {
            transactionCode = 0;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.SERVICES) {
            transactionCode = 0;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.CASH) {
            transactionCode = 1;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.CASHBACK) {
            transactionCode = 9;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.INQUIRY || transactionType == TransactionType.BALANCE) {
            transactionCode = 49;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.TRANSFER) {
            transactionCode = 64;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.ADMIN) {
            transactionCode = 102;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.CASHDEPOSIT) {
            transactionCode = 33;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.PAYMENT) {
            transactionCode = 80;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.PBOCLOG || transactionType == TransactionType.ECQ_INQUIRE_LOG) {
            // The two log-query types use code 242 but set transTypeValue to 0.
            transactionCode = 242;
            transTypeValue = 0;
        } else if (transactionType == TransactionType.SALE) {
            transactionCode = 0;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.PREAUTH) {
            transactionCode = 3;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.ECQ_DESIGNATED_LOAD) {
            transactionCode = 0;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.ECQ_UNDESIGNATED_LOAD) {
            transactionCode = 0;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.ECQ_CASH_LOAD) {
            transactionCode = 99;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.ECQ_CASH_LOAD_VOID) {
            transactionCode = 23;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.REFUND) {
            transactionCode = 32;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.SALES_NEW) {
            transactionCode = 2;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.NON_LEGACY_MONEY_ADD) {
            transactionCode = 51;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.LEGACY_MONEY_ADD) {
            transactionCode = 40;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.BALANCE_UPDATE) {
            transactionCode = 41;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.PURCHASE_REFUND) {
            transactionCode = 32;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.UPDATE_PIN) {
            transactionCode = 5;
            transTypeValue = transactionCode;
        } else if (transactionType == TransactionType.CUSTOMIZE) {
            // CUSTOMIZE returns -1 and leaves transTypeValue as it was. setTransTypeValue can then
            // set it directly.
            transactionCode = -1;
        }
        return transactionCode;
    }

    /**
     * Builds a TLV string from kernel data, one element per tag, each made of the tag in lowercase
     * hex, a length and the data. For example, tag 0x9F02 with 6 bytes of data gives "9f02",
     * Util.intToHexStr(6) and the 12 data hex digits.
     */
    public String getKernelTlv(int[] tags) {
        if (!isQposReady()) {
            return null;
        }
        StringBuffer kernalTlv = new StringBuffer();
        String t_str;
        if (emv != null) {
            try {
                for (int i = 0; i < tags.length; i++) {
                    t_str = Util.byteArray2Hex(emv.getKernelData(tags[i]));
                    if (t_str != null) {
                        t_str = Integer.toHexString(tags[i]) + Util.intToHexStr(t_str.length() / 2) + t_str;
                        kernalTlv.append(t_str);
                    } else {
                        // A tag with no data is still emitted, with a "00" length and no value.
                        kernalTlv.append(Integer.toHexString(tags[i]) + "00");
                    }
                }
            } catch (Exception e) {
                onError(Error.REMOTE_SERVICE_EXCEPTION);
            }
        }
        return kernalTlv.toString();
    }

    public enum MACType {
        MAC_DES, MAC_3DES
    }

    /**
     * Computes a MAC with the PIN pad over the whole byte array, using key structure 0, key usage
     * 2 and the given index. It returns "" when not connected, when there is no PIN pad, or when
     * the call fails.
     */
    public String calcMacHex(byte[] datas, int keyIndex, MACType type) {
        if (!isQposReady()) {
            return "";
        }

        String result = "";
        if (ped != null) {
            Bundle macInfo = new Bundle();
            macInfo.putInt("keyStruct", 0);
            macInfo.putInt("keyIndex", keyIndex);
            macInfo.putInt("macMode", 0);
            macInfo.putInt("keyType", 0);
            macInfo.putInt("keyUsage", 2);
            try {
                // keyMode 0 selects single DES and 1 selects triple DES. A null type leaves
                // keyMode unset in the bundle.
                if (type == MACType.MAC_DES) {
                    macInfo.putInt("keyMode", 0);
                } else if (type == MACType.MAC_3DES) {
                    macInfo.putInt("keyMode", 1);
                }
                result = Util.byteArray2Hex(ped.calcMac(macInfo, datas, datas.length));
            } catch (RemoteException e) {
                onError(Error.REMOTE_SERVICE_EXCEPTION);
            }
        }
        return result;
    }

    protected void onRequestUpdateWorkKeyResult(UpdateInformationResult result) {
        onTradeStartedFlag("onRequestUpdateWorkKeyResult");
        if (listener != null) {
            listener.onRequestUpdateWorkKeyResult(result);
        } else {
            Tip.e("onRequestUpdateWorkKeyResult; listener is null");
        }
    }

    protected void onReturnUpdateCapkResult(boolean result, List<String> rids) {
        onTradeStartedFlag("onReturnUpdateCAPKResult");
        if (listener != null) {
            listener.onReturnUpdateCAPKResult(result, rids);
        } else {
            Tip.e("onReturnUpdateCAPKResult; listener is null");
        }
    }

    protected void onRequestSetPin(boolean isOfflinePin, int leftTimes) {
        if (listener != null) {
            listener.onRequestSetPin(isOfflinePin, leftTimes);
        } else {
            Tip.e("onRequestSetPin; listener is null");
        }
    }

    protected void onQposRequestPinResult(List<String> dataList, int offlineTime) {
        if (listener != null) {
            listener.onQposRequestPinResult(dataList, offlineTime);
        } else {
            Tip.e("onQposRequestPinResult; listener is null");
        }
    }

    protected void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData) {
        // An ICC result keeps the trade flag set, because the chip flow goes on with commands like
        // app selection and PIN entry. Every other result releases it.
        if (result != DoTradeResult.ICC) {
            onTradeStartedFlag("onDoTradeResult");
        }
        if (listener != null) {
            listener.onDoTradeResult(result, decodeData);
        } else {
            Tip.e("onDoTradeResult; listener is null");
        }
    }

    /**
     * Validates the amount string against the current transactionCode. It stores the parsed value
     * in the amount field on success.
     */
    private boolean checkAmount(String amount) {
        if (amount == null || "".equals(amount)) {
            // An empty amount is accepted only for codes 49, 41 and 5 (inquiry/balance, balance
            // update and PIN update). In that case the amount field keeps its previous value.
            if (transactionCode == 49 || transactionCode == 41 || transactionCode == 5) {
                return true;
            }
            onError(Error.INPUT_INVALID);
            return false;
        }
        try {
            this.amount = Long.parseLong(amount);
            // The zero check runs before the length check. So "0", or even a 13-digit string of
            // zeros, passes for codes 49, 41 and 5.
            if (this.amount == 0) {
                if (transactionCode == 49 || transactionCode == 41 || transactionCode == 5) {
                    return true;
                }
                onError(Error.INPUT_INVALID);
                return false;
            }
            // More than 12 digits is rejected even when it fits in a long. For example,
            // "1234567890123" parses but fails here.
            if (amount.length() > 12) {
                onError(Error.INPUT_INVALID);
                return false;
            }
        } catch (NumberFormatException e) {
            onError(Error.INPUT_INVALID_FORMAT);
            return false;
        }
        return true;
    }

    protected void onReturnNfcApduResult(boolean b, String result, int i) {
        onTradeStartedFlag("onReturnNFCApduResult");
        if (listener != null) {
            listener.onReturnNFCApduResult(b, result, i);

        } else {
            Tip.e("onReturnNFCApduResult; listener is null");
        }
    }

    protected void onRequestDisplay(Display displayMsg) {
        if (listener != null) {
            listener.onRequestDisplay(displayMsg);
        } else {
            Tip.e("onRequestDisplay; listener is null");
        }
    }

    protected void onQposIsCardExist(boolean cardIsExist) {
        if (listener != null) {
            listener.onQposIsCardExist(cardIsExist);
        } else {
            Tip.e("onQposIsCardExist; listener is null");
        }
    }

    protected void onReturnUpdateEmvResult(boolean result) {
        onTradeStartedFlag("onReturnUpdateEMVResult");
        if (listener != null) {
            listener.onReturnUpdateEMVResult(result);
        } else {
            Tip.e("onReturnUpdateEMVResult; listener is null");
        }
    }

    protected void onRequestTransactionResult(TransactionResult transactionResult) {
        onTradeStartedFlag("onRequestTransactionResult");
        if (listener != null) {
            listener.onRequestTransactionResult(transactionResult);
        } else {
            Tip.e("onRequestTransactionResult; listener is null");
        }
    }

    protected void onReturnGetPinResult(Hashtable<String, String> result) {
        onTradeStartedFlag("onReturnGetPinResult");
        if (listener != null) {
            listener.onReturnGetPinResult(result);
        } else {
            Tip.e("onReturnGetPinResult; listener is null");
        }
    }

    protected void onRequestSelectEmvApp(List<String> appList) {
        if (listener != null) {
            listener.onRequestSelectEmvApp((ArrayList<String>) appList);
        } else {
            Tip.e("onRequestSelectEmvApp; listener is null");
        }
    }


    /*-----------------------service状况------------------------------*/
    private boolean isQposReady() {
        // Tracks device presence, which notifyConnected and notifyDisconnected set through
        // setPosExistFlag, rather than the binder state.
        return posConnected;
    }

    @Override
    public void enablePinBypass(boolean enable) {
        pinBypassEnabled = enable;
    }

    @Override
    public List<BluetoothDevice> getBLElist() {
        return null;
    }

    @Override
    public int getCvmPinTryLimit() {
        return cvmPinTryCount;
    }

    @Override
    public List<BluetoothDevice> getDeviceList() {
        return null;
    }

    @Override
    public String getSdkVersion() {
        return "7.6.4";
    }

    @Override
    public String getUpdateCheckValue() {
        return null;
    }

    @Override
    public int getUpdateProgress() {
        return updateProgress;
    }

    /**
     * Must be set before openUart. Presence is recorded only when a listener exists at connect
     * time.
     */
    @Override
    public void initListener(QPOSServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isOnlinePin() {
        return onlinePin;
    }

    @Override
    public boolean isQposPresent() {
        return posConnected;
    }

    public int getPanMaskRight() {
        return panMaskRight;
    }

    protected byte[] getKeyboardLayout() {
        return keyboardLayout;
    }

    protected boolean isRandomKeyboard() {
        return randomKeyboard;
    }

    protected SDKEmv getEmv() {
        return emv;
    }

    protected SDKPed getPed() {
        return ped;
    }

    protected SDKTrans getTrans() {
        return trans;
    }

    public int getTransTypeValue() {
        return transTypeValue;
    }

    protected boolean isCheckCardOnly() {
        return checkCardOnly;
    }

    @Override
    public void sendTime(String time) {
        this.transactionTime = time;
    }

    @Override
    public void setKeyMode(KeyMode keyMode) {
        this.keyMode = keyMode;
    }

    @Override
    public void setPanMaskFormat(int panMaskRight, int panMaskLeft) {
        this.panMaskRight = panMaskRight;
        this.panMaskLeft = panMaskLeft;
    }

    /**
     * Public so external code can force the readiness flag that gates most calls.
     */
    public void setPosExistFlag(boolean posConnected) {
        this.posConnected = posConnected;
    }

    @Override
    public void setRandomKeyboardFlag(boolean randomKeyboard) {
        this.randomKeyboard = randomKeyboard;
    }

    protected boolean isPinBypassEnabled() {
        return pinBypassEnabled;
    }

    protected boolean isTradeInProgress() {
        return tradeInProgress;
    }

    /**
     * State of the card holder's app or PIN-pad interaction, read by the handlers through
     * getTradeState.
     */
    protected enum EmvTradeState {
        CANCEL, SET, WAITING
    }


    /**
     * Uploads parsed EMV configuration items one by one to the kernel and reports a single
     * combined result at the end.
     */
    private class EmvConfigUpdater implements Runnable {
        private ArrayList<EmvConfigItem> items;

        public EmvConfigUpdater(ArrayList<EmvConfigItem> eitems) {
            items = eitems;
        }

        @Override
        public void run() {
            // allSucc turns false on any failure. sb collects the failure messages that are passed
            // to the listener.
            boolean allSucc = true;
            StringBuffer sb = new StringBuffer();
            boolean walkAppData = false;

            boolean walkCapkData = false;
            for (EmvConfigItem ei : items) {
                try {
                    if (ei instanceof EmvAidConfig) {
                        // The app table is cleared once, just before the first AID item, so the
                        // upload replaces the table instead of merging into it. If the clear
                        // fails, the whole loop stops and the remaining items are skipped.
                        if (!walkAppData) {
                            boolean clear = emv.clearApp();
                            if (clear) {
                                walkAppData = true;
                            } else {
                                allSucc = false;
                                sb.append("AID cleanup failed");
                                break;
                            }
                        }
                        String appData = ((EmvAidConfig) ei).getTlvData();
                        // rewrite the 9F92810D-9F92810F tags as 9F8208-9F820A
                        if (appData.contains("9F92810D")) {
                            appData = appData.replace("9F92810D", "9F8208");
                        }
                        if (appData.contains("9F92810E")) {
                            appData = appData.replace("9F92810E", "9F8209");
                        }
                        if (appData.contains("9F92810F")) {
                            appData = appData.replace("9F92810F", "9F820A");
                        }
                        Tip.i("app data = " + appData);
                        // A rejected AID is recorded as "AID:" plus its AID. Entries are appended
                        // with no separator, so two failures run together.
                        boolean ai = emv.addApp(appData);
                        if (!ai) {
                            allSucc = false;
                            String aid = ((EmvAidConfig) ei).getAid();
                            sb.append("AID");
                            sb.append(":");
                            sb.append(aid);
                        }
                        // Skips the RID check, since an item handled as an AID needs no further
                        // test.
                        continue;
                    }
                    if (ei instanceof EmvRidConfig) {

                        // The CAPK table is cleared once, before the first RID item, with the same
                        // stop-on-failure rule as the AID table.
                        if (!walkCapkData) {
                            boolean clear = emv.clearCapk();
                            if (clear) {
                                walkCapkData = true;
                            } else {
                                allSucc = false;
                                sb.append("RID cleanup failed");
                                break;
                            }
                        }
                        Tip.i("capk data = " + ((EmvRidConfig) ei).getCapkData());
                        boolean ai = emv.addCapk(((EmvRidConfig) ei).getCapkData());
                        if (!ai) {
                            allSucc = false;
                            String rid = ((EmvRidConfig) ei).getRid();
                            Tip.d("RID==" + rid + "" + "0");
                            sb.append("RID");
                            sb.append(":");
                            sb.append(rid);
                        }
                    }
                } catch (RemoteException e) {
                    allSucc = false;
                    onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
                }
            }
            // Reached after the loop ends or after a clear failure. The messages may be empty even
            // when allSucc is false, for example after a RemoteException.
            onUpdateEmvConfigResult(allSucc, sb.toString());
        }
    }
}
