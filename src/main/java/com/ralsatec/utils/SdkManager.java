package com.ralsatec.utils;

import android.app.Activity;
import android.content.Context;

import com.ralsatec.base.IFactoryBase;
import com.ralsatec.bean.RoleInfo;

import java.lang.ref.WeakReference;

/**
 * Holds the channel factory that the Application created, the channel API installed over it, the
 * current role and the server's pay-route switch.
 */
public class SdkManager {
    private static volatile SdkManager instance;

    private Object factory;
    private IFactoryBase channelApi;
    private RoleInfo currentRole;
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private SwitchPayInfo switchPayInfo;

    public static SdkManager getInstance() {
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null) {
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }

    public Object getFactory() {
        return factory;
    }

    public void setFactory(Object factory) {
        this.factory = factory;
    }

    public IFactoryBase getChannelApi() {
        return channelApi;
    }

    public void setChannelApi(IFactoryBase channelApi) {
        this.channelApi = channelApi;
    }

    /** The installed channel API, else the factory itself when it is one. */
    public IFactoryBase getFactoryBase() {
        if (channelApi != null) {
            return channelApi;
        }
        return factory instanceof IFactoryBase ? (IFactoryBase) factory : null;
    }

    public RoleInfo getCurrentRole() {
        return currentRole;
    }

    public void setCurrentRole(RoleInfo role) {
        currentRole = role;
    }

    public void attachActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public boolean isUrlConvertEnabled() {
        return "true".equals(SdkConfig.getInstance().getProperty("url_convert"));
    }

    /** A hop host stored by an earlier run. */
    public String getString(String key) {
        Activity current = activity.get();
        if (current == null || key == null || key.isEmpty()) {
            return "";
        }
        return current.getSharedPreferences("frame_sdk", Context.MODE_PRIVATE).getString(key, "");
    }

    /** The server asks the game to pay by another route when its order answer carries a tip. */
    public boolean shouldSwitchPay() {
        return switchPayInfo != null;
    }

    public SwitchPayInfo getSwitchPayInfo() {
        return switchPayInfo;
    }

    public void setSwitchPayInfo(SwitchPayInfo switchPayInfo) {
        this.switchPayInfo = switchPayInfo;
    }

    public static class SwitchPayInfo {
        private final String tip;

        public SwitchPayInfo(String tip) {
            this.tip = tip;
        }

        public String getTip() {
            return tip;
        }
    }
}
