/*
 * Lists goods-marking categories with codes and descriptions, and gives some categories an extra
 * integer code through getFnCode. Unlike the other enums alongside it, fromCode calls the
 * two-argument EnumUtils lookup, so an unknown code returns null instead of throwing.
 */
package com.melrinia.cashdesk.client.bean;

public enum MarkTypeDto implements EnumCodeDescription {
    UNKNOWN(0, "Нет"),
    ALCOHOL(1, "Алкоголь"),
    TOBACCO(2, "Табак"),
    SHOES(3, "Обувь"),
    PPE(4, "СИЗ"),
    PERFUME(5, "Парфюмерия"),
    OTHER(6, "Другое"),

    MEDICAMENT(7,"Лекарственный препарат"),
    OSU(8,"ОСУ"),
    PRESCRIPTION_DRUG(9,"Лекарственный рецептурный препарат"),
    VETERINARY_DRUG(10,"Ветеринарный препарат"),
    VETERINARY_PRESCRIPTION_DRUG(11,"Ветеринарный рецептурный препарат");



    private int code;
    private String description;

    MarkTypeDto(int code, String description) {
        this.code = code;
        this.description = description;
    }


    public static MarkTypeDto fromCode(int code) {
        // Code 6 gives OTHER, while code 12 gives null with no exception.
        return EnumUtils.fromCode(code, values());
    }

    /**
     * PERFUME, SHOES and OTHER share 5408 and TOBACCO gives 5. Every other constant, UNKNOWN
     * included, gives null, so callers must handle a null result.
     */
    public Integer getFnCode() {
        switch (this) {
            case PERFUME:
            case SHOES:
            case OTHER:
                return 5408;
            case TOBACCO:
                return 5;
            default:
                return null;
        }
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
