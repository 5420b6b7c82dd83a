// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here).
// No fraud service can be reached: the device data is a fixed description of this device, made locally.
package com.braintreepayments.api;

import android.content.Context;
import android.os.Build;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class DataCollector {
    private final BraintreeClient client;

    public DataCollector(BraintreeClient client) {
        this.client = client;
    }

    public void collectDeviceData(Context context, Function2<String, Exception, Unit> callback) {
        callback.invoke("{\"device\":\"" + Build.MODEL + "\",\"package\":\"" + context.getPackageName() + "\"}", null);
    }
}
