/*
 * Runs firmware installation through the remote device manager. The manager is fetched once in the
 * constructor from deviceService. installFirmware starts the install and passes installListener.
 * That listener later forwards the progress percentage and a final success or failure to
 * SmartQPOSService. If the manager is missing, or starting the install fails,
 * REMOTE_SERVICE_EXCEPTION is reported instead.
 */
package com.gardazo.xpos.gardazoSmartPOSServiceWrapper;

import android.os.RemoteException;

import com.gardazo.sdkdevservice.aidl.deviceManager.SDKDeviceManager;
import com.gardazo.sdkdevservice.aidl.deviceManager.SDKInstallListener;
import com.gardazo.sdkdevservice.aidl.deviceService.SDKDeviceService;
import com.gardazo.xpos.QPOSService;

/**
 * Firmware Updater
 */


public class FirmwareUpdater {
    /**
     * SmartQPOSService for firmware updates.
     */
    private SmartQPOSService service;
    /**
     * SDKDeviceManager for firmware updates.
     */
    private SDKDeviceManager deviceManager;



    /**
     * SDKInstallListener for firmware updates.
     */

    private SDKInstallListener installListener=new SDKInstallListener.Stub() {

        // Only the percentage is forwarded. The position and finished length are not passed on.
        @Override
        public void onProgress(long pos, long finishLen, int percent) throws RemoteException {
            service.onFirmwareUpdateProgress(percent);
        }

        @Override
        public void onSuccess() throws RemoteException {
            service.onFirmwareUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        }

        @Override
        public void onError(int code, String message) throws RemoteException {
            // The error code and message are reduced to UPDATE_FAIL.
            service.onFirmwareUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    };

    /**
     * Any exception while fetching the manager is reported, and deviceManager stays null.
     */
    protected FirmwareUpdater(SmartQPOSService service) {
        this.service =service;

        try {

            SDKDeviceService sdkDeviceService=service.deviceService;


                if (sdkDeviceService != null) {

                 deviceManager = SDKDeviceManager.Stub.asInterface(sdkDeviceService.getDeviceManager());
                }

        } catch ( Exception e) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
        }
    }

   /**
    * The result arrives later through installListener. Only a missing device manager or a
    * RemoteException from starting the install is reported here.
    */
   protected void installFirmware(String fileName)
   {
       if (deviceManager == null) {
           service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
           return;
       }
       try {
           deviceManager.installSp(fileName,1,installListener);
       } catch (RemoteException e) {
           service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
       }
   }
}
