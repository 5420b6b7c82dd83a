package com.ralsatec;

import android.app.Application;
import android.content.Context;

/**
 * The Application that a game declares (or extends) to start the framework; see HotfixSdk.
 */
public class SdkApplication extends Application {
    private final HotfixSdk sdk = new HotfixSdk() {
        @Override
        public void adapterChannelApi() {
            SdkApplication.this.adapterChannelApi();
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sdk.onAttachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sdk.onCreate(this);
    }

    public void adapterChannelApi() {
        new HotfixSdk().adapterChannelApi();
    }
}
