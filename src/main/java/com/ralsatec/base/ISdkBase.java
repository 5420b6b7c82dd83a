package com.ralsatec.base;

import android.app.Activity;

/**
 * A channel's general calls: init, exit, version and the extend APIs.
 */
public interface ISdkBase {
    void init(Activity activity);

    void exit(Activity activity);

    String getChannelVersion();

    boolean isChannelHasExitDialog();

    boolean callExtendApi(Activity activity, int what);

    boolean callExtendApiNew(int what, Object... params);
}
