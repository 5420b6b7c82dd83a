/*
 * Switches the signed-in account on the main thread: after a rate-limit check it clears the
 * pending token and login state, opens one of three login pages chosen by startPage, and records
 * the switch for analytics. Any Throwable from that sequence reaches a non-null listener as code
 * -1 with the exception message.
 */
package com.ralsatec.global.cache;

import android.app.Activity;
import android.util.Log;

import com.ralsatec.global.HgActivity;
import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConstantUtils;

public class AccountSwitcher {
    private static final String TAG = "hgsdk.d0";

    public static void switchAccount(final Activity activity, final int startPage, int switchAccountLimit, OnResultListener listener) {
        CommonUtils.runOnMainThread(activity, () -> {
            try {
                // A switch within the limiter's window is refused with code -1, and nothing is
                // reset.
                if (RateLimiter.isLimited(RateLimiter.RateAction.SWITCH)) {
                    Log.d(TAG, "invalid switch time");
                    Global.getInstance().notifyResult(listener, -1, "click too often.");
                    return;
                }
                // The token and login state are cleared before any page launch, so the new login
                // starts from empty state.
                Global.getInstance().setPreToken("");
                Global.getInstance().resetForStartLogin(activity, listener).setUnRegLoginResult(null);
                if (startPage == 1) {
                    HgActivity.launchPage(activity, 6);
                } else if (startPage == 2) {
                    HgActivity.launchWithThird(activity, 5, switchAccountLimit);
                } else if (startPage == 3) {
                    // The static login context and auto-login flag are set before page 10 is
                    // launched.
                    ConstantUtils.sLoginContext = activity;
                    ConstantUtils.sIsAutoLogin = true;
                    HgActivity.launchPage(activity, 10);
                }
                // Reached for any startPage, including values other than 1, 2 or 3, which launch
                // no page.
                DataAnalyzeUtils.switchAccount(activity);
            } catch (Throwable ex) {
                if (listener != null) {
                    Global.getInstance().notifyResult(listener, -1, ex.getMessage());
                }
                Log.d(TAG, "startSwitchAccount Error:" + ex.getMessage());
            }
        });
    }
}
