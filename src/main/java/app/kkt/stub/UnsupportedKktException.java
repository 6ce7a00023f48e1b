/*
 * Signals that a register driver cannot perform the requested operation; its localized message is
 * looked up once, when the class is initialized.
 */
package app.kkt.stub;

import com.melrinia.cashdesk.mobile.application.App;

import app.resources.ResourceIds;

import exceptions.KktException;

public class UnsupportedKktException extends KktException {

    private static final String message = App.getInstance().getString(ResourceIds.operationNotSupported);

    public UnsupportedKktException() {
        super(message);
    }
}
