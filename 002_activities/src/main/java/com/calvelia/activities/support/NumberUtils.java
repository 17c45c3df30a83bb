package com.calvelia.activities.support;

public final class NumberUtils {

    /** Digits only, at least one */
    public static boolean isNumeric(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static int valueOrDefault(Integer value, int fallback) {
        return value == null ? fallback : value;
    }
}
