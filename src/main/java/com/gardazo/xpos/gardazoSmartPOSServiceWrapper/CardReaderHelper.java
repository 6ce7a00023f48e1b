/*
 * Connects the remote card-reader, contact (IC) card and contactless card services to
 * SmartQPOSService, which receives every result and error through its callbacks. The three handles
 * are fetched once in the constructor. If any handle is missing, each operation reports
 * REMOTE_SERVICE_EXCEPTION instead of calling it. startCardCheck opens the reader and starts
 * detection with checkCardListener. That listener runs asynchronously: it records the detected
 * card type in the shared cardType field and, for an IC card, powers the card on straight away.
 * The APDU methods send a hex-string request, turn the byte response back into hex and report both
 * the hex and the byte length.
 */
package com.gardazo.xpos.gardazoSmartPOSServiceWrapper;

import android.os.Bundle;
import android.os.RemoteException;

import com.gardazo.sdkdevservice.aidl.cardreader.SDKCardReader;
import com.gardazo.sdkdevservice.aidl.cardreader.SDKCheckCardListener;
import com.gardazo.sdkdevservice.aidl.iccard.SDKIccard;
import com.gardazo.sdkdevservice.aidl.rfcard.SDKRfcard;
import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Util;

/**
 * Card Reader Service
 */
public class CardReaderHelper {
    /**
     * SmartQPOSService for card reader operations.
     */
    private SmartQPOSService service;
    /**
     * SDKCardReader for card reader operations.
     */
    private SDKCardReader cardReader;
    /**
     * SDKIccard for card reader operations.
     */
    private SDKIccard iccard;
    /**
     * SDKRfcard for card reader operations.
     */
    private SDKRfcard rfcard;
    /**
     * Type of the last detected card: 1 magnetic, 2 IC, 4 contactless.
     */
    private int cardType;
     /**
     * SDKCheckCardListener for card reader operations.
     * Used to listen for card check events.
     *
     */
    private SDKCheckCardListener checkCardListener = new SDKCheckCardListener.Stub() {


        // A cancel is sent as a CANCEL transaction result, not through onError.
        @Override
        public void onCancel() throws RemoteException {

            service.onTransactionResult(QPOSService.TransactionResult.CANCEL);

        }

        // Only the card type is recorded. Nothing is sent to the service here.
        @Override
        public void onFindMagcard(Bundle bundle) throws RemoteException {
            cardType = 1;
        }

        // Powering on here means the service gets the ATR result without making a separate call.
        @Override
        public void onFindIccard() throws RemoteException {
            cardType = 2;
            powerOnIcc();
        }

        // The card's "cid" string is reported as the id. The length passed is its character count,
        // so "A1B2C3D4" gives 8.
        @Override
        public void onFindRfcard(Bundle bundle) throws RemoteException {
            cardType = 4;
            bundle.getInt("cardType");
            String id =bundle.getString("cid");
            bundle.getString("csn");
            service.onRfCardFound(true,id,id.length());
        }

        // The error code and message are not passed on. Every listener error becomes UNKNOWN.
        @Override
        public void onError(int error, String s) throws RemoteException {
            service.onError(QPOSService.Error.UNKNOWN);
        }

        // A failed swipe records the same type as a found magnetic card and sends no callback.
        @Override
        public void onSwipeFail() throws RemoteException {
            cardType = 1;
        }

        @Override
        public void onTimeout() throws RemoteException {
            service.onError(QPOSService.Error.TIMEOUT);

        }


    };


    /**
     * Handles are fetched only when deviceService is non-null. Otherwise they stay null, and each
     * later operation reports REMOTE_SERVICE_EXCEPTION.
     */
    protected CardReaderHelper(SmartQPOSService service) {
        this.service=service;
        try {

                if (service.deviceService  != null) {
                    cardReader = service.getCardReader();
                    iccard = SDKIccard.Stub.asInterface(service.deviceService.getIccard());
                    rfcard = SDKRfcard.Stub.asInterface(service.deviceService.getRfcard());
                }
             } catch (RemoteException e)
             {
                 service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
             }

        }


    /**
     * A non-null ATR is reported as success with its hex form. A null ATR is reported as failure
     * with no data.
     */
    private void powerOnIcc() {
        if (iccard == null) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
            return;
        }
        try {
            byte[] atr = iccard.powerOn(4);
            if (null != atr) {
                service.onPowerOnIccResult(true, Util.byteArray2Hex(atr));
            } else {
                service.onPowerOnIccResult(false, null);
            }
        } catch (RemoteException e) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
        }
    }


    /**
     * A RemoteException here is rethrown unchecked, so the caller gets an exception instead of an
     * onError callback.
     */
    protected void transmitRfApdu(String data )
    {
        if (rfcard == null) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
            return;
        }
        byte[] rapdu;
        try {
            // The hex request is converted twice: once for the payload and once for its byte
            // count. For example, "00A40400" becomes 4 bytes with length 4.
            rapdu = rfcard.apduComm(5,Util.HexStringToByteArray(data),Util.HexStringToByteArray(data).length);
            if (null != rapdu) {
                // The length is the response's byte count, which is half the length of the hex
                // string.
                service.onReturnRfApduResult(true, Util.byteArray2Hex(rapdu),rapdu.length);
            } else {
                service.onReturnRfApduResult(false, null,0);
            }
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Detection results arrive later through checkCardListener. If open returns false, detection
     * is not started and no callback is made.
     */
    protected void startCardCheck(int timeout, int flag )
    {
        if (cardReader == null) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
            return;
        }
        try {
            boolean ret = cardReader.open(flag);
            Bundle b = new Bundle();
            b.putInt("iccType", 0);
            b.putInt("rfcType", 0);
            b.putInt("timeout", timeout);
            if (ret) {
                    cardReader.startCheckCard(b, checkCardListener);
            }
        }
        catch (RemoteException e1)
        {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
        }
        catch (IllegalArgumentException e1)
        {
            // An IllegalArgumentException from the reader is reported as UNKNOWN, not as a remote
            // error.
            service.onError(QPOSService.Error.UNKNOWN);
        }
    }

    /**
     * The boolean returned by close is reported directly. A RemoteException is rethrown unchecked.
     */
    protected void closeCardReader()
    {
        if (cardReader == null) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
            return;
        }
        try {
            if (cardReader.close(6))
            {
                service.onCloseCardReaderResult(true);
            }else{
                service.onCloseCardReaderResult(false);
            }

        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Works the same way as transmitRfApdu but on the IC handle, and reports through
     * onReturnApduResult.
     */
    protected void transmitIccApdu(String data )
    {
        if (iccard == null) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
            return;
        }
        byte[] rapdu;
        try {
            rapdu = iccard.apduComm(4,Util.HexStringToByteArray(data),Util.HexStringToByteArray(data).length);
            if (null != rapdu) {
                service.onReturnApduResult(true, Util.byteArray2Hex(rapdu), rapdu.length);
            } else {
                service.onReturnApduResult(false, null,0);
            }
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Both handles are required because the reader is closed after the power-off. The outcome of
     * that close is not reported.
     */
    protected void powerOffIcc()
    {
        if (iccard == null || cardReader == null) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
            return;
        }

        try {
        boolean ret =iccard.powerOff(4);
            if (ret)
            {
                service.onReturnPowerOffIccResult(true);
            }else{
                service.onReturnPowerOffIccResult(false);
            }
            cardReader.close(6);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
