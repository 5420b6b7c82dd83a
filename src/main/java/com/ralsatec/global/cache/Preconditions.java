/*
 * Static guards that throw IllegalStateException when a condition is false or a value is null, and
 * otherwise return quietly or pass the value through.
 */
package com.ralsatec.global.cache;

public class Preconditions {
    public Preconditions() {
        super();
        return;
    }

    public static void checkState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
        return;
    }

    public static <T> T checkNotNull(T value, String name) {
        if (value == null) {
            throw new IllegalStateException((name + " is null"));
        }
        return value;
    }
}
