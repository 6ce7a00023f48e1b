/*
 * Picks a string naming the card payment device of a pay system, parsed from its JSON settings
 * according to the system type. A missing system or type gives an empty string, and missing
 * settings give the type's name.
 */
package app.util;

import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.IbankSbpSettings;
import com.melrinia.cashdesk.mobile.models.IboxProSettings;
import com.melrinia.cashdesk.mobile.models.PayMeSettings;
import com.melrinia.cashdesk.mobile.models.SberbankSettings;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.DataphoneConnectionType;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.DataphoneSettings;
import com.galvevik.sdk.PaymentController;

import json.JsonUtils;

public abstract class CardPaySystemHelper {
    public static String getDeviceIdentifier(CardPaySystem paySystem) {
        if (paySystem == null || paySystem.getType() == null) {
            return "";
        }
        if (paySystem.getSettings() == null) {
            return paySystem.getType().name;
        }

        switch (paySystem.getType()) {

            case IBOX_PRO:
                IboxProSettings iboxProSettings = IboxProSettings.fromJson(paySystem.getSettings());
                // SoftPOS readers are named by their device, other reader types by their Bluetooth
                // name.
                return iboxProSettings.getReaderType() == PaymentController.ReaderType.SOFTPOS
                        ? iboxProSettings.getDevice()
                        : iboxProSettings.getBluetoothName();

            case SBERBANK:
                SberbankSettings sberbankSettings = SberbankSettings.fromJson(paySystem.getSettings());
                return sberbankSettings.getDeviceName();

            case PAY_ME:
                PayMeSettings payMeSettings = PayMeSettings.fromJson(paySystem.getSettings());
                return payMeSettings.getDevice();


            case DATAPHONE:

                DataphoneSettings dataphoneSettings = JsonUtils.fromJson(paySystem.getSettings(), DataphoneSettings.class);
                // Any other dataphone type goes on to parse the same settings JSON again as
                // IbankSbpSettings and returns its device id.
                if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL
                        || dataphoneSettings.getType() == DataphoneConnectionType.AIDL_VTB
                        || dataphoneSettings.getType() == DataphoneConnectionType.AIDL_GPB
                        || dataphoneSettings.getType() == DataphoneConnectionType.AIDL_ALPHA
                        || dataphoneSettings.getType() == DataphoneConnectionType.BLUE_PAD_50) {
                    return dataphoneSettings.getModel();
                }
                // other connection types fall through to the IBANK_SBP branch

            case IBANK_SBP:
                IbankSbpSettings settings = JsonUtils.fromJson(paySystem.getSettings(), IbankSbpSettings.class);
                return settings.getDeviceId();

            // Types with settings but no case here fall back to the type name, as with null
            // settings.
            default:
                return paySystem.getType().name;
        }
    }
}
