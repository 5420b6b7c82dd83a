/*
 * Shows text briefly and tells an optional listener when it is gone. A live Activity gets a Dialog
 * built from the SDK's toast layout, which a main-looper timer closes after SHOW_MILLIS; any other
 * context falls back to a platform Toast.
 */
package com.ralsatec.global.toast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.utils.ResUtils;

/**
 * A message shown for two seconds in the SDK's toast layout (hg_sdk_custorm_toast_layout, text view
 * diary_toast_tv), above the SDK's dialogs; the listener is told when it is gone.
 */
public final class DialogToast {
    private static final long SHOW_MILLIS = 2000;

    private DialogToast() {
    }

    public static void show(Context context, CharSequence text) {
        show(context, text, null);
    }

    public static void show(Context context, CharSequence text, final OnResultListener listener) {
        // A Dialog needs a running Activity window, so other contexts and finishing activities
        // take the Toast path, and there the listener is told at once rather than after the toast
        // disappears.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onResult(new Intent());
            }
            return;
        }
        final Dialog dialog = new Dialog(context);
        View view = View.inflate(context, ResUtils.id(context, "hg_sdk_custorm_toast_layout", "layout"), null);
        ((TextView) view.findViewById(ResUtils.id(context, "diary_toast_tv", "id"))).setText(text);
        dialog.setContentView(view);
        // Fires on any dismissal, whether by the timer or by the user.
        dialog.setOnDismissListener(d -> {
            if (listener != null) {
                listener.onResult(new Intent());
            }
        });
        dialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The user may already have closed the dialog within the two seconds.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }, SHOW_MILLIS);
    }
}
