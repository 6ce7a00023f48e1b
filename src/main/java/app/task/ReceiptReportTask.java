/*
 * Builds and prints a text report of fiscal receipts in a time range on the cash register. execute
 * first takes the line width from the driver, which buildReport needs for its column layout.
 * buildReport then reads the receipts and lays out a header, a four-column table grouped by day
 * and a total. execute splits that text into lines no wider than the width and sends them with
 * printText. A missing width or an empty receipt list ends in an exception with a localized
 * message.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.ReceiptType;

import app.database2.ReceiptDao;
import app.printer.ReceiptBuilder;
import app.resources.ResourceIds;
import app.util.CommonUtils;
import app.util.DateFormats;
import app.util.MoneyFormat;
import kkt.KkmDriver;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReceiptReportTask extends KktTask<ReceiptReportTask.Done> {

    /**
     * Set in execute before buildReport is called; buildReport reads this field, so it must not
     * run first.
     */
    private Integer width;
    private long fromTime;
    private long toTime;

    public ReceiptReportTask(long from, long to) {
        this.fromTime = from;
        this.toTime = to;
    }

    @Override
    public Done execute(KkmDriver kkt) throws Exception {
        // getLineWidth gives the print width in characters. Null or 0
        // aborts before any query, because every column width below is derived from it.
        width = kkt.getLineWidth();
        if (width == null || width.intValue() == 0) {
            throw new Exception(App.getInstance().getString(ResourceIds.printWidthMissing));
        }
        String reportText = buildReport(fromTime, toTime);
        // buildReport returns null when no receipts match, which lands here as the empty-report
        // exception.
        if (CommonUtils.isEmpty(reportText)) {
            throw new Exception(App.getInstance().getString(ResourceIds.reportEmpty));
        }
        // Blank lines become a single space, and lines longer than width are cut into chunks of
        // width; for example, a 70-character line at width 32 becomes lines of 32, 32 and 6
        // characters.
        String[] lines = reportText.split("\n");
        List<String> printLines = new ArrayList<String>();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) {
                printLines.add(" ");
            } else {
                if (lines[i].length() > width) {
                    printLines.addAll(CommonUtils.splitChunks(lines[i], width));
                } else {
                    printLines.add(lines[i]);
                }
            }
            // After the last line three more single-space lines are added, giving paper feed below
            // the report.
            if (i == lines.length - 1) {
                printLines.add(" ");
                printLines.add(" ");
                printLines.add(" ");
            }
        }
        kkt.printText(printLines);
        return Done.INSTANCE;
    }

    public static class Done {
        private Done() {
        }

        public static Done INSTANCE = new Done();
    }

    /**
     * OPEN, CLOSED and CLOUD all print as OK; a status not listed returns X, and a null status
     * makes the switch throw NullPointerException.
     */
    private String statusCode(ReceiptStatus status) {
        switch (status) {
            case OPEN:
                return "OK";
            case QUEUE:
                return "Q";
            case CLOSED:
                return "OK";
            case ON_REGISTRATION:
                return "R";
            case REJECTED:
                return "E";
            case CLOUD:
                return "OK";
        }
        return "X";
    }

    /**
     * SALE_RETURN and PURCHASE_RETURN share the same code, and all four correction types share
     * one; any type not listed returns X.
     */
    private String typeCode(ReceiptType type) {
        switch (type) {
            case SALE:
                return "П";
            case SALE_RETURN:
                return "В";
            case PURCHASE:
                return "Р";
            case PURCHASE_RETURN:
                return "В";
            case ENTRY_CASH:
                return "Вн";
            case PAY_CASH:
                return "Вп";
            case CORRECTION_SALE:
            case CORRECTION_PURCHASE:
            case CORRECTION_SALE_RETURN:
            case CORRECTION_PURCHASE_RETURN:
                return "К";
        }
        return "X";
    }

    /**
     * Returns the report text, or null when the range holds no fiscal receipts.
     */
    private String buildReport(long from, long to) {
        List<Receipt> receipts = new ReceiptDao().findFiscalBetween(from, to);
        if (receipts == null || receipts.isEmpty()) {
            return null;
        }
        Date createdAt = new Date();
        String[] columns = new String[4];

        // The fixed columns take 8, 3 and 6 characters and the rest goes to the amount; for width
        // 32, valCol is 32 - 22 = 10 and lineLength is 30.
        int valCol = width - (8 + 3 + 6 + 5);
        int lineLength = width - 2;
        String range = DateFormats.dottedDateFormat().format(new Date(from)) + " - " + DateFormats.dottedDateFormat().format(new Date(to));

        // MessageFormat fills the widths into a String.format pattern; at width 32 that gives
        // "|%-8s|%-3s|%-6s|%-10s|", four columns of 27 characters plus five bars, which is exactly
        // 32.
        String rowPattern = MessageFormat.format("|%-{0}s|%-{1}s|%-{2}s|%-{3}s|", 8, 3, 6, valCol);
        ReceiptBuilder builder = new ReceiptBuilder(width);
        ReceiptBuilder header = builder.addCenteredLine("Отчёт по кассовым операциям")
                .addCenteredLine("за период")
                .addCenteredLine(range)
                .addLeftRight("Дата создания отчёта:", DateFormats.dottedDateFormat().format(createdAt))
                .addLeftRight("Время создания отчёта:", DateFormats.timeFormat().format(createdAt))
                .addLeftRight("Кассир:", App.getInstance().getCashierName());

        columns[0] = StringUtils.center("Время", 8);
        columns[1] = "Тип";
        columns[2] = "Статус";
        columns[3] = StringUtils.center("Сумма", valCol);
        header.addFormattedLine(rowPattern, columns);

        SimpleDateFormat dayFormat = new SimpleDateFormat("dd.MM.yy");
        // The first day header comes from the first receipt; a new header is added whenever a
        // receipt's day differs from the previous one, so the grouping follows the order
        // findFiscalBetween returns.
        String day = formatDate(receipts.get(0).getFiscalReceiptTime(), receipts.get(0).getStatusTime(), dayFormat);

        // Centred in lineLength and framed by two bars, so the day line is as wide as a table row.
        builder.addLine("|" + StringUtils.center("Чеки за " + day, lineLength) + "|");

        BigDecimal total = BigDecimal.ZERO;
        for (Receipt receipt : receipts) {
            // Every listed receipt's amount is added as is, whatever its type or status.
            total = total.add(receipt.getTotalAmount());

            String dayLabel = formatDate(receipt.getFiscalReceiptTime(), receipt.getStatusTime(), dayFormat);
            if (!dayLabel.equals(day)) {
                day = dayLabel;
                builder.addLine("|" + StringUtils.center("Чеки за " + day, lineLength) + "|");
            }

            String time = StringUtils.center(formatDate(receipt.getFiscalReceiptTime(), receipt.getStatusTime(), DateFormats.timeWithSecondsFormat()), 8);
            String type = StringUtils.center(typeCode(receipt.getReceiptType()), 3);
            String status = StringUtils.center(statusCode(receipt.getStatus()), 6);
            // Row amounts use BigDecimal.toString, while the total below uses the two-decimal
            // money format.
            String amount = StringUtils.center(receipt.getTotalAmount().toString(), valCol);

            String[] values = new String[4];
            values[0] = time;
            values[1] = type;
            values[2] = status;
            values[3] = amount;

            builder.addFormattedLine(rowPattern, values);
        }

        builder.addLeftRight("Итог: ", MoneyFormat.formatAmountTwoDecimals(total) + " руб.");

        return builder.build();
    }

    /**
     * Uses the fiscal time when it is set and non-zero, otherwise the status time; for example
     * fiscalTime 0 with status time 1700000000000 formats the status time, and if that is also
     * null, unboxing it throws NullPointerException.
     */
    private String formatDate(Long fiscalTime, Long time, SimpleDateFormat format) {
        if (fiscalTime == null || fiscalTime.longValue() == 0) {
            return format.format(new Date(time));
        }
        return format.format(new Date(fiscalTime));
    }
}
