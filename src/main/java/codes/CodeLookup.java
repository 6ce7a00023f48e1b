package codes;

/**
 * Finds a Coded value by its code, e.g. among the constants of an enum.
 */
public final class CodeLookup {

    private CodeLookup() {
    }

    /**
     * Returns the first value whose code equals the given one, or null when none matches or the
     * code is null. The comparison is exact and case-sensitive.
     */
    public static Coded find(Coded[] values, String code) {
        if (code == null) return null;
        for (Coded value : values) {
            if (code.equals(value.getCode())) return value;
        }
        return null;
    }
}
