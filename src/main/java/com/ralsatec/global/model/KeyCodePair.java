/*
 * Serializable key and code pair whose equality treats null and empty strings as the same value.
 */
package com.ralsatec.global.model;

import androidx.annotation.Nullable;

import java.io.Serializable;

public class KeyCodePair implements Serializable {

    String code;

    String key;

    public String getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }

    /**
     * Each field matches when both strings are equal, or when both are null or empty. Example:
     * create("a", null) equals create("a", "") is true, but create("a", "x") against create("a",
     * "") is false, since a non-empty code on one side must equal the other side's code.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof KeyCodePair) {
            KeyCodePair another = (KeyCodePair) obj;
            boolean codeEquals = false;
            if (another.code != null && !another.code.isEmpty()) {
                codeEquals = another.code.equals(this.code);
            } else if (code == null || code.isEmpty()) {
                codeEquals = true;
            }
            boolean keyEquals = false;
            if (another.key != null && !another.key.isEmpty()) {
                keyEquals = another.key.equals(this.key);
            } else if (key == null || key.isEmpty()) {
                keyEquals = true;
            }
            return codeEquals && keyEquals;
        }
        // Reached only for objects that are not a KeyCodePair; Object.equals then returns false,
        // because the same-object case has already returned.
        return super.equals(obj);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public static KeyCodePair create(String key, String code) {
        KeyCodePair m = new KeyCodePair();
        m.setKey(key);
        m.setCode(code);
        return m;
    }
}
