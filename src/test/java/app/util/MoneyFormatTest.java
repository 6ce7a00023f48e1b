package app.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Amounts as the screens show and read them: decimal comma, spaces between thousands, the ruble
 * sign, half-up rounding.
 */
public class MoneyFormatTest {

    @Test
    public void formatsShownAmounts() {
        assertEquals("1234,50", MoneyFormat.formatAmountTwoDecimals(new BigDecimal("1234.5")));
        assertEquals("0,13", MoneyFormat.formatAmountTwoDecimals(new BigDecimal("0.125")));
        assertEquals("2,000", MoneyFormat.formatAmountThreeDecimals(new BigDecimal("2")));
        assertEquals("1 234 567,5", MoneyFormat.formatAmount(new BigDecimal("1234567.5")));
        assertEquals("1 234,50 \u20BD", MoneyFormat.formatRubles(new BigDecimal("1234.5")));
        assertEquals("", MoneyFormat.format(null));
    }

    @Test
    public void parsesTypedAndShownAmounts() {
        assertEquals("1234.5", MoneyFormat.parseAmount("1 234,5 \u20BD"));
        assertEquals("1234.5", MoneyFormat.parseAmount("1\u00A0234,5"));
        assertEquals("1234,5", MoneyFormat.stripAmountSpaces("1 234,5"));
        assertEquals("", MoneyFormat.parseAmount(null));
        // A shown amount reads back to the same value.
        BigDecimal value = new BigDecimal("98765.43");
        assertEquals(value, new BigDecimal(MoneyFormat.parseAmount(MoneyFormat.formatRubles(value))));
    }
}
