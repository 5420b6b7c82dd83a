package com.ralsatec.common;

import android.util.Log;

/**
 * Calls the plug-ins hooked at a node of the flow; this build ships none, so a node is only logged.
 */
public class PluginUtils {
    private static final PluginUtils instance = new PluginUtils();

    public static PluginUtils getInstance() {
        return instance;
    }

    public void invokePlugin(PluginNode node, Object... args) {
        Log.d("frameLib.plugin", "node " + node + " with " + args.length + " args");
    }
}
