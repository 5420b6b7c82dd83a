// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here).
// No PayPal account can be reached: tokenize opens PayPal's page (StandInPayPalActivity, which is left at once), and once
// the activity is back from it (paused, then resumed) the listener hears that the user cancelled, so nothing is paid.
package com.braintreepayments.api;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;


public class PayPalClient {
    private PayPalListener listener;
    /** 0: no PayPal page open; 1: opened; 2: left the activity for it. */
    private int page;

    public PayPalClient(FragmentActivity activity, BraintreeClient client) {
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_PAUSE && page == 1) {
                page = 2;
            } else if (event == Lifecycle.Event.ON_RESUME && page == 2) {
                page = 0;
                if (listener != null) listener.onPayPalFailure(new UserCanceledException("User canceled PayPal."));
            }
        });
    }

    public void setListener(PayPalListener listener) {
        this.listener = listener;
    }

    public void tokenizePayPalAccount(FragmentActivity activity, PayPalRequest request) {
        page = 1;
        activity.startActivity(new Intent(activity, StandInPayPalActivity.class));
    }
}
