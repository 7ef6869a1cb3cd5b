/*
 * Turns possibly missing money values into display text, putting a fixed two-decimal zero in place
 * of anything absent.
 */
package com.lanmevex.utils;

import java.math.BigDecimal;

/**
 * Money values that may be missing, as text: a missing amount is "0.00".
 */
public class EmptyUtils {

    private static final String ZERO = "0.00";

    public static String checkEmptyToString(BigDecimal value) {
        // A present value keeps its own scale: 12.5 gives "12.5", and only null gets two decimals.
        return value == null ? ZERO : value.toString();
    }

    public static String checkNullToEmptyStr(String value) {
        // Only null is replaced here; an empty or blank text comes back unchanged.
        return value == null ? ZERO : value;
    }

    /**
     * Also an empty or blank text counts as missing.
     */
    public static String checkNumToEmptyStr(String value) {
        return value == null || value.trim().length() == 0 ? ZERO : value;
    }
}
