// Stand-in for PayPal's page that the Braintree SDK opens: no PayPal account can be reached, so the player leaves it at
// once, with nothing paid.
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Bundle;

public class StandInPayPalActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
