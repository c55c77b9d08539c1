package ly.img.android.sdk.utils;

import java.math.BigDecimal;

/*
 * Stand-in for the photo-editor SDK's Is (the SDK core is not served).
 * Readable number comparisons: Is.value(a).lessThan(b). Values are compared exactly as BigDecimal.
 */
public class Is {

    /** A number to compare. */
    public static class Comparison {
        private final BigDecimal value;

        Comparison(BigDecimal value) {
            this.value = value;
        }

        public boolean equalTo(Object other) {
            return value.compareTo(toDecimal(other)) == 0;
        }

        public boolean notEqualTo(Object other) {
            return !equalTo(other);
        }

        public boolean lessThan(Object other) {
            return value.compareTo(toDecimal(other)) < 0;
        }

        public boolean lessOrEqual(Object other) {
            return value.compareTo(toDecimal(other)) <= 0;
        }

        public boolean greaterThan(Object other) {
            return value.compareTo(toDecimal(other)) > 0;
        }

        public boolean greaterOrEqual(Object other) {
            return value.compareTo(toDecimal(other)) >= 0;
        }
    }

    public static Comparison value(Object value) {
        return new Comparison(toDecimal(value));
    }

    public static Comparison value(double value) {
        return new Comparison(toDecimal(value));
    }

    public static Comparison that(Object value) {
        return value(value);
    }

    public static Comparison that(double value) {
        return value(value);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(((Number) value).doubleValue());
        }
        throw new IllegalArgumentException("Not a number: " + value);
    }
}
