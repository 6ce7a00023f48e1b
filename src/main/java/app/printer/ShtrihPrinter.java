/*
 * Drives a fiscal register through the classic_interface driver over Bluetooth, USB or TCP. The
 * constructor sets a driver environment variable, enables Bluetooth or registers the USB helper,
 * then sets the password and a connection URI built from the model name. It connects, runs two
 * cancel calls when the status reports mode 8, and stores the device description in modelName.
 * That description decides delayed-print handling in updateDelayedPrint, flush and
 * printTextWithImage. Most public methods lock the instance, the same lock the background poller
 * takes. close nulls the driver.
 */
package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.ConnectionType;

import config.AppConfig;

import java.util.Arrays;
import java.util.List;

import libcore.io.Libcore;

import ru.shtrih_m.fr_drv_ng.android_util.UsbCdcAcmHelper;
import ru.shtrih_m.fr_drv_ng.classic_interface.classic_interface;

import app.util.AndroidUtils;
import app.util.CommonUtils;

public class ShtrihPrinter implements Printer {

    private classic_interface ecrDriver;
    private String modelName;
    private int width = 32;
    private UsbCdcAcmHelper usbHelper;

    public ShtrihPrinter(final PrinterSettings settings) {
        try {
            // Environment setup for the driver
            Libcore.os.setenv("", AppConfig.shtrihEnvValue, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (settings.getConnectionType() == ConnectionType.BLUETOOTH) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled()) {
                // Waits a fixed two seconds and then continues whatever the adapter's state; an
                // interrupt is swallowed.
                adapter.enable();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // no op
                }
            }
        } else {
            if(settings.getConnectionType() == ConnectionType.USB) {
                usbHelper = new UsbCdcAcmHelper(App.getInstance());
                usbHelper.register();
            }
        }

        this.ecrDriver = new classic_interface();
        this.ecrDriver.Set_Password(30);

        if (settings.getConnectionType() == ConnectionType.BLUETOOTH) {
            // The scheme depends on the connection type, and the model name is the address.
            // Connection types other than these three set no URI before Connect.
            this.ecrDriver.Set_ConnectionURI("btserial://" + settings.getModelName() + "?timeout=50000&protocol=v1");
        } else if (settings.getConnectionType() == ConnectionType.USB) {
            this.ecrDriver.Set_ConnectionURI("" + settings.getModelName() + "?timeout=50000&protocol=v1");
        } else if (settings.getConnectionType() == ConnectionType.SOCKET) {
            this.ecrDriver.Set_ConnectionURI("tcp://" + settings.getModelName() + "?timeout=50000&protocol=v1");
        }

