/*
 * Prints a shift report for a given list of receipts. It sums item prices into cash and card
 * totals and into per-route subtotals, then lays out a header with organization, trade object,
 * cashier, creation time and period, a line for each route, and the totals. The receipt list is
 * used as given; fromTime and toTime only appear as the printed period. Each item's route is its
 * nomenclature's parent. Work runs under the user lock: the result is ReportResult(true) after
 * printing or null without a printer, any failure is logged and rethrown as a generic Exception,
 * and the printer is closed in every case.
 */
package print.jobs;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.logging.ServerLogger;
import app.printer.Printer;
import app.printer.PrinterFactory;
import app.printer.ReceiptBuilder;
import app.task.BaseAsyncTask;
import app.task.KktTask;
import app.database2.NomenclatureTable;
import app.database2.OrganizationTable;
import app.database2.ReceiptItemTable;
import app.util.AmountPair;
import app.util.DateFormats;

import lombok.SneakyThrows;

public class ReceiptReportTask extends BaseAsyncTask {

    /**
     * Raw list; each element is cast to Receipt in the loop, so any other element type ends in a
     * ClassCastException and the generic failure.
     */
    private List receipts;
    /**
     * Epoch-millisecond bounds printed under the header; they are unboxed when formatted.
     */
    private Long fromTime;
    private Long toTime;

    /**
     * Result type returned to callers; this task only ever builds it with true.
     */
    public static class ReportResult extends KktTask.TaskResult {
        public ReportResult(Boolean ok) {
            super(ok);
        }
    }

    public ReceiptReportTask(List receipts,
                             Long fromTime,
                             Long toTime) {
        super(true);
        this.receipts = receipts;
        this.fromTime = fromTime;
        this.toTime = toTime;
    }

