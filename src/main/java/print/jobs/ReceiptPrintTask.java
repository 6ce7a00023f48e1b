/*
 * Prints one stored receipt, looked up by id, on the printer that PrinterFactory creates, holding
 * the app-wide user lock for the whole job. An optional slip is printed and cut first. Then, if
 * the receipt has ready-made content, that content is printed with the receipt code, document
 * number and a QR code; otherwise a layout is built line by line from the items, organization,
 * trade object and fiscal fields. A successful print removes the receipt from the app's pending
 * list, so a failed job leaves it pending; failures are logged and rethrown as a generic
 * Exception, and the printer is closed in every case.
 */
package print.jobs;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.logging.ServerLogger;
import app.printer.Printer;
import app.printer.PrinterFactory;
import app.printer.ReceiptBuilder;
import app.task.BaseAsyncTask;
import app.util.DateFormats;
import app.util.CommonUtils;

import org.apache.commons.lang3.StringUtils;

import app.database2.OrganizationTable;
import app.database2.ReceiptDao;
import app.database2.ReceiptItemTable;

import lombok.SneakyThrows;

/**
 * Задача печати чека
 */
public class ReceiptPrintTask extends BaseAsyncTask {

    /**
     * Id used both to load the receipt and to list its items; set once in the constructor.
     */
    private String receiptId;

    public ReceiptPrintTask(String receiptId) {
        super(false);
        this.receiptId = receiptId;
    }

