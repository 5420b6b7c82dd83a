/*
 * Static predicates that test whether an integer code equals 4, 1 or 3.
 */
package com.ralsatec.global.dialog;

public class CodeChecks {
    public static boolean isTypeFour(int i) {
        return i == 4;
    }

    public static boolean isTypeOne(int i) {
        return i == 1;
    }

    public static boolean isTypeThree(int i) {
        return i == 3;
    }
}