    @Override
    @SneakyThrows
    public ReportResult doInBackground() {
        Printer printer = null;

        try {
            synchronized (App.getUserLock()) {
                printer = PrinterFactory.createPrinter();
                if (printer != null) {
                    BigDecimal cashAmount = BigDecimal.ZERO;
                    BigDecimal cardAmount = BigDecimal.ZERO;
                    // Per-route cash and card subtotals, keyed by the nomenclature parent id or by
                    // "0".
                    Map<String, AmountPair> subTotalsByRoutes = new HashMap<>();
                    for (Object obj : receipts) {
                        Receipt receipt = (Receipt) obj;
                        List<ReceiptItem> items = new ReceiptItemTable().listByReceipt(receipt.getId());
                        BigDecimal rcptCardAmount = receipt.getCardAmount();
                        BigDecimal rcptCashAmount = receipt.getCashAmount();
                        for (ReceiptItem item : items) {
                            // An item without a nomenclature id, or whose nomenclature has no
                            // parent, falls under key "0", later printed as a taximeter sale.
                            String routeId = item.getNomenclatureId() != null ?
                                    new NomenclatureTable().findById(item.getNomenclatureId()).getParentId() :
                                    null;
                            if (routeId == null) {
                                // чек с продажей по таксометру
                                routeId = "0";
                            }
                            AmountPair locAmountPair;
                            // Subtotals look only at the receipt's cash amount: null means card,
                            // anything else means cash. The first item of a route opens the pair
                            // with its price on that side and null on the other.
                            if (!subTotalsByRoutes.containsKey(routeId)) {
                                locAmountPair = receipt.getCashAmount() == null ?
                                        new AmountPair(null, item.getPrice()) :
                                        new AmountPair(item.getPrice(), null);
                            } else {
                                // Later items add to the matching side, starting from the price
                                // when that side is still null; a new AmountPair replaces the old
                                // one each time.
                                AmountPair amountPair = subTotalsByRoutes.get(routeId);
                                if (receipt.getCashAmount() == null) {
                                    // чек с картой
                                    BigDecimal amount = amountPair.getCashAmount();
                                    BigDecimal cardAmount1 = amountPair.getCardAmount() != null ? amountPair.getCardAmount().add(item.getPrice()) : item.getPrice();
                                    locAmountPair = new AmountPair(amount, cardAmount1);
                                } else {
                                    // чек с налом
                                    BigDecimal amount = amountPair.getCashAmount() != null ? amountPair.getCashAmount().add(item.getPrice()) : item.getPrice();
                                    BigDecimal cardAmount1 = amountPair.getCardAmount();
                                    locAmountPair = new AmountPair(amount, cardAmount1);
                                }
                            }
                            // For example, two cash receipts with a 100 item each and one card
                            // receipt with a 50 item, all on route R, leave R at cash 200 and card
                            // 50.
                            subTotalsByRoutes.put(routeId,
                                    locAmountPair);
                            // An item's price goes into the cash total when the receipt has a
                            // cash amount, and otherwise into the card total when it has a card
                            // amount, so each price is counted once.
                            if (rcptCashAmount != null) {
                                cashAmount = cashAmount.add(item.getPrice());
                            } else if (rcptCardAmount != null) {
                                cardAmount = cardAmount.add(item.getPrice());
                            }
                        }
                    }

                    // The organization comes from the current trade object, not from the receipts.
                    Organization org = new OrganizationTable().findById(
                            App.getInstance().getCurrentTradeObject().getOrganizationId());
                    int width = printer.getWidth();
                    ReceiptBuilder builder = new ReceiptBuilder(width);
                    builder.addCenteredLine("ОТЧЕТ ЗА СМЕНУ");

                    builder.addLineFilledWith(" ");
                    builder.addCenteredLine(org.getName());

                    builder.addLine("Госномер т/c: " + App.getInstance().getCurrentTradeObject().getName());
                    builder.addLine("Кассир: " + App.getInstance().getOrganizationMemberLink().getShortFio());

                    // Date and time are read from two separate new Date() calls.
                    builder.addLeftRight("Дата создания отчёта:", DateFormats.slashDateFormat().format(new Date()));
                    builder.addLeftRight("Время создания отчёта:", DateFormats.timeFormat().format(new Date()));

                    builder.addLineFilledWith(" ");
                    builder.addCenteredLine(DateFormats.dateTimeWithSecondsFormat().format(new Date(fromTime)));
                    builder.addCenteredLine("-");
                    builder.addCenteredLine(DateFormats.dateTimeWithSecondsFormat().format(new Date(toTime)));

                    builder.addLineFilledWith("-");

                    // Each route key gets a name line and a separator; HashMap iteration order is
                    // unspecified, so route order may differ between reports.
                    for (Map.Entry<String, AmountPair> entry : subTotalsByRoutes.entrySet()) {
                        NomenclatureTable routeTable = new NomenclatureTable();
                        final String routeId = entry.getKey();
                        // Key "0" is printed as a taximeter sale without a lookup; any other key
                        // is looked up in the nomenclature table by id.
                        builder.addLine("Маршрут: " + (("0".equals(routeId) ? "Продажа по таксометру" :
                                routeTable.findById(routeId).getName())));
                        builder.addLineFilledWith("-");
                    }

                    builder.addLine("ВСЕГО ЗА СМЕНУ");
                    builder.addLineFilledWith(" ");

                    builder.addLeftRight("Наличные:", String.valueOf(cashAmount));
                    builder.addLeftRight("Безналичные:", String.valueOf(cardAmount));
                    builder.addLineFilledWith(" ");

                    // Grand total is cash plus card, e.g. 200 + 50 = 250 for the example above.
                    builder.addLeftRight("ИТОГО:", String.valueOf(cashAmount.add(cardAmount)));
                    builder.addLineFilledWith(" ");

                    printer.updateDelayedPrint();
                    // A null image makes the report text only.
                    printer.printTextWithImage(builder.build(), null);
                    printer.cutPaper();
                    printer.flush();

                    return new ReportResult(true);
                }
                // Reached only when no printer was created.
                return null;
            }
        } catch (Throwable e) {
            ServerLogger.instance.logThrowable(e);
            throw new Exception("Не удалось распечатать чек");
        } finally {
            if (printer != null) {
                printer.close();
            }
        }
    }
}
