package com.melrinia.cashdesk.mobile.kkt.bean.atol;

/**
 * Modes of an ATOL register and the text shown for a mode and its sub-mode.
 */
public enum SubModeType {

    SELECT(0, "Выбор"),
    REGISTRATION(1, "Регистрация"),
    REPORT_X(2, "Отчёты без гашения"),
    REPORT_Z(3, "Отчёты с гашением"),
    PROGRAMMING(4, "Программирование"),
    FN_ACCESS(5, "Доступ к ФН");

    private int mode;

    private String description;

    SubModeType(int mode, String description) {
        this.mode = mode;
        this.description = description;
    }

    /**
     * The mode's name; a sub-mode other than 0 is added in brackets. An unknown mode is shown by
     * its number.
     */
    public static String getValueByInt(int mode, int advancedMode) {
        String result = String.valueOf(mode);
        for (SubModeType item : values()) {
            if (item.mode == mode) {
                result = item.description;
                break;
            }
        }
        if (advancedMode != 0)
            result = String.format("%s (подрежим %d)", result, advancedMode);
        return result;
    }
}
