package com.ralsatec.base;

import android.os.Handler;

/**
 * Handlers that receive the channel's results as messages (codes in EventHelper).
 */
public interface ISdkListener {
    Handler getInitListener();

    Handler getExitListener();

    Handler getLoginListener();

    Handler getSwitchAccountListener();

    Handler getLogoutListener();

    Handler getPayListener();

    Handler getKickListener();

    Handler getAccountDeleteListener();

    Handler getExtendListener();
}
