package com.ralsatec.global.callback;

/**
 * Marks the SDK's own host activities (HgActivity): DialogStack and ActivityPageStack finish such
 * an activity when its last dialog or page closes.
 */
public interface ActivityCallback {
}
