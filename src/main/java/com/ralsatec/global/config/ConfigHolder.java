/*
 * Keeps one process-wide Config in a static field and reads its fields with fallbacks. The four
 * string getters return "" and getThirdConfig returns an empty map when no config has been set or
 * the value is empty. setConfig must run before the getters can return real values.
 */
package com.ralsatec.global.config;

import android.text.TextUtils;

import com.ralsatec.global.Config;

import java.util.HashMap;
import java.util.Map;

public class ConfigHolder {
    private static Config config;

    public  static void setConfig(Config config){
        ConfigHolder.config = config;
    }

    public static String getGameId(){
        return config != null && !TextUtils.isEmpty(config.getGameId()) ? config.getGameId() : "";
    }

    public static String getProductCode(){
        return config != null && !TextUtils.isEmpty(config.getProductCode()) ? config.getProductCode() : "";
    }

    public static String getProductKey(){
        return config != null && !TextUtils.isEmpty(config.getProductKey()) ? config.getProductKey() : "";
    }

    public static String getProjectId(){
        return config != null && !TextUtils.isEmpty(config.getProjectId()) ? config.getProjectId() : "";
    }

    public static Map<String,Object> getThirdConfig(){
        // When no config is set, each call returns a new empty HashMap, so entries put into it are
        // not kept.
        return config == null ? new HashMap<String,Object>() : config.getThirdConfig();
    }

    /**
     * Unlike the other getters, this returns null until setConfig has been called.
     */
    public static Config getConfig(){
        return config;
    }

}
