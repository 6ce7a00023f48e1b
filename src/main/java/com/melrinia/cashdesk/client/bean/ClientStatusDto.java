/*
 * Maps each client status to an integer code and a display description, and turns a code or a
 * description back into a constant through EnumUtils. When nothing matches, EnumUtils throws
 * IllegalArgumentException with a message that includes the status type name.
 */
package com.melrinia.cashdesk.client.bean;

public enum ClientStatusDto implements EnumCodeDescription {

    PRIORITY(0, "Приоритетный клиент"),

    ACTIVE(1, "Активный"),
    BLACK_LISTED(2, "В черном списке"),
    INACTIVE(3, "Неактивный");

    private static final String ERR_MSG_TYPE = "статуса клиента";

    private final int code;
    private final String description;

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    ClientStatusDto(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public static ClientStatusDto fromCode(int code) {
        // Code 3 gives INACTIVE. An unknown code such as 7 throws, because no default is passed
        // and null return is off.
        return EnumUtils.fromCode(code, values(), ERR_MSG_TYPE);
    }

    public static ClientStatusDto fromDescription(String description) {
        // Matching ignores case, so a lower-cased description still finds its status.
        return EnumUtils.fromDescription(description, values(), ERR_MSG_TYPE, null, false);
    }

}
