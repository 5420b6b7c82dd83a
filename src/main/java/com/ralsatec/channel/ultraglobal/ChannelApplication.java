/*
 * Boots the channel SDKs when the process starts. onCreate initializes payment, vendor, analytics
 * and language support from custom parameters, then applies the configuration and sends the
 * network init request. attachBaseContext first swaps in a resource-adjusted context.
 */
package com.ralsatec.channel.ultraglobal;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.ralsatec.RalsaTec;
import com.ralsatec.global.SDKManager;

public class ChannelApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SDKManager.initMtsSdk(this, RalsaTec.getInstance().getCustomParams("global_mts_pay_app_id"));
        SDKManager.initVivoSdk(this, RalsaTec.getInstance().getCustomParams("global_vivo_id"));
        SDKManager.initOppoSdk(this, RalsaTec.getInstance().getCustomParams("global_oppo_id"));
        SDKManager.startAnalyze(this, RalsaTec.getInstance().getCustomParams("global_data_server_address"));
        SDKManager.setMarketOnTrackEventListener(this);
        SDKManager.initLanguageConfig(getApplicationContext());
        //only for demo
        if (!ConfigUtils.isSampleDemo(this)) {
            ConfigUtils.setConfiguration(this);
            // network-configuration 初始化网络请求
            SDKManager.doNetworkInitRequest(this);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        try {
            // If wrapping the context throws, the unwrapped one is attached so the app still gets
            // a base context.
            super.attachBaseContext(attachBase(context));
        } catch (Throwable ex) {
            // fall back to the original context
            super.attachBaseContext(context);
        }
        // Receives the original context, not the one returned by attachBase.
        SDKManager.initAGConnect(context);
    }

    /**
     * attach base context
     *
     * @param context context
     * @return context
     */
    public Context attachBase(Context context) {
        // Below Android N (API 24) the context is returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return SDKManager.updateResources(context);
        }
        return context;
    }
}