        try {
            checkResultCode(this.ecrDriver.Connect());
            this.ecrDriver.GetShortECRStatus();
            // When the short status reports mode 8, both CancelCheck and FNCancelDocument run
            // before anything is printed.
            if (ecrDriver.Get_ECRMode() == 8) {
                ecrDriver.CancelCheck();
                ecrDriver.FNCancelDocument();
            }
            this.modelName = this.ecrDriver.Get_UDescription();

        } catch (Exception ex) {
            // On any failure the driver is disconnected and dropped before the exception is
            // rethrown, so no half-connected instance escapes.
            this.ecrDriver.Disconnect();
            this.ecrDriver = null;
            throw ex;
        }
    }

    /**
     * Any non-zero code makes the driver load its last error description, which is thrown together
     * with the code.
     */
    private void checkResultCode(int resultCode) {
        if (resultCode != 0) {
            this.ecrDriver.ReadLastErrorDescription();
            throw new RuntimeException("Ошибка " + resultCode + ": " + this.ecrDriver.Get_ErrorDescription());
        }
    }

    private void feedLines(int numberOfLines) {
        for (int i = 0; i < numberOfLines; i++) {
            // Each fed line prints a space plus a newline through the font print call. A failing
            // result code throws.
            this.ecrDriver.Set_StringForPrinting(" \n");
            this.checkResultCode(this.ecrDriver.PrintStringWithFont());
        }
    }

    /**
     * Blank entries become a single feed and the rest go to printText, so empty lines from a split
     * still advance the paper.
     */
    private void printLines(List<String> lines) {
        if (lines == null) {
            return;
        }
        for (String line : lines) {
            if (CommonUtils.isBlank(line)) {
                this.feedLines(1);
            } else {
                this.printText(line);
            }
        }
    }

    private void printBarcode(String content) {

        try {
            // The bytes use the platform default charset. The data length is the byte count, which
            // can differ from the character count.
            String contentHex = CommonUtils.toHexSpaced(content.getBytes());
            this.ecrDriver.Set_StringForPrinting("");
            this.ecrDriver.Set_BarcodeType(3);
            this.ecrDriver.Set_BarcodeHex(contentHex);
            this.ecrDriver.Set_BarcodeDataLength(content.getBytes().length);
            this.ecrDriver.Set_BarcodeParameter5(0);
            this.ecrDriver.Set_BarcodeParameter3(6);
            this.ecrDriver.Set_BarcodeParameter1(0);
            this.ecrDriver.Set_BarcodeAlignment(classic_interface.TBarcodeAlignment
                    .baCenter);

            this.checkResultCode(this.ecrDriver.LoadAndPrint2DBarcode());
        } catch (Throwable ex) {
            this.printText(content);
        }
    }

    private void waitForPrinting() {
        // When WaitForPrinting returns -34, a long toast is shown on the main thread. A background
        // thread then re-checks once a second until the code changes, the driver is closed, or the
        // thread is interrupted.
        int attempts = this.ecrDriver.WaitForPrinting();
        if (attempts == -34) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.showLongToast();
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isWaitingForPrinting()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Checked under the printer's lock, so the poller never uses the driver while a print or close
     * does.
     */
    private synchronized boolean isWaitingForPrinting() {
        return ecrDriver != null && ecrDriver.WaitForPrinting() == -34;
    }

    @Override
    public synchronized void updateDelayedPrint() {
        // For every model except ШТРИХ-НАНО-Ф, delayed print is turned on for KS8223 devices and
        // the two named models, and off for all others.
        if (modelName == null || (!modelName.equals("ШТРИХ-НАНО-Ф"))) {
            ecrDriver.Set_DelayedPrint(CommonUtils.isKs8223Device() ||
                    (modelName != null && (modelName.equals("ШТРИХ-СМАРТПОС-Ф") || modelName.equals("POSCENTER BANK-01Ф"))));
        }
    }

    @Override
    public synchronized void close() {
        if (ecrDriver != null) {
            ecrDriver.Disconnect();
            ecrDriver = null;
        }
        if(usbHelper!=null) {
            usbHelper.unregister();
        }
    }

    @Override
    public synchronized void cutPaper() {
        ecrDriver.Set_CutType(true);
        ecrDriver.CutCheck();
    }

    @Override
    public synchronized void printTextWithBarcode(String text, String barcode) {
        // flush turns delayed print off to push out the text first. updateDelayedPrint then
        // restores the model's setting after the barcode, before the final five feeds.
        printLines(Arrays.asList(text.split("\n")));
        feedLines(1);
        flush();
        printBarcode(barcode);
        updateDelayedPrint();
        feedLines(5);
    }

    @Override
    public synchronized void flush() {
        // Skipped for ШТРИХ-НАНО-Ф; other models turn delayed print off, print the buffered string
        // and wait for the printer.
        if (modelName == null || (!modelName.equals("ШТРИХ-НАНО-Ф"))) {
            ecrDriver.Set_DelayedPrint(false);
            ecrDriver.PrintString();
            waitForPrinting();
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public synchronized void printTextWithImage(String text, String image) {
        printLines(Arrays.asList(text.split("\n")));

        // Only these two models get three extra feeds after the text; the image argument is not
        // printed.
        if (modelName != null && (modelName.equals("ШТРИХ-СМАРТПОС-Ф") || modelName.equals("POSCENTER BANK-01Ф"))) {
            feedLines(3);
        }
    }

    @Override
    public synchronized void printText(String text) {
        // Blank text is sent as an empty string, and the print result goes through
        // checkResultCode.
        this.ecrDriver.Set_StringForPrinting(CommonUtils.isBlank(text) ? "" : text);
        this.checkResultCode(this.ecrDriver.PrintStringWithFont());
    }
}
