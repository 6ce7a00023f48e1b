/*
 * Prints the stored slip of one receipt, then one ticket for each unit of every receipt item, all
 * while holding the application's user lock. doInBackground loads the receipt, its items and the
 * organization of the current trade object from the local tables. It builds each ticket's text
 * with ReceiptBuilder, prints it with a link barcode, and cuts and flushes after every ticket. Any
 * failure is logged and rethrown as a generic exception through sneakyThrow, and the printer is
 * closed wherever one was created.
 */
package print.jobs;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.TypeOfPrintTransportName;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.logging.ServerLogger;
import app.printer.Printer;
import app.printer.PrinterFactory;
import app.printer.ReceiptBuilder;
import app.database2.NomenclatureTable;
import app.database2.OrganizationTable;
import app.database2.ReceiptDao;
import app.database2.ReceiptItemTable;
import app.task.BaseAsyncTask;
import app.task.KktTask;
import app.util.CommonUtils;
import app.util.DateFormats;

public class PrintReceiptTask extends BaseAsyncTask<PrintReceiptTask.PrintResult> {
    private String receiptId;

    public PrintReceiptTask(String receiptId) {
        super(false);
        this.receiptId = receiptId;
    }

    @Override
    public PrintResult doInBackground() throws Exception {
        Printer printer = null;
        try {
            // The whole print runs under App.getUserLock(), so any code that synchronizes on the
            // same object waits until every ticket has been sent.
            synchronized (App.getUserLock()) {
                printer = PrinterFactory.createPrinter();
                // When there is no printer the method returns null rather than a PrintResult, and
                // the finally block has nothing to close.
                if (printer == null) return null;
                ReceiptDao receiptDao = new ReceiptDao();
                Receipt receipt = receiptDao.findById(receiptId);
                // The slip is printed as its own cut piece before any ticket, and it is skipped
                // when empty.
                if (!CommonUtils.isEmpty(receipt.getSlip())) {
                    printer.updateDelayedPrint();

                    printer.printText(receipt.getSlip());
                    printer.cutPaper();
                    printer.flush();
                }

                ReceiptItemTable receiptItemTable = new ReceiptItemTable();
                List<ReceiptItem> items = receiptItemTable.listByReceipt(receiptId);
                OrganizationTable organizationTable = new OrganizationTable();
                Organization organization = organizationTable.findById(App.getInstance().getCurrentTradeObject().getOrganizationId());
                 for (int i = 0; i < items.size(); i++) {
                    // This prints one ticket per unit. The inner loop runs up to the long value of
                    // the quantity, so quantity 3 gives three identical tickets and quantity 0
                    // gives none.
                    for (int j = 0; j < items.get(i).getQuantity().longValue(); j++) {
                        ReceiptBuilder receiptBuilder = new ReceiptBuilder(printer.getWidth());
                        receiptBuilder.addLine("БИЛЕТ НА ОДНУ ПОЕЗДКУ");
                        receiptBuilder.addLineFilledWith("*");
                        receiptBuilder.addLine(organization.getName());
                        receiptBuilder.addLine("ИНН " + organization.getInn());
                        receiptBuilder.addLineFilledWith("*");
                        NomenclatureTable nomenclatureTable = new NomenclatureTable();
                        String descriptionFromNomenclature;
                        String nomenclatureId = items.get(i).getNomenclatureId();
                        // Items tied to a nomenclature entry get a route and serial-number block.
                        // Other items get the first line of their description instead.
                        if (nomenclatureId != null){
                            descriptionFromNomenclature = "муниципальный / автобус";
                            receiptBuilder.addLine(descriptionFromNomenclature);
                            Nomenclature nomenclature = nomenclatureTable.findById(nomenclatureId);
                            String route = nomenclatureTable.findById((nomenclature.getParentId())).getName();
                            String description = items.get(i).getDescription().split("\n")[0];
                            // The serial is whatever follows the last '№' in the first description
                            // line, so 'X №57' gives '57'. When there is no '№', lastIndexOf
                            // returns -1 and the whole line is used.
                            String series = description.substring(description.lastIndexOf("№") + 1);
                            receiptBuilder.addLeftRight("Серия и №:", "СТМЛ " + CommonUtils.zeroPadString(series,8));
                            SimpleDateFormat dateFormat = DateFormats.dateTimeWithSecondsFormat();
                            String dateTime =  dateFormat.format(new Date(receipt.getStatusTime()));
                            receiptBuilder.addLine(dateTime);
                            receiptBuilder.addLine("МАРШРУТ " + route);
                        } else {
                            // equals is called on the enum's value, so a null preference simply
                            // skips the heading line.
                            if (TypeOfPrintTransportName.TAXOMETER_AND_TICKET.getValue().equals(PreferenceAccessor.getString(StringPref.TYPE_OF_PRINT_TRANSPORT_NAME))) {
                                descriptionFromNomenclature = "муниципальный / автобус";
                                receiptBuilder.addLine(descriptionFromNomenclature);
                            }
                            String description = items.get(i).getDescription().split("\n")[0];
                            receiptBuilder.addLine(description);
                            SimpleDateFormat dateFormat = DateFormats.dateTimeWithSecondsFormat();
                            String dateTime =  dateFormat.format(new Date(receipt.getStatusTime()));
                            receiptBuilder.addLine(dateTime);
                        }
                        receiptBuilder.addLine("Т/Н " + App.getInstance().getCurrentTradeObject().getName());
                        receiptBuilder.addLeftRight("Номер документа:", receipt.getLocalReceiptNumber().toString());
                        receiptBuilder.addLeftRight("Код чека:", receipt.getReceiptCode());
                        receiptBuilder.addLineFilledWith("*");
                        String descriptionSum;
                        // An item with a nomenclature entry shows its own unit price. Any other
                        // item shows the receipt's total amount on each of its tickets.
                        if (!items.isEmpty() && items.get(i).getNomenclatureId() != null){
                            descriptionSum = "СТОИМОСТЬ БИЛЕТА";
                            receiptBuilder.addLeftRight(descriptionSum, "=" + items.get(i).getPrice().toString() + " руб.");
                        } else {
                            descriptionSum = "СТОИМОСТЬ БИЛЕТА";
                            receiptBuilder.addLeftRight(descriptionSum, "=" + receipt.getTotalAmount() + " руб.");
                        }
                        receiptBuilder.addCenteredLine("Ссылка на реквизиты чека");
                        // The separator depends only on the item index, so every copy of the last
                        // item ends with '*' and every copy of an earlier item ends with '-'.
                        if (i != items.size() - 1) {
                            receiptBuilder.addLineFilledWith("-");
                        } else {
                            receiptBuilder.addLineFilledWith("*");
                        }
                        // The link is built from the server URL and the receipt's external ID, so
                        // it is the same on every ticket of this receipt.
                        String url = CommonUtils.getServerUrl() + "/transport-api/receipts/" + receipt.getExternalId();
                        printer.updateDelayedPrint();

                        printer.printTextWithBarcode(receiptBuilder.build(), url);
                        printer.cutPaper();
                        printer.flush();
                    }
                }
                return new PrintResult(true);
            }
        } catch (Throwable th) {
            ServerLogger.instance.logThrowable(th);
            throw sneakyThrow(new Exception("Не удалось распечатать чек"));
        } finally {
            if (printer != null) {
                printer.close();
            }
        }
    }

    // Throws a checked exception without declaring it on the method
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is unchecked and erased, so the given exception is thrown unchanged. The
        // RuntimeException return type exists only so callers can write throw sneakyThrow(...) and
        // the compiler sees that the path ends.
        throw (T) throwable;
    }

    /**
     * doInBackground only ever builds this with true; failure reaches the caller as the thrown
     * exception.
     */
    public static class PrintResult extends KktTask.TaskResult {
        public PrintResult(Boolean success) {
            super(success);
        }
    }
}