    @Override
    @SneakyThrows
    public Void doInBackground() {
        // Declared outside the try so the finally block can close whatever printer was created,
        // even when a later step throws.
        Printer printer = null;

        try {
            // Other tasks that lock on the same object cannot use the printer while this receipt
            // prints; close runs in finally, after the lock is released.
            synchronized (App.getUserLock()) {
                printer = PrinterFactory.createPrinter();
                // Without a printer nothing is printed, the receipt stays pending and the method
                // returns null.
                if (printer != null) {
                    Receipt receipt = new ReceiptDao().findById(this.receiptId);

                    // The fiscal time feeds the QR timestamp; the header of the built layout uses
                    // the status time instead.
                    Date receiptTime = new Date(receipt.getFiscalReceiptTime());

                    // The slip is cut and flushed on its own before the receipt, so it comes out
                    // as a separate strip.
                    if (!CommonUtils.isEmpty2(receipt.getSlip())) {
                        printer.updateDelayedPrint();
                        printer.printText(receipt.getSlip());
                        printer.cutPaper();
                        printer.flush();
                    }

                    List<ReceiptItem> items = new ReceiptItemTable().listByReceipt(this.receiptId);
                    Organization org = new OrganizationTable().findById(
                            App.getInstance().getCurrentTradeObject().getOrganizationId());

                    if (StringUtils.isNotEmpty(receipt.getReceiptContent())) {
                        printer.updateDelayedPrint();
                        // Payload of key=value pairs joined by &: t is the fiscal time as
                        // yyyyMMddTHHmm, then the total, fiscal drive number, document number and
                        // fiscal sign; n is the type code plus 1 for SALE and SALE_RETURN and plus
                        // 2 for any other type, so a code of 1 gives n=2 for SALE and n=3 for a
                        // type outside those two.
                        String qrData = "t=" + new SimpleDateFormat("yyyyMMdd'T'HHmm").format(receiptTime) +
                                "&s=" + receipt.getTotalAmount() +
                                "&fn=" + receipt.getFiscalDriveNumber() +
                                "&i=" + receipt.getFiscalDocumentNumber() +
                                "&fp=" + receipt.getFiscalSign() +
                                "&n=" + (receipt.getReceiptType() == ReceiptType.SALE || receipt.getReceiptType() == ReceiptType.SALE_RETURN ?
                                receipt.getReceiptType().code + 1 : receipt.getReceiptType().code + 2);
                        printer.printTextWithBarcode(receipt.getReceiptContent() +
                                "\nКод чека: " + receipt.getReceiptCode() + "\nНомер документа: " + receipt.getLocalReceiptNumber().toString(), qrData);
                        printer.cutPaper();
                        printer.flush();

                        // Removal happens only after flush succeeds; the early return skips the
                        // built layout, and finally still closes the printer.
                        App.getInstance().removePendingReceipt(receiptId);
                        return null;
                    }

                    // Lines are laid out for the character width reported by the printer itself.
                    int width = printer.getWidth();
                    ReceiptBuilder builder = new ReceiptBuilder(width);
                    builder.addCenteredLine("КАССОВЫЙ ЧЕК № " + receipt.getFiscalDocumentNumber());
                    builder.addCenteredLine(receipt.getReceiptType().description);
                    builder.addCenteredLine(DateFormats.dateTimeFormat().format(new Date(receipt.getStatusTime())));

                    // Each item is repeated once per whole unit of quantity, each copy showing the
                    // unit price: quantity 2 prints two blocks, and 1.5 is cut to 1 by longValue.
                    for (ReceiptItem item : items) {
                        for (int i = 0; i < item.getQuantity().longValue(); i++) {
                            builder.addNewLines(1);
                            // The description must hold at least two newline-separated parts: the
                            // first goes on its own line, the second on the left with the price on
                            // the right.
                            String[] descrParts = item.getDescription().split("\n");
                            builder.addLine(descrParts[0]);
                            builder.addLeftRight(descrParts[1], "=" + item.getPrice() + " руб.");
                        }
                    }

                    builder.addLeftRight("ИТОГ", "=" + receipt.getTotalAmount() + " руб.");

                    builder.addLeftRight("Юр.лицо:", org.getName());
                    builder.addLeftRight("ИНН:", org.getInn());
                    builder.addLeftRight("Место расчетов:", App.getInstance().getCurrentTradeObject().getName());
                    builder.addLeftRight("Кассир:", App.getInstance().getOrganizationMemberLink().getShortFio());
                    builder.addLeftRight("Смена:", String.valueOf(receipt.getShiftNumber()));
                    builder.addLeftRight("Номер документа:", receipt.getLocalReceiptNumber().toString());
                    builder.addLeftRight("Код чека:", receipt.getReceiptCode());
                    builder.addLeftRight("Сайт ФНС:", "www.nalog.ru");
                    // The KKT line appears only when the receipt has a kkm id.
                    if (receipt.getKkmId() != null) {
                        builder.addLeftRight("ККТ:", receipt.getKkmId());
                    }
                    builder.addLeftRight("ФН:", String.valueOf(receipt.getFiscalDriveNumber()));
                    builder.addLeftRight("ФД:", String.valueOf(receipt.getFiscalDocumentNumber()));
                    builder.addLeftRight("ФП:", String.valueOf(receipt.getFiscalSign()));

                    builder.addLeftRight("СНО:", receipt.getTaxSystemCode().getDescription());

                    builder.addLineFilledWith("-");

                    builder.addCenteredLine("Проверьте чек на сайте nalog.ru");

                    // Same payload as for ready-made content, rebuilt here from the fiscal time.
                    String qrData = "t=" + new SimpleDateFormat("yyyyMMdd'T'HHmm").format(new Date(receipt.getFiscalReceiptTime())) +
                            "&s=" + receipt.getTotalAmount() +
                            "&fn=" + receipt.getFiscalDriveNumber() +
                            "&i=" + receipt.getFiscalDocumentNumber() +
                            "&fp=" + receipt.getFiscalSign() +
                            "&n=" + (receipt.getReceiptType() == ReceiptType.SALE || receipt.getReceiptType() == ReceiptType.SALE_RETURN ?
                            receipt.getReceiptType().code + 1 : receipt.getReceiptType().code + 2);

                    printer.updateDelayedPrint();
                    printer.printTextWithBarcode(builder.build(), qrData);
                    printer.cutPaper();
                    printer.flush();

                    App.getInstance().removePendingReceipt(receiptId);
                }
                return null;
            }
        } catch (Throwable e) {
            // Every failure, errors included, is logged with its cause and replaced by one generic
            // message; SneakyThrows lets this checked Exception leave a method that declares none.
            ServerLogger.instance.logThrowable(e);
            throw new Exception("Не удалось распечатать чек");
        } finally {
            if (printer != null) {
                printer.close();
            }
        }
    }
}
