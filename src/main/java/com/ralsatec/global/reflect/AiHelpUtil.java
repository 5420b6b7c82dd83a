package com.ralsatec.global.reflect;

import android.app.Activity;

/**
 * Bridge to an AiHelp customer-service module. No such module is in this build, so there is no user
 * info to hand over and the bot support cannot be shown: callers then open their own help dialog.
 */
public class AiHelpUtil {

    public static void updateUserInfo(Activity activity) {
    }

    public static boolean showBotSupport() {
        return false;
    }
}
