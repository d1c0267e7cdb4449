package com.jalrenor.onemodel.sdk.graphql.schema.types;

import java.util.Objects;

/**
 * Wire format used by {@link DateScalar#COERCING} when the SDL field declares
 * {@code @dateFormat(format:)}. The wire values match the enum names given as the directive
 * argument.
 *
 * <p>{@link #ISO8601} is the default for fields without the directive.
 */
public enum DateFormat {
    /**
     * Wire values equal the constant names, so fromWireValue accepts the same text as valueOf.
     */
    ISO8601("ISO8601"),
    ISO8601_DATE_ONLY("ISO8601_DATE_ONLY"),
    DD_MMM_YYYY("DD_MMM_YYYY");

    private final String wireValue;

    DateFormat(String wireValue) {
        this.wireValue = wireValue;
    }

    public String wireValue() {
        return wireValue;
    }

    /**
     * Exact, case-sensitive match; null throws NullPointerException and an unknown value throws
     * IllegalArgumentException.
     */
    public static DateFormat fromWireValue(String wireValue) {
        Objects.requireNonNull(wireValue, "wireValue");
        for (DateFormat format : values()) {
            if (format.wireValue.equals(wireValue)) {
                return format;
            }
        }
        throw new IllegalArgumentException("Unknown DateFormat wire value: " + wireValue);
    }
}
