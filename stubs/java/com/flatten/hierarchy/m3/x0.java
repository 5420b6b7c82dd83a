// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here), under the names the pay code calls it by: x0 = DataCollector, d = collectDeviceData.
// No fraud service can be reached: the device data is a fixed description of this device, made locally.
package com.flatten.hierarchy.m3;

import android.content.Context;
import android.os.Build;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class x0 {
    private final u client;

    public x0(u client) {
        this.client = client;
    }

    public void d(Context context, Function2<String, Exception, Unit> callback) {
        callback.invoke("{\"device\":\"" + Build.MODEL + "\",\"package\":\"" + context.getPackageName() + "\"}", null);
    }
}
