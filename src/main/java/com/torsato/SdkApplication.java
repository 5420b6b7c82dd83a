package com.torsato;

import android.content.Context;

import com.torsato.base.IFactoryBase;
import com.torsato.compat.adapter.ChannelApiAdapter;
import com.ralsatec.utils.SdkManager;

public class SdkApplication extends com.ralsatec.SdkApplication {
    @Override
    public void adapterChannelApi() {
        // This is the same guard and cast as HotfixSdk.adapterChannelApi. Keep the two in step,
        // because either one may run first.
        if(SdkManager.getInstance().getChannelApi() == null) {
            SdkManager.getInstance().setChannelApi(new ChannelApiAdapter((IFactoryBase) SdkManager.getInstance().getFactory()));
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
