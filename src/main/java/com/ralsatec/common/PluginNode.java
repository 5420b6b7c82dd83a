package com.ralsatec.common;

/**
 * The points of the framework's flow where plug-ins may hook in.
 */
public enum PluginNode {
    BEFORE_CHANNEL_PAY
}
