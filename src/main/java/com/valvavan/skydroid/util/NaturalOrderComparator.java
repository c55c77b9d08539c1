/*
 * Walks both strings with separate indices. Where both hold a digit, the whole digit runs are
 * compared as numbers: leading zeros are stripped, then the runs are compared by length, then
 * digit by digit. Runs of any length therefore never overflow.
 */
package com.valvavan.skydroid.util;

import java.util.Comparator;

/**
 * Compares strings in natural order: runs of digits compare by their numeric value ("Vol 2" before
 * "Vol 10"), other characters compare case-insensitively.
 */
public final class NaturalOrderComparator implements Comparator<String> {

    public static final NaturalOrderComparator INSTANCE = new NaturalOrderComparator();

    private NaturalOrderComparator() {
    }

    @Override
    public int compare(String left, String right) {
        int i = 0, j = 0;
        while (i < left.length() && j < right.length()) {
            char a = left.charAt(i);
            char b = right.charAt(j);
            if (Character.isDigit(a) && Character.isDigit(b)) {
                int endA = i, endB = j;
                while (endA < left.length() && Character.isDigit(left.charAt(endA))) endA++;
                while (endB < right.length() && Character.isDigit(right.charAt(endB))) endB++;
                String numA = stripZeros(left.substring(i, endA));
                String numB = stripZeros(right.substring(j, endB));
                // A longer stripped run is the larger number: "10" against "2" returns 2 - 1 = 1.
                if (numA.length() != numB.length()) return numA.length() - numB.length();
                int cmp = numA.compareTo(numB);
                if (cmp != 0) return cmp;
                i = endA;
                j = endB;
            } else {
                int cmp = Character.compare(Character.toLowerCase(a), Character.toLowerCase(b));
                if (cmp != 0) return cmp;
                i++;
                j++;
            }
        }
        // Whatever is left decides: "a1" against "a1b" gives 0 - 1, so the shorter comes first,
        // while "x007" and "x7" end together and compare equal.
        return (left.length() - i) - (right.length() - j);
    }

    /**
     * Keeps the last digit, so "000" becomes "0".
     */
    private static String stripZeros(String digits) {
        int k = 0;
        while (k < digits.length() - 1 && digits.charAt(k) == '0') k++;
        return digits.substring(k);
    }
}
