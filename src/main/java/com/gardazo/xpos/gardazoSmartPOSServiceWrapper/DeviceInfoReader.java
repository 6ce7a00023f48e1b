/*
 * Reads identifiers and version strings from the remote device-information service and packs them
 * into Hashtables with fixed keys. The report methods hand the table to SmartQPOSService
 * callbacks, while getDeviceIds returns it to the caller. The service handle is fetched once in
 * the constructor. When it is missing, ensureDeviceInfo reports REMOTE_SERVICE_EXCEPTION and each
 * method then stops, with getDeviceIds returning an empty table. Null values from the device
 * become empty strings, because Hashtable throws on null values.
 */
package com.gardazo.xpos.gardazoSmartPOSServiceWrapper;

import android.os.RemoteException;

import com.gardazo.sdkdevservice.aidl.deviceInfo.SDKDeviceInfo;
import com.gardazo.sdkdevservice.aidl.deviceService.SDKDeviceService;
import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;

import java.util.Hashtable;

/**
 * Device Information Service
 */

public class DeviceInfoReader {
    /**
     * SmartQPOSService for device information retrieval.  
     */
    private SmartQPOSService service;
    /**
     * SDKDeviceInfo for device information retrieval.
     */
    private SDKDeviceInfo deviceInfo;

    /**
     * Any exception while fetching the handle is reported as a remote error, and deviceInfo stays
     * null.
     */
    protected DeviceInfoReader(SmartQPOSService service) {
        this.service=service;
        SDKDeviceService sdkDeviceService=this.service.deviceService;
        if (sdkDeviceService!=null)
        {

        try {
            deviceInfo=SDKDeviceInfo.Stub.asInterface(sdkDeviceService.getDeviceInfo());
            }
        catch (Exception e) {
                service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
            }
        }
    }

    /**
     * Report an error if the device information service is unavailable.
     */

    private void ensureDeviceInfo()
    {
        // This check only reports the problem. It does not stop the caller, which is why each
        // caller checks for null again afterwards.
        if (deviceInfo == null) {

            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
        }
    }

    /**
     * Report device IDs.
     *
     * @throws RemoteException QPOS remote service error
     */
    protected void reportDeviceIds() throws RemoteException {
        // Maps SN to posId, CID to psamId, model ID to merchantId and vendor ID to vendorCode. A
        // RemoteException from these reads goes to the caller.
        ensureDeviceInfo();
        if (deviceInfo == null) {
            return;
        }


        String sn;
        String cid ;
        String nid ;
        String gid ;

        sn =deviceInfo.getSN();
        cid =deviceInfo.getCID();
        nid =deviceInfo.getModelID();
        gid =deviceInfo.getVendorID();


            // An empty string stands in for null, because Hashtable.put throws
            // NullPointerException on a null value.
            String posIdStr = sn == null ? "" : sn;

            String psamIdStr = cid == null ? "" : cid;

            String merchantNoStr = nid == null ? "" : nid;

            String vendorCodeStr = gid == null ? "" : gid;

            Hashtable<String, String> info = new Hashtable<>();
            info.put("posId", posIdStr);
            info.put("psamId", psamIdStr);
            info.put("merchantId", merchantNoStr);
            info.put("vendorCode", vendorCodeStr);
            service.onQposIdResult(info);


    }

    /**
     * Report version information.
     *
     * @throws RemoteException QPOS remote service error
     */
    protected void reportVersionInfo() throws RemoteException {
        ensureDeviceInfo();
        if (deviceInfo == null) {
            return;
        }

        // The firmware and hardware versions are also written to the log through Tip.i before they
        // are packed.
        String info =deviceInfo.getFWVersion();
        String hWnfo= deviceInfo.getHWVersion();
        Tip.i("info = " + info + "  = " + hWnfo);
        deviceInfo.getSPAppVersion();
        String data= deviceInfo.getSPAppDate();
        String bootversion = deviceInfo.getSPBootVersion();

        // Versions and compile time default to empty strings when null.
        String versionStr = info == null ? "" : info;
        String timeStr = data == null ? "" : data;

        Hashtable<String, String> infoStr = new Hashtable<String, String>();
        infoStr.put("firmwareVersion", versionStr);
        infoStr.put("compileTime", timeStr);
        infoStr.put("bootloaderVersion", bootversion == null ? "" : bootversion);
        infoStr.put("hardwareVersion", hWnfo == null ? "" : hWnfo);

        // These capability flags are constant "true" and are not read from the device.
        infoStr.put("isSupportedTrack1", "true");
        infoStr.put("isSupportedTrack2", "true");
        infoStr.put("isSupportedTrack3", "true");
        infoStr.put("isKeyboard", "true");

        // The PCI keys repeat the hardware and firmware versions.
        infoStr.put("PCI_hardwareVersion", hWnfo == null ? "" : hWnfo);
        infoStr.put("PCI_firmwareVersion", versionStr);

        service.onQposInfoResult(infoStr);
    }

    /**
     * Get device IDs.
     *
     * @return Hashtable containing device IDs
     * @throws RemoteException QPOS remote service error
     */

    protected Hashtable<String, Object> getDeviceIds() throws RemoteException {
        // Builds the same four keys as reportDeviceIds but returns the table. When the handle is
        // missing, the error is reported first and an empty table is returned.
        ensureDeviceInfo();
        if (deviceInfo == null) {
            return new Hashtable<>();
        }


        String sn;
        String cid ;
        String nid ;
        String gid ;

            sn =deviceInfo.getSN();
            cid =deviceInfo.getCID();
            nid =deviceInfo.getModelID();
            gid =deviceInfo.getVendorID();


        String posIdStr = sn == null ? "" : sn;
        String psamIdStr = cid == null ? "" : cid;
        String merchantNoStr = nid == null ? "" : nid;
        String vendorCodeStr = gid == null ? "" : gid;

        Hashtable<String, Object> info = new Hashtable<>();
        info.put("posId", posIdStr);
        info.put("psamId", psamIdStr);
        info.put("merchantId", merchantNoStr);
        info.put("vendorCode", vendorCodeStr);
        return info;

    }
}
