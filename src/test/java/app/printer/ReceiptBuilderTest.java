package app.printer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The ticket text layout: every line is as wide as the printer's tape, centred text puts the odd
 * space on the right, and a left-right pair that does not fit breaks into the left text and the
 * right text aligned right.
 */
public class ReceiptBuilderTest {

    @Test
    public void linesArePaddedOrBrokenToTheWidth() {
        String text = new ReceiptBuilder(8)
                .addLine("ИНН 77")
                .addLine("Автобус А 123")
                .addLineFilledWith("*")
                .addLineFilledWith("-=-")
                .build();
        assertEquals("ИНН 77  \n"
                + "Автобус \n"
                + "А 123   \n"
                + "********\n"
                + "-=--=-\n", text);
    }

    @Test
    public void centredTextPutsTheOddSpaceOnTheRight() {
        String text = new ReceiptBuilder(10)
                .addCenteredLine("ЧЕК")
                .addCenteredLine("0123456789")
                .addCenteredLine("КАССОВЫЙ ЧЕК")
                .build();
        assertEquals("   ЧЕК    \n"
                + "0123456789\n"
                + "КАССОВЫЙ Ч\n"
                + "    ЕК    \n", text);
    }

    @Test
    public void leftAndRightFillTheLineOrBreakWhenTooLong() {
        String text = new ReceiptBuilder(16)
                .addLeftRight("ИТОГ", "=45.00 руб.")
                .addLeftRight("Смена:", "0123456789")
                .addLeftRight("Место расчетов:", "Автобус А 123")
                .build();
        assertEquals("ИТОГ =45.00 руб.\n"
                + "Смена:0123456789\n"
                + "Место расчетов: \n"
                + "   Автобус А 123\n", text);
    }
}
