/*
 * Loads master keys, DUKPT initial keys and work keys into the remote PIN-entry device that
 * SmartQPOSService provides. Each method turns its hex-string inputs into byte arrays with
 * Util.HexStringToByteArray and uses the key type from service.getPedKeyType. Each then reports
 * the device's boolean result through a service callback. After a successful work-key update,
 * updateTwk also restarts a PIN entry that was saved on the service. The ped handle is set only
 * when deviceService is non-null, and each method checks it before use.
 */
package com.gardazo.xpos.gardazoSmartPOSServiceWrapper;

import android.os.RemoteException;

import com.gardazo.sdkdevservice.aidl.ped.SDKPed;
import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Util;

public class PedKeyManager {
    private SmartQPOSService service;
    /**
     * This field is public, so other code can read or replace the handle. It is null when
     * deviceService was null at construction.
     */
    public SDKPed ped ;
   protected PedKeyManager(SmartQPOSService service){
       this.service=service;

        if (service.deviceService  != null) {
           ped= service.getPed();
        }
    }

      /**
       * When ped is null, this returns without any callback. keyID is passed in two argument
       * positions of loadEncryptTMK.
       */
      protected void loadMasterKey(String key, String checkValue, int keyID) {

          if (ped==null)return;
          try {
              if (checkValue.isEmpty() || key.isEmpty()) {
                  service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                  return;
              }
              if (ped.loadEncryptTMK(keyID, service.getPedKeyType(),
                      Util.HexStringToByteArray(key),
                      keyID, 1, Util.HexStringToByteArray(checkValue), 3) ){
                  service.onReturnSetMasterKeyResult(true);
              } else {
                  service.onReturnSetMasterKeyResult(false);
              }
          } catch (RemoteException e1) {
             service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
          }




      }



    /**
     * Each optional hex argument is converted only when it is non-null and non-empty. Otherwise
     * null is passed to the device.
     */
    protected void loadDukptIpek(int index, String ksn, String allipek, String iv, String checkValue,
                                 String plainIpek, String plainksn, String plainAllIpek , String keyCheckValue,String plainKeyCheckValue) {


            try {
                byte[] mbKsn = null;
                if (ksn != null && !ksn.equals("")) {
                    mbKsn = Util.HexStringToByteArray(ksn);
                }

                byte[] mbAllIpek = null;
                if (allipek != null && !allipek.equals("")) {
                    mbAllIpek = Util.HexStringToByteArray(allipek);
                }

                byte[] mbiv = null;
                int ivLen = 0;
                if (iv != null && !iv.equals("")) {
                    mbiv = Util.HexStringToByteArray(iv);
                    // The IV length is its hex length halved, so a 32-character IV gives 16. The
                    // plain KSN and plain check value lengths are worked out the same way.
                    ivLen = iv.length() / 2;
                }

                byte[] checkValue1 = null;
                if (checkValue != null && !checkValue.equals("")) {
                    checkValue1 = Util.HexStringToByteArray(checkValue);

                }

                byte[] mPlainIpek = null;
                if (plainIpek != null && !plainIpek.equals("")) {
                    mPlainIpek = Util.HexStringToByteArray(plainIpek);
                }

                byte[] mPlainksn = null;
                int plainKsnLen = 0;
                if (plainksn != null && !plainksn.equals("")) {
                    mPlainksn = Util.HexStringToByteArray(plainksn);
                    plainKsnLen = plainksn.length() / 2;
                }

                byte[] mPlainAllIpek = null;
                if (plainAllIpek != null && !plainAllIpek.equals("")) {
                    mPlainAllIpek = Util.HexStringToByteArray(plainAllIpek);
                }

                byte[] mKeyCheckValue = null;
                if (keyCheckValue != null && !keyCheckValue.equals("")) {
                    mKeyCheckValue = Util.HexStringToByteArray(keyCheckValue);
                }

                byte[] mPlainKeyCheckValue = null;
                int plainKeyCheckValueLen = 0;
                if (plainKeyCheckValue != null && !plainKeyCheckValue.equals("")) {
                    mPlainKeyCheckValue = Util.HexStringToByteArray(plainKeyCheckValue);
                    plainKeyCheckValueLen = plainKeyCheckValue.length() / 2;

                }






                // Unlike loadMasterKey, a missing ped is reported as a failed result. This check
                // runs only after all conversions are done.
                if (ped == null) {
                    service.onUpdateDukptIpekResult(false);
                    return;
                }
                // index is passed both as the first argument and as the second-last argument.
                boolean isSuccess =  ped.dukptUpdateEncryptIPEK(index, service.getPedKeyType(),
                       mbAllIpek, mbKsn, mbiv,
                        ivLen, mPlainIpek, checkValue1, mPlainksn, plainKsnLen,
                        mKeyCheckValue, mPlainAllIpek, mPlainKeyCheckValue, plainKeyCheckValueLen, index, 1);

                if (isSuccess) {
                    service.onUpdateDukptIpekResult(true);
                } else {
                    service.onUpdateDukptIpekResult(false);
                }

            }  catch (RemoteException e1) {
               service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
            }



    }

    /**
     * Treats null and "" the same way in the validation of updateTwk.
     */
    private boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }
    protected void updateTwk(int keyId, String KTMK, String KPINMAC,
                             String KEKTWK, String KTMK1, String TWKMAC, String MKSK) {


        // The call is rejected when KTMK, KEKTWK and TWKMAC are all empty, or when KPINMAC, MKSK
        // or KTMK1 is null. Otherwise any one of the first three being present lets it through.
        if ((isNullOrEmpty(KTMK) && (isNullOrEmpty(KEKTWK) && isNullOrEmpty(TWKMAC)))
                || KPINMAC == null || MKSK == null || KTMK1 == null) {
            service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }

        // Validation runs first, so bad input is reported as INPUT_INVALID_FORMAT even when ped is
        // missing.
        if (ped == null) {
            service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            return;
        }

        try {
            // Byte lengths are hex lengths halved, so a 32-character KPINMAC gives 16. The KEKTWK
            // and KTMK1 group appears twice in this argument list.
            boolean isSuccess = ped.updateTWK(keyId, service.getPedKeyType(),
                    Util.HexStringToByteArray(KTMK), Util.HexStringToByteArray(KPINMAC), KPINMAC.length() / 2,
                    Util.HexStringToByteArray(TWKMAC),
                    Util.HexStringToByteArray(MKSK), MKSK.length() / 2,
                    Util.HexStringToByteArray(KEKTWK),
                    Util.HexStringToByteArray(KTMK1), KTMK1.length() / 2,
                    Util.HexStringToByteArray(KEKTWK), Util.HexStringToByteArray(KTMK1), KTMK1.length() / 2,
                    keyId, 1);

            if (isSuccess) {
                service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
                // A PIN entry requested before the work keys were loaded is resumed here
                if (service.pendingPinData != null) {
                    // The resumed request uses this keyId together with the mode, data, extra
                    // value and timeout saved on the service.
                    service.getPinInput(0, keyId, service.pinInputMode, service.pendingPinData, service.pinInputExtra, "", service.timeout);
                }
            } else {
                service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            }
        } catch (RemoteException e1) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
        }
    }
}
