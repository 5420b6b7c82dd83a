/*
 * Builds a dialog by reflection from its class, applies the shared back-key and close-button
 * options from Params, shows it and returns it, or returns null after logging when any step
 * throws.
 */
package com.ralsatec.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.ralsatec.error.ErrorUtils;
import com.ralsatec.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the framework's dialogs. A dialog class takes (Activity, Params); the keys key_show_back (the
 * back key closes it) and key_show_close (a close button) hold for all of them.
 */
public class DialogHelper {
    public static Params newParams() {
        return new Params();
    }

    public static Dialog showDialog(Activity activity, Class<? extends Dialog> dialogClass, Params params) {
        try {
            // getConstructor finds only a public (Activity, Params) constructor; a class without
            // one lands in the catch and yields null.
            Dialog dialog = dialogClass.getConstructor(Activity.class, Params.class).newInstance(activity, params);
            dialog.setCancelable(params.getBoolean("key_show_back"));
            View close = dialog.findViewById(ResourceUtils.getId(activity, "hu_dialog_close"));
            if (close != null) {
                // The close button is optional per layout; it stays hidden unless key_show_close
                // holds Boolean true.
                close.setVisibility(params.getBoolean("key_show_close") ? View.VISIBLE : View.GONE);
                close.setOnClickListener(v -> dialog.dismiss());
            }
            dialog.show();
            return dialog;
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return null;
        }
    }

    public static class Params {
        private final Map<String, Object> values = new HashMap<>();

        public Params put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Object get(String key) {
            return values.get(key);
        }

        public String getString(String key) {
            Object value = values.get(key);
            // A missing or null value gives "", anything else its String.valueOf form, e.g. the
            // Integer 5 gives "5".
            return value == null ? "" : String.valueOf(value);
        }

        public boolean getBoolean(String key) {
            // Only a stored Boolean.TRUE counts: a missing key, false or the string "true" all
            // give false.
            return Boolean.TRUE.equals(values.get(key));
        }
    }
}
