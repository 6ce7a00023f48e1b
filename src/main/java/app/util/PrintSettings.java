/*
 * Turns the stored receipt print type and QR output type string preferences into yes/no answers by
 * comparing them with the enums' values.
 */
package app.util;

import com.melrinia.cashdesk.mobile.enums.TypeOfOutputQr;
import com.melrinia.cashdesk.mobile.enums.TypeOfPrintReceipt;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;

public abstract class PrintSettings {
    /**
     * True only when the stored string equals CASH_RECEIPT's value; the preference is read twice
     * per call.
     */
    public static boolean isCashReceiptPrint() {
        return !TypeOfPrintReceipt.NOT_PRINT.getValue().equals(PreferenceAccessor.getString(StringPref.TYPE_OF_PRINT_RECEIPT)) &&
               TypeOfPrintReceipt.CASH_RECEIPT.getValue().equals(PreferenceAccessor.getString(StringPref.TYPE_OF_PRINT_RECEIPT));
    }

    public static boolean isTicketWithLinkPrint() {
        return !TypeOfPrintReceipt.NOT_PRINT.getValue().equals(PreferenceAccessor.getString(StringPref.TYPE_OF_PRINT_RECEIPT)) &&
               TypeOfPrintReceipt.TICKET_WITH_LINK.getValue().equals(PreferenceAccessor.getString(StringPref.TYPE_OF_PRINT_RECEIPT));
    }

    /**
     * Any stored value other than NOT_SHOW's, null included, counts as shown.
     */
    public static boolean isQrOutputShown() {
        return !TypeOfOutputQr.NOT_SHOW.getValue().equals(PreferenceAccessor.getString(StringPref.TYPE_OF_OUTPUT_RECEIPT_QR));
    }
}
