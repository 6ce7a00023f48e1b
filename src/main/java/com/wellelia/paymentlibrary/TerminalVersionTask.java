/*
 * Reads the pinpad's application version, firmware version and serial number into the result
 * without contacting the host. The code is 0 only when all three reads succeed. The first failure
 * sets -1 and a fixed prefix plus the error text, and any values read before it stay in the
 * result.
 */
package com.wellelia.paymentlibrary;

public class TerminalVersionTask extends TerminalTask {

    @Override
    public void execute()
    {
        super.execute();
        if (ensureTerminalReady()) {
            markDone();
            return;
        }

        notifyProgress("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0432\u0435\u0440\u0441\u0438\u0438 \u041f\u041e \u0442\u0435\u0440\u043c\u0438\u043d\u0430\u043b\u0430...");

        try {
            result.appVersion = pinpadConnection.getApplicationVersion();
            result.firmwareVersion = pinpadConnection.getFirmwareVersion();
            result.serialNumber = pinpadConnection.getSerialNumber();
            result.code = 0;
        } catch (Exception e) {
            result.message = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0432\u0435\u0440\u0441\u0438\u044e \u041f\u041e \u0442\u0435\u0440\u043c\u0438\u043d\u0430\u043b\u0430\n" + e.getLocalizedMessage();
            result.code = -1;
        }

        markDone();
    }
}
