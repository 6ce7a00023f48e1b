/*
 * BigDecimal arithmetic and parsing for money amounts. The varargs operations skip null operands
 * and round to the requested scale with HALF_UP; parsing first passes text through
 * MoneyFormat.parseAmount.
 */
package app.util;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

public abstract class MoneyMath {

  public static BigDecimal fromInt(int value) {
    // Building from a string gives a result with scale 0.
    return new BigDecimal(Integer.toString(value));
  }

  public static BigDecimal product(int scale, BigDecimal... values) {
    if (values == null || values.length == 0) {
      return null;
    }

    // A single operand comes back as it is, unscaled and possibly null; difference and sum do the
    // same.
    if (values.length == 1) {
      return values[0];
    }

    BigDecimal result = BigDecimal.ONE;

    // product(2, 1.5, 2.25, null) is 3.375, which rounds to 3.38; if every operand is null the
    // result is 1.00.
    for (BigDecimal value : values) {
      if (value != null) {
        result = result.multiply(value);
      }
    }
    return result.setScale(scale, BigDecimal.ROUND_HALF_UP);
  }

  public static BigDecimal productScaled2(BigDecimal... values) {
    return product(2, values);
  }

  public static BigDecimal parseScaled(int scale, String value) {
    return new BigDecimal(MoneyFormat.parseAmount(value)).setScale(scale, BigDecimal.ROUND_HALF_UP);
  }

  public static BigDecimal parseFixedScale(int scale, String value) {
    return new BigDecimal(MoneyFormat.parseAmount(value)).setScale(scale, BigDecimal.ROUND_HALF_UP);
  }

  public static BigDecimal parseNonBlank(String value) {
    if (CommonUtils.isEmpty2(value)) {
      return null;
    }

    // new BigDecimal throws NumberFormatException if the normalized text is not a number.
    return new BigDecimal(MoneyFormat.parseAmount(value));
  }


  public static BigDecimal parseNumeric(String value) {
    // StringUtils.isNumeric accepts only digits, so "12.5" or "-3" gives null.
    if (CommonUtils.isNotEmpty(value) && StringUtils.isNumeric(value)) {
      return new BigDecimal(MoneyFormat.parseAmount(value));
    }
    return null;
  }

  public static BigDecimal parseOrZero(int scale, String value) {
    try {
      String parsed = MoneyFormat.parseAmount(value);
      // Removing every '0' and '.' leaves nothing for text such as "0.00" or "000", which then
      // counts as zero; "12.3456" at scale 3 parses to 12.346.
      parsed = CommonUtils.isEmpty2(parsed.replaceAll("[0.]+", "")) ? null : parsed;
      return CommonUtils.isNotEmpty(parsed)
          ? parseFixedScale(scale, parsed)
          : BigDecimal.ZERO;
    } catch (NumberFormatException nfe) {
      return BigDecimal.ZERO;
    }
  }

  public static BigDecimal parseMoney(String value) {
    return parseOrZero(3, value);
  }

  public static BigDecimal difference(int scale, BigDecimal... values) {
    if (values == null || values.length == 0) {
      return null;
    }

    if (values.length == 1) {
      return values[0];
    }

    // The first operand is the minuend, so without it there is no result; difference(2, 10, 2.345,
    // null) is 7.655, which rounds to 7.66.
    if (values[0] == null) {
      return null;
    }

    BigDecimal result = values[0];
    for (int i = 1; i < values.length; i++) {
      if (values[i] != null) {
        result = result.subtract(values[i]);
      }
    }
    return result.setScale(scale, BigDecimal.ROUND_HALF_UP);
  }

  public static BigDecimal differenceScaled2(BigDecimal... values) {
    return difference(2, values);
  }

  public static BigDecimal sum(int scale, BigDecimal... values) {
    if (values == null || values.length == 0) {
      return null;
    }

    if (values.length == 1) {
      return values[0];
    }

    // If every operand is null, the result is zero at the given scale.
    BigDecimal result = BigDecimal.ZERO;
    for (BigDecimal value : values) {
      if (value != null) {
        result = result.add(value);
      }
    }
    return result.setScale(scale, BigDecimal.ROUND_HALF_UP);
  }

  public static BigDecimal sumScaled2(BigDecimal... values) {
    return sum(2, values);
  }

  public static long toMinorUnits(BigDecimal value) {
    if (value == null) {
      return 0;
    }

    // movePointLeft(-2) moves the point two places right: 12.345 becomes 1234.5, which rounds to
    // 1235.
    return value.movePointLeft(-2).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
  }

}
