// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here), under the names the pay code calls it by: a_2 = PayPalClient, z = setListener, B = tokenizePayPalAccount.
// No PayPal account can be reached: every tokenize answers that the user cancelled, so nothing is paid.
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.flatten.hierarchy.m3.b2;
import com.flatten.hierarchy.m3.u;
import com.flatten.hierarchy.m3.y2;

public class a_2 {
    private b2 listener;

    public a_2(FragmentActivity activity, u client) {
    }

    public void z(b2 listener) {
        this.listener = listener;
    }

    public void B(FragmentActivity activity, PayPalRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onPayPalFailure(new y2("User canceled PayPal."));
        });
    }
}
