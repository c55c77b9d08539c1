/*
 * Each value type has a strict converter and an Or wrapper that turns IllegalArgumentException
 * into the default. The int and float forms go through long and double, and toBoolean falls back
 * to toLong, so they accept the same inputs.
 */
package com.valvavan.core;

/**
 * Conversions of dictionary values. The plain forms throw IllegalArgumentException for a missing
 * (null) or non-convertible value; the Or forms return the default instead. Numbers convert with
 * Java's narrowing rules, Booleans count as 1 and 0, and numeric strings are parsed.
 */
final class ValueConverter {

    private ValueConverter() {
    }

    /**
     * Null, or any other type, falls through every instanceof test to the final throw. Examples:
     * 2.9 gives 2, true gives 1, "42" gives 42, and "4.2" fails to parse and throws.
     */
    static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        } else if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                // The parse error is wrapped so that callers, and the Or forms, need only catch
                // IllegalArgumentException.
                throw new IllegalArgumentException("not a long: " + value, e);
            }
        }
        throw new IllegalArgumentException("not a long: " + value);
    }

    static long toLongOr(Object value, long defaultValue) {
        try {
            return toLong(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    static int toInt(Object value) {
        // Narrowing cast with no range check: 4294967297L (2^32 + 1) becomes 1.
        return (int) toLong(value);
    }

    static int toIntOr(Object value, int defaultValue) {
        try {
            return toInt(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1.0 : 0.0;
        } else if (value instanceof String) {
            try {
                // Double.parseDouble also accepts forms such as "NaN", "Infinity" and "1e3".
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a double: " + value, e);
            }
        }
        throw new IllegalArgumentException("not a double: " + value);
    }

    static double toDoubleOr(Object value, double defaultValue) {
        try {
            return toDouble(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    static float toFloat(Object value) {
        // Doubles beyond float range become infinity, so 1e40 gives Float.POSITIVE_INFINITY.
        return (float) toDouble(value);
    }

    static float toFloatOr(Object value, float defaultValue) {
        try {
            return toFloat(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            String s = (String) value;
            // Only the words true and false, in any case, are read as booleans; other strings go
            // to toLong, so "1" is true, "0" is false and "yes" throws.
            if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                return Boolean.parseBoolean(s);
            }
        }
        // Numbers are true when their long value is nonzero, so 0.5 truncates to 0 and is false.
        return toLong(value) != 0L;
    }

    static boolean toBooleanOr(Object value, boolean defaultValue) {
        try {
            return toBoolean(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    static String toStringValue(Object value) {
        // Null is the one value rejected; any other object converts through toString.
        if (value == null) {
            throw new IllegalArgumentException("value is missing");
        }
        return value instanceof String ? (String) value : value.toString();
    }
}
