/*
 * Singleton that records whether the app runs in PC mode, read from manifest meta-data by
 * detectPcMode. It also holds mode name and config key and value strings set through chained
 * setters.
 */
package com.ralsatec.global.pc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralsatec.global.SDKManager;

public class PcModeChecker {
    /**
     * Defaults to false and stays unchanged when the app has no meta-data bundle.
     */
    private boolean pcMode = false;
    private String modeName = "";
    private String configKey = "";
    private String configValue = "";

    private PcModeChecker() {

    }

    public String getConfigKey() {
        return configKey;
    }

    /**
     * Reads the manifest meta-data "com.ralsatec.mode.pc". Any exception is caught and logged, and
     * pcMode keeps its previous value. Turning PC mode on also enables the one-UI login model in
     * the SDK config.
     */
    public void detectPcMode(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                Object value = appInfo.metaData.get("com.ralsatec.mode.pc");
                // The meta-data value's text is compared with "true" case-sensitively; a boolean
                // meta-data value of true prints as "true" and matches. A missing entry makes
                // value null, so toString throws and control goes to the catch.
                pcMode = value.toString().equals("true");
                if (pcMode) {
                    SDKManager.getConfig().setEnableLoginModelOneUi(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("GooglePC", "this mode is Google pc:" + pcMode);
    }

    public static PcModeChecker getInstance() {
        return SingletonHolder.instance;
    }


    public boolean isPcMode() {
        return pcMode;
    }

    /**
     * The holder class loads on the first getInstance call, so the instance is built lazily, once,
     * under the JVM's class-initialization lock.
     */
    private static class SingletonHolder {
        private static final PcModeChecker instance = new PcModeChecker();

    }

    /**
     * The setters return this so calls can be chained.
     */
    public PcModeChecker setModeName(String modeName) {
        this.modeName = modeName;
        return this;
    }

    public PcModeChecker setConfigKey(String configKey) {
        this.configKey = configKey;
        return this;
    }

    public PcModeChecker setConfigValue(String configValue) {
        this.configValue = configValue;
        return this;
    }
}
