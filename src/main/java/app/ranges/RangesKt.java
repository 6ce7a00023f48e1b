package app.ranges;

/**
 * Exposes the range helpers of RangesKtBase as public static methods, each passing its arguments
 * unchanged and returning the base result.
 */
public abstract class RangesKt extends RangesKtBase {

  public static int minInt(int a, int b) {
    return RangesKtBase.minInt(a, b);
  }

  public static int maxInt(int a, int b) {
    return RangesKtBase.maxInt(a, b);
  }

  public static long minLong(long a, long b) {
    return RangesKtBase.minLong(a, b);
  }

  public static int clampInt(int value, int min, int max) {
    return RangesKtBase.clampInt(value, min, max);
  }

  public static IntRange intRange(int start, int endInclusive) {
    return RangesKtBase.intRange(start, endInclusive);
  }

  /**
   * Passes receiver and step through as given, with no check of its own on step.
   */
  public static IntRange stepProgression(IntRange receiver, int step) {
    return RangesKtBase.stepProgression(receiver, step);
  }

  public static IntProgression intProgression(int start, int endExclusive) {
    return RangesKtBase.intProgression(start, endExclusive);
  }
}
