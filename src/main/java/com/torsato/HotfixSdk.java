package com.torsato;

import com.torsato.base.IFactoryBase;
import com.torsato.compat.adapter.ChannelApiAdapter;
import com.ralsatec.utils.SdkManager;

public class HotfixSdk extends com.ralsatec.HotfixSdk {

    private static volatile HotfixSdk instance;

    private HotfixSdk() {
    }

    public static HotfixSdk getInstance() {
        if (instance == null) {
            synchronized (HotfixSdk.class) {
                //如果前面释放了instance，这里就要重新New
                if (instance == null) {
                    instance = new HotfixSdk();
                }
            }
        }
        return instance;
    }

    @Override
    public void adapterChannelApi() {
        // The adapter is only installed when no channel API is set yet, so one set earlier is
        // never replaced. The factory must implement IFactoryBase, or the cast throws
        // ClassCastException.
        if(SdkManager.getInstance().getChannelApi() == null) {
            SdkManager.getInstance().setChannelApi(new ChannelApiAdapter((IFactoryBase) SdkManager.getInstance().getFactory()));
        }
    }
}
