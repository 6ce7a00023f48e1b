/*
 * Builds fixed-width, 30-column text slips for card operations (customer receipts, totals
 * reconciliation slips and history reports) and converts flat arrays to and from MessagePack
 * bytes. The three builders share one layout: an '=' rule, optional centered header lines,
 * terminal and merchant lines, then body lines from centerText and formatLine, both of which clip
 * to the given width. The reconciliation slip and the report both pass the same HistoryEntry list
 * to buildTotalsSection and formatTransactions, which read operation codes 200, 220, 400 and 420.
 * The remaining static helpers compare version strings, map a card identifier prefix to a scheme
 * name and find links in HTML text.
 */
package com.wellelia.paymentlibrary;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;
import org.msgpack.value.ValueType;

/**
 * Holds only static helpers that build each result from their arguments and local variables, so no
 * state is carried between calls.
 */
abstract class ReceiptFormatter {

    // Centers the text within the given width, padding with spaces and truncating to the width.
    private static String centerText(int width, String text) {
        // A non-positive width gives an empty string before any padding is computed.
        if (width <= 0) return "";
        String result = "";
        // Null text is centered as if it were empty, so the whole width becomes padding.
        int mustAdd = (text != null) ? (width - text.length()) : (width);
        if (mustAdd > 0) {
            // первая
            int q = mustAdd / 2;
            // This check is needed because a zero count would build the format "%0s", which the
            // formatter rejects: the 0 flag requires a width.
            if (q > 0) {
                // Formatting an empty string with width q produces q spaces.
                String sp_i = String.format("%" + q + "s", "");
                result += sp_i;
                result += (text != null) ? (text) : ("");
                // вторая
                result += String.format("%" + q + "s", "");
            } else {
                // With one free column q is 0, so only the text is added here, and the single
                // space appended below supplies the missing column.
                result += (text != null) ? (text) : ("");
            }
        } else {
            // Text already at or over the width is taken whole here and clipped afterwards.
            result += text;
        }
        // An odd amount of free space leaves the line one column short. A 5-character text in 30
        // columns gives 12 + 5 + 12 = 29, and this space brings it to 30.
        if (result.length() < width) {
            result += " ";
        }
        // Longer text is cut from the right, keeping its first width characters.
        if (result.length() > width) {
            result = result.substring(0, width);
        }
        return result;
    }

    /**
     * Compares dot-separated numeric versions part by part and returns a negative, zero or
     * positive value, as Integer.compareTo does. A missing part counts as 0, so "1.2" equals
     * "1.2.0", and "1.10" is greater than "1.9" because parts are compared as numbers. Any part
     * that is not a decimal integer makes Integer.parseInt throw NumberFormatException.
     */
    static int compareVersions(String x, String y) {
        String[] xs = x.split("\\."), ys = y.split("\\.");
        int imax = Math.max(xs.length, ys.length);
        for (int i = 0; i < imax; ++i) {
            int vx = (i < xs.length) ? (Integer.parseInt(xs[i])) : (0);
            int vy = (i < ys.length) ? (Integer.parseInt(ys[i])) : (0);
            int compare = Integer.valueOf(vx).compareTo(Integer.valueOf(vy));
            // The first differing part decides the result, and later parts are never parsed.
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    /**
     * Maps the first ten characters of svc_info to a scheme name. Null input, input of ten
     * characters or fewer, and an unknown prefix all return an empty string.
     */
    static String getCardScheme(String svc_info) {
        if (svc_info == null) {
            return "";
        }
        // The two arrays are parallel: the prefix at index i belongs to the name at the same
        // index. Any entry added or removed must change both arrays together.
        final String[] known_cards = {
                "A000000003",
                "A000000004",
                "A000000025",
                "A000000065",
                "A000000333",
                "A000000658", // MIR
                "A000000524"  // RuPay
        };
        final String[] known_cardnames = {
                "Visa",
                "MasterCard",
                "American Express",
                "JCB",
                "UnionPay",
                "MIR",
                "RuPay"
        };
        String ext_aid = "";
        int known_cards_count = known_cards.length;
        // The test is strictly greater than 10, so a value of exactly ten characters is never
        // matched, even if it equals a listed prefix.
        if (svc_info.length() > 10) {
            String aid_prefix = svc_info.substring(0, 10);
            for( int i = 0; i < known_cards_count; i++ ) {
                // Matching is exact and case-sensitive, and the first hit ends the search.
                if( aid_prefix.equals(known_cards[i]) ) {
                    ext_aid = known_cardnames[i];
                    break;
                }
            }
        }
        return ext_aid;
    }

    /**
     * Decodes the first MessagePack value in data and, if it is an array, returns its elements
     * converted by toJavaObject. Any other top-level type yields null, and bytes after the first
     * value are not read.
     */
    static Object[] unpackArray(byte[] data)
            throws IOException
    {
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data);

        Value b_value = unpacker.unpackValue();
        Object result_array[] = null;

        ValueType valueType = b_value.getValueType();

        // Closing here is possible because unpackValue has already built the whole value tree in
        // memory.
        unpacker.close();

        if (valueType == ValueType.ARRAY) {
            ArrayValue arr_val = b_value.asArrayValue();
            final int size = arr_val.size();
            result_array = new Object[size];
            for (int i = 0; i < size; i++) {
                Value value = arr_val.get(i);
                // Nested arrays become nested Object[], and element types that toJavaObject does
                // not handle become null entries.
                result_array[i] = toJavaObject(value);
            }
        }
        return result_array;
    }

    /**
     * Collects every href="..." value in document order and returns the first one whose end
     * matches ending, ignoring case, or null when none does. For example, ending ".pdf" matches
     * href="docs/Guide.PDF".
     */
    static String findLinkEndingWith(String contentRead, String ending) {
        // The lazy group stops at the first closing quote, so each attribute is captured
        // separately. Single-quoted or unquoted href values are not found, and because . does not
        // match a line break, an href split across lines is skipped.
        String regexp = "href=\"(.*?)\"";
        Pattern myPattern = Pattern.compile(regexp, Pattern.MULTILINE);
        List<String> site = new ArrayList<String>();
        Matcher mt = myPattern.matcher(contentRead);
        while (mt.find()) {
            site.add(mt.group(1));
        }
        for (String link : site) {
            if (link.toLowerCase().endsWith(ending.toLowerCase())) {
                return link;
            }
        }
        return null;
    }

    /**
     * Lists each history entry as a block of labelled 30-column lines framed by dash rules, and
     * returns "" for a null or empty list. The final newline is stripped, so callers add their
     * own.
     */
    private static String formatTransactions(ArrayList<HistoryEntry> l_hist) {
        if (l_hist == null || l_hist.size() < 1) {
            return "";
        }
        String result = "";
        // Formatting 0 with %030d gives thirty zeros, and replacing them gives a 30-character
        // rule. The same trick with '=' and ' ' draws the other rules and the blank lines.
        result += String.format(Locale.US, "%030d",
                0
            ).replace("0", "-");
        result += "\n";
        for(HistoryEntry entry : l_hist) {
            String op = "";
            // The four known codes get a text label; any other code is shown as its number.
            if (entry.type == 200) {
                op = "Оплата";
            } else if (entry.type == 220) {
                op = "Возврат";
            } else if (entry.type == 400) {
                op = "Отмена оплаты";
            } else if (entry.type == 420) {
                op = "Отмена возврата";
            } else {
                op = String.format(
                        Locale.US,
                        "%d",
                        entry.type
                );
            }
            // A non-null status that parses to anything other than 0 marks the entry as declined.
            // A non-numeric status makes parseInt throw.
            if (entry.status != null && Integer.parseInt(entry.status) != 0) {
                op += " (ОТКАЗАНО)";
            }
            // The value is a single space, so the label sits at the left and the line is padded
            // out to 30 columns.
            result += formatLine(
                    30,
                    op,
                    " "
            );
            result += "\n";
            result += formatLine(
                    30,
                    "Дата:",
                    new SimpleDateFormat(
                            "dd/MM/yy HH:mm:ss",
                            Locale.US
                    ).format(
                            entry.date
                    )
            );
            result += "\n";
            result += formatLine(
                    30,
                    "Карта:",
                    entry.cardNumber
            );
            result += "\n";
            // The amount string is parsed as a double and printed with two decimals, so "150"
            // becomes "150.00 RUB". An unparsable amount throws NumberFormatException.
            result += formatLine(
                    30,
                    "Сумма:",
                    String.format(Locale.US,
                            "%.2f", Double.parseDouble(entry.amount)
                    ) + " RUB"
            );
            result += "\n";
            result += formatLine(
                    30,
                    "Код ответа:",
                    entry.status
            );
            result += "\n";
            result += formatLine(
                    30,
                    "Код авторизации:",
                    entry.authCode
            );
            result += "\n";
            result += formatLine(
                    30,
                    "Ссылка:",
                    entry.rrn
            );
            result += "\n";
            result += String.format(Locale.US, "%030d",
                    0
            ).replace("0", "-");
            result += "\n";
        }
        // Drops the newline after the last rule. The list is non-empty at this point, so the
        // string always ends with one.
        return result.substring(
                0,
                result.length() - 1
        );
    }

    /**
     * Builds a customer slip for one operation: 400 prints a payment cancel, 420 a refund cancel,
     * 220 a refund, and any other code a payment. A resp_code of 0 prints the approved line; any
     * other value prints declined. The slip ends with the '=' rule and no trailing newline.
     */
    static String buildCustomerReceipt(
            int operation,
            int resp_code,
            double sum,
            String terminal_id,
            String merchant_id,
            String aid,
            String cardname,
            String cardhash,
            String ref_number,
            String apcode,
            String resp_code_additional,
            Date date_now,
            String[] header_text
    ) {

        String result = "";

        result += String.format(
                Locale.US,
                "%030d",
                0
        ).replace("0", "=");
        result += "\n";

        // Non-empty header lines are centered. The 30-space separator line follows whenever
        // header_text is non-null, even if every line in it was empty.
        if (header_text != null) {
            for (String h_line : header_text) {
                if (!h_line.isEmpty()) {
                    result += ReceiptFormatter.centerText(
                            30,
                            h_line
                    );
                    result = result += "\n";
                }
            }
            result += String.format(
                    Locale.US,
                    "%030d",
                    0
            ).replace("0", " ");
            result = result += "\n";
        }

        result += centerText(30, "Банк ГПБ (АО)");
        result += "\n";
        result += formatLine(30, "Терминал:", terminal_id);
        result += "\n";
        result += formatLine(30, "Мерчант:", merchant_id);
        result += "\n";

        // Each branch prints the operation title, then, for cancels, the kind of operation
        // cancelled, and finally the approval line.
        if (operation == 400) {
            // Заголовок означает Операция отменена.
            result += centerText(30, "Отмена операции");
            result += "\n";
                result += centerText(30, "Оплата");
                result += "\n";
            result += centerText(
                    30,
                    (resp_code == 0) ? ("ОДОБРЕНО") : ("ОТКАЗАНО")
            );
            result += "\n";
        } else if (operation == 420) {
            result += centerText(30, "Отмена операции");
            result += "\n";
            result += centerText(30, "Возврат");
            result += "\n";
            result += centerText(
                    30,
                    (resp_code == 0) ? ("ОДОБРЕНО") : ("ОТКАЗАНО")
            );
            result += "\n";
        } else if (operation == 220) {
            result += centerText(30, "Возврат");
            result += "\n";
            result += centerText(
                    30,
                    (resp_code == 0) ? ("ОДОБРЕНО") : ("ОТКАЗАНО")
            );
            result += "\n";
        } else {
            result += centerText(30, "Оплата");
            result += "\n";
            result += centerText(
                    30,
                    (resp_code == 0) ? ("ОДОБРЕНО") : ("ОТКАЗАНО")
            );
            result += "\n";
        }

        result += formatLine(
                30,
                "СУММА:",
                String.format(Locale.US, "%.2f", sum) + " RUB"
        );
        result += "\n";
        // The commission is always printed as 0.00 and the total line repeats sum, so the sum and
        // total lines always show the same figure.
        result += formatLine(
                30,
                "СУММА КОМИССИИ:",
                String.format(Locale.US, "%.2f", 0.00) + " RUB"
        );
        result += "\n";
        result += formatLine(
                30,
                "ИТОГО:",
                String.format(Locale.US, "%.2f", sum) + " RUB"
        );
        result += "\n";

        result += formatLine(
                30,
                "AID:",
                aid
        );
        result += "\n";

        // The card name is centered on its own line; a null name gives a line of 30 spaces.
        result += ReceiptFormatter.centerText(
                30,
                cardname
        );
        result += "\n";

        // Если имеется HASH карты – выведем его
        if (cardhash != null) {
            // An empty hash prints nothing, just as a null one does.
            if (cardhash.length() > 0) {
                result += ReceiptFormatter.centerText(30, cardhash);
                result += "\n";
            }
        }

        // Если операция не была отменена полностью, то добавим RRN и Auth code.
        if (operation != 400) {
            // The reference and authorization code are omitted only for a payment cancel (400); a
            // refund cancel (420) still shows them.
            result += formatLine(
                    30,
                    "Ссылка:",
                    ref_number
            );
            result += "\n";
            result += formatLine(
                    30,
                    "Код авторизации:",
                    apcode
            );
            result += "\n";
        }

        // The response code is zero-padded to three digits, so 5 prints as "005".
        result += formatLine(
                30,
                "Код ответа:",
                String.format(
                        Locale.US,
                        "%03d",
                        resp_code
                )
        );
        result += "\n";
        // Both date lines format the same date_now, so they always show the same time.
        result += formatLine(
                30,
                "Дата:",
                new SimpleDateFormat(
                        "dd/MM/yy HH:mm:ss",
                        Locale.US
                ).format(
                        date_now
                )
        );
        result += "\n";
        result += formatLine(
                30,
                "Дата ПЦ:",
                new SimpleDateFormat(
                        "dd/MM/yy HH:mm:ss",
                        Locale.US
                ).format(
                        date_now
                )
        );
        result += "\n";

        // Both cancel codes print client and cashier signature lines; every other operation checks
        // resp_code_additional instead.
        if (operation == 400 || operation == 420) {
            result += centerText(30, "  ");
            result += "\n";
            result += centerText(30, "  ");
            result += "\n";
            result += centerText(30, "  ");
            result += "\n";
            result += centerText(30, "________________________");
            result += "\n";
            result += centerText(30, "подпись клиента");
            result += "\n";

            result += centerText(30, "  ");
            result += "\n";
            result += centerText(30, "  ");
            result += "\n";
            result += centerText(30, "________________________");
            result += "\n";
            result += centerText(30, "подпись кассира");
            result += "\n";
        } else {
            // Обрабатываем ситуации, не связанные с отменой операции.
            if (resp_code_additional != null) {
                // Code "3" adds a client signature block, and "1" or "8" prints an online or
                // offline PIN notice. Any other value, including null, adds nothing.
                if (resp_code_additional.equals("3")) {
                    // Вывод блока подписи
                    result += centerText(30, "  ");
                    result += "\n";
                    result += centerText(30, "  ");
                    result += "\n";
                    result += centerText(30, "  ");
                    result += "\n";
                    result += centerText(30, "________________________");
                    result += "\n";
                    result += centerText(30, "подпись клиента");
                    result += "\n";
                } else if (resp_code_additional.equals("1")) {
                    result += centerText(30, "ВВЕДЕН ONLINE-PIN");
                    result += "\n";
                } else if (resp_code_additional.equals("8")) {
                    result += centerText(30, "ВВЕДЕН OFFLINE-PIN");
                    result += "\n";
                }
            }
        }

        // The closing rule has no newline after it.
        result += String.format(Locale.US, "%030d",
                0
        ).replace("0", "=");

        return result;
    }

    /**
     * Builds a reconciliation slip that compares in_totals with out_totals, then prints the
     * per-type totals from l_hist. The transaction list is added only when the two totals differ
     * and l_hist is non-empty.
     */
    static String buildSettlementReceipt(
            ArrayList<HistoryEntry> l_hist,
            double in_totals,
            double out_totals,
            String terminal_id,
            String merchant_id,
            String[] header_text
    ) {
        String result = "";
        result += String.format(
                Locale.US,
                "%030d",
                0
        ).replace("0", "=");
        result += "\n";
        if (header_text != null) {
            for (String h_line : header_text) {
                if (!h_line.isEmpty()) {
                    result += ReceiptFormatter.centerText(
                            30,
                            h_line
                    );
                    result = result += "\n";
                }
            }
            result += String.format(
                    Locale.US,
                    "%030d",
                    0
            ).replace("0", " ");
            result = result += "\n";
        }
        // The date sits at the left and the time at the right. Both are read from the clock when
        // the slip is built, not taken from the history.
        result += formatLine(
                30,
                (new SimpleDateFormat("dd.MM.yy", Locale.US)).format(new Date()),
                (new SimpleDateFormat("HH:mm", Locale.US)).format(new Date())
        );
        result += "\n";
        result += centerText(30, "СВЕРКА ИТОГОВ");
        result += "\n";
        result += formatLine(30, "Терминал:", terminal_id);
        result += "\n";
        result += formatLine(30, "Мерчант:", merchant_id);
        result += "\n";
        result += String.format(Locale.US, "%030d",
                0
        ).replace("0", "-");
        result += "\n";
        // The totals are compared with exact double equality, so any difference, even a rounding
        // residue, prints the three-line discrepancy block.
        if (in_totals == out_totals) {
            result += centerText(30, "ИТОГИ СОВПАЛИ");
            result += "\n";
        } else {
            result += formatLine(
                    30,
                    "ИТОГИ П.О.:",
                    String.format(Locale.US, "%.2f", in_totals) + " RUB"
            );
            result += "\n";
            result += formatLine(
                    30,
                    "ИТОГИ БАНКА:",
                    String.format(Locale.US, "%.2f", out_totals) + " RUB"
            );
            result += "\n";
            // The discrepancy is out_totals minus in_totals: 100.00 and 120.00 give 20.00, and the
            // result is negative when in_totals is the larger.
            result += formatLine(
                    30,
                    "РАСХОЖДЕНИЕ:",
                    String.format(Locale.US, "%.2f", out_totals - in_totals) + " RUB"
            );
            result += "\n";
        }
        result += String.format(Locale.US, "%030d",
                0
        ).replace("0", "-");
        result += "\n";
        result += String.format(Locale.US, "%030d",
                0
        ).replace("0", " ");
        result += "\n";
        // buildTotalsSection returns its text without a final newline, so one is added here.
        result += buildTotalsSection(l_hist);
        result += "\n";
        result += String.format(Locale.US, "%030d",
                0
        ).replace("0", " ");
        result += "\n";
        if (in_totals != out_totals) {
            if (l_hist != null) {
                if (l_hist.size() > 0) {
                    result += formatTransactions(l_hist);
                    result += "\n";
                }
            }
        }
        result += String.format(Locale.US, "%030d",
                0
        ).replace("0", "=");
        result += "\n";
        result += centerText(30, "ОТЧЕТ ЗАКОНЧЕН");
        result += "\n";
        result += String.format(Locale.US, "%030d",
                0
        ).replace("0", "=");
        return result;
    }

    /**
     * Builds a report laid out like the reconciliation slip but without the totals comparison:
     * header, date and time, terminal and merchant, per-type totals, then every history entry
     * whenever the list is non-empty.
     */
    static String buildReport(
            ArrayList<HistoryEntry> l_hist,
            String terminal_id,
            String merchant_id,
            String[] header_text
    ) {
        String result = "";
        result += String.format(
                Locale.US,
                "%030d",
                0
        ).replace("0", "=");
        result += "\n";
        if (header_text != null) {
            for (String h_line : header_text) {
                if (!h_line.isEmpty()) {
                    result += ReceiptFormatter.centerText(
                            30,
                            h_line
                    );
                    result = result += "\n";
                }
            }
            result += String.format(
                    Locale.US,
                    "%030d",
                    0
            ).replace("0", " ");
            result = result += "\n";
        }
        result += formatLine(
                30,
                (new SimpleDateFormat("dd.MM.yy", Locale.US)).format(new Date()),
                (new SimpleDateFormat("HH:mm", Locale.US)).format(new Date())
        );
        result += "\n";
        result += centerText(30, "ОТЧЕТ");
        result += "\n";
        result += formatLine(30, "Терминал:", terminal_id);
        result += "\n";
        result += formatLine(30, "Мерчант:", merchant_id);
        result += "\n";
        result += String.format(Locale.US, "%030d",
                0
        ).replace("0", " ");
        result += "\n";
        result += buildTotalsSection(l_hist);
        result += "\n";
        result += String.format(Locale.US, "%030d",
                0
        ).replace("0", " ");
        result += "\n";
        if (l_hist != null) {
            if (l_hist.size() > 0) {
                result += formatTransactions(l_hist);
                result += "\n";
            }
        }
        result += String.format(Locale.US, "%030d",
                0
        ).replace("0", "=");
        result += "\n";
        result += centerText(30, "ОТЧЕТ ЗАКОНЧЕН");
        result += "\n";
        result += String.format(Locale.US, "%030d",
                0
        ).replace("0", "=");
        return result;
    }

    /**
     * Counts the entries of each of the four known types and sums the amounts only of entries
     * whose status parses to 0. Declined entries are counted but not summed, and other types are
     * ignored. For example, payments of 100 with status "0" and 50 with status "05" give count 2
     * and sum 100.00. Any null or non-numeric status makes parseInt throw.
     */
    private static String buildTotalsSection(ArrayList<HistoryEntry> l_hist) {
        long p_count = 0;
        long r_count = 0;
        long c_count = 0;
        long cr_count = 0;
        double p_sum = 0.0;
        double r_sum = 0.0;
        double c_sum = 0.0;
        double cr_sum = 0.0;
        String result = "";
        // A null list still prints all four sections, with zero counts and sums.
        if (l_hist != null) {
            for (HistoryEntry entry : l_hist) {
                if (entry.type == 200) {
                    p_count++;
                    p_sum += (Integer.parseInt(entry.status) == 0) ?
                            (Double.parseDouble(entry.amount)) : (0.0);
                } else if (entry.type == 220) {
                    r_count++;
                    r_sum += (Integer.parseInt(entry.status) == 0) ?
                            (Double.parseDouble(entry.amount)) : (0.0);
                } else if (entry.type == 400) {
                    c_count++;
                    c_sum += (Integer.parseInt(entry.status) == 0) ?
                            (Double.parseDouble(entry.amount)) : (0.0);
                } else if (entry.type == 420) {
                    cr_count++;
                    cr_sum += (Integer.parseInt(entry.status) == 0) ?
                            (Double.parseDouble(entry.amount)) : (0.0);
                }
            }
        }
        result += centerText(30, "Оплата");
        result += "\n";
        result += formatLine(30, "КОЛИЧЕСТВО:", String.format(Locale.US, "%d", p_count));
        result += "\n";
        result += formatLine(30, "СУММА:", String.format(Locale.US, "%.2f", p_sum) + " RUB");
        result += "\n";
        result += centerText(30, "Возврат");
        result += "\n";
        result += formatLine(30, "КОЛИЧЕСТВО:", String.format(Locale.US, "%d", r_count));
        result += "\n";
        result += formatLine(30, "СУММА:", String.format(Locale.US, "%.2f", r_sum) + " RUB");
        result += "\n";
        result += centerText(30, "Отмена оплаты");
        result += "\n";
        result += formatLine(30, "КОЛИЧЕСТВО:", String.format(Locale.US, "%d", c_count));
        result += "\n";
        result += formatLine(30, "СУММА:", String.format(Locale.US, "%.2f", c_sum) + " RUB");
        result += "\n";
        result += centerText(30, "Отмена возврата");
        result += "\n";
        result += formatLine(30, "КОЛИЧЕСТВО:", String.format(Locale.US, "%d", cr_count));
        result += "\n";
        // The last line has no trailing newline; callers append it.
        result += formatLine(30, "СУММА:", String.format(Locale.US, "%.2f", cr_sum) + " RUB");
        return result;
    }

    /**
     * Places name at the left and value at the right of a line width characters wide, with spaces
     * between; a null part counts as empty. For example, "Сумма:" and "150.00 RUB" in 30 columns
     * leave 30 - 6 - 10 = 14 spaces.
     */
    private static String formatLine(int width, String name, String value) {
        if (width <= 0) return "";
        String result = "";
        int mustAdd = (name != null) ? (width - name.length()) : (width);
        if (value != null) {
            mustAdd -= value.length();
        }
        result += (name != null) ? (name) : ("");
        // When name and value together fill or exceed the width, no padding is added, and the
        // check below cuts the joined text from the right, so the end of the value is lost first.
        if (mustAdd > 0) {
            result += String.format("%" + mustAdd + "s", "");
        }
        result += (value != null) ? (value) : ("");
        if (result.length() > width) {
            result = result.substring(0, width);
        }
        return result;
    }

    /**
     * Converts a decoded MessagePack value to a plain Java object: integers to Integer, floats to
     * Double, strings to String, booleans to Boolean, binary to byte[], and arrays recursively to
     * Object[]. Nil, map and extension values give null, and an integer outside the int range
     * makes asInt throw.
     */
    private static Object toJavaObject(Value value) {
        if (value.getValueType() == ValueType.INTEGER) {
            return value.asIntegerValue().asInt();
        } else
        if (value.getValueType() == ValueType.FLOAT) {
            return value.asFloatValue().toDouble();
        } else
        if (value.getValueType() == ValueType.STRING) {
            return value.asStringValue().toString();
        } else
        if (value.getValueType() == ValueType.BOOLEAN) {
            return value.asBooleanValue().getBoolean();
        } else
        if (value.getValueType() == ValueType.BINARY) {
            return value.asBinaryValue().asByteArray();
        } else
        if (value.getValueType() == ValueType.ARRAY) {
            ArrayValue arr_val = value.asArrayValue();
            final int size = arr_val.size();
            Object result_array[] = new Object[size];
            for (int i = 0; i < size; i++) {
                Value element = arr_val.get(i);
                result_array[i] = toJavaObject(element);
            }
            return result_array;
        }
        // Неизвестный тип.
        return null;
    }

    /**
     * Encodes data as one MessagePack array of String, Integer, Float, Double and byte[] elements
     * and returns the bytes. When exclude_text_id is true, an integer 0 is written before the
     * array, so the output holds two top-level values; unpackArray would then read only the 0 and
     * return null.
     */
    static byte[] packArray(Object[] data, boolean exclude_text_id) throws Exception {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        if (exclude_text_id) {
            packer.packInt(0); // text id
        }
        packer.packArrayHeader(data.length);
        // Packing is here
        for (Object o : data) {
            // Types are matched by exact class, so any other type, such as Boolean or Long, aborts
            // the whole call with an exception. A null element makes getClass throw.
            if (o.getClass() == String.class) {
                packer.packString((String)o);
            } else
            if (o.getClass() == Integer.class) {
                packer.packInt((Integer)o);
            } else
            if (o.getClass() == Float.class) {
                packer.packFloat((Float)o);
            } else
            if (o.getClass() == Double.class) {
                packer.packDouble((Double)o);
            } else
            if (o.getClass() == byte[].class) {
                // Binary data is written as a length header followed by the raw bytes.
                byte[] values = (byte[])o;
                packer.packBinaryHeader(values.length);
                packer.writePayload(values);
            }
            else {
                throw new Exception("Unsupported type for serialization");
            }
        }
        packer.close();
        return packer.toByteArray();
    }
}
