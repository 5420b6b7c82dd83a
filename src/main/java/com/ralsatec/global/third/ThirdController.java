/*
 * Routes login, pay and share requests for third-party channels through one controller per
 * Activity, kept in a static map keyed by that Activity. The static login, pay and share entry
 * points create the controller on first use. The lifecycle forwards (activity result, new intent,
 * resume, permission result) only reach a controller that already exists. Each controller builds
 * at most one channel instance per ThirdChannel through ThirdFactory and remembers the last one
 * used as curIThird, which is the only instance that receives forwarded callbacks.
 * onDestroy(Activity) drops the map entry and destroys every cached channel instance.
 */
package com.ralsatec.global.third;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.factory.ThirdFactory;
import com.ralsatec.global.third.interfaces.IThird;
import com.ralsatec.global.third.interfaces.IThirdController;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.third.interfaces.OnShareListener;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class ThirdController implements IThirdController {

    /**
     * activity与controller一一对应
     */
    private final static Map<Activity, IThirdController> thirdControllerHashMap = new HashMap<>();


    /**
     * With no activity, the listener (if any) gets onLoginFailed with a null message, and no
     * controller is created and nothing is tracked.
     */
    public static void loginThird(Activity activity, ThirdChannel thirdChannel, OnLoginListener listener) {
        if (activity == null) {
            if (listener != null) {
                listener.onLoginFailed(thirdChannel,null);
            }
            return;
        }
        IThirdController thirdController = thirdControllerHashMap.get(activity);
        if (thirdController == null) {
            thirdController = new ThirdController(activity);
            thirdControllerHashMap.put(activity, thirdController);
        }
        // The analytics call uses the channel tag and runs for every login request, even when the
        // channel instance later fails to be created.
        DataAnalyzeUtils.callChooseLoginType(activity,"1",thirdChannel.getTag(),"0");
        thirdController.login(thirdChannel, listener);
    }
    /**
     * Uses the same lookup-or-create pattern as loginThird but makes no analytics call; a null
     * activity reports onPayFailed with a null message.
     */
    public static void payThird(Activity activity, ThirdChannel thirdChannel, OrderResult orderResult, OnPayListener listener) {
        if(activity == null) {
            if  (listener != null) {
                listener.onPayFailed(thirdChannel,null);
            }
            return;
        }
        IThirdController thirdController = thirdControllerHashMap.get(activity);
        if (thirdController == null) {
            thirdController = new ThirdController(activity);
            thirdControllerHashMap.put(activity, thirdController);
        }
        thirdController.pay(thirdChannel, orderResult, listener);
    }

    /**
     * Uses the same lookup-or-create pattern; a null activity reports onShareFailed with a null
     * message.
     */
    public static void shareThird(Activity activity, ThirdChannel thirdChannel,OnShareListener listener) {
        if(activity == null) {
            if(listener != null) {
                listener.onShareFailed(thirdChannel,null);
            }
            return;
        }
        IThirdController thirdController = thirdControllerHashMap.get(activity);
        if  (thirdController == null) {
            thirdController = new ThirdController(activity);
            thirdControllerHashMap.put(activity, thirdController);
        }
        thirdController.share(thirdChannel, listener);
    }

    /**
     * Lifecycle forwards never create a controller, so if no login, pay or share has run for this
     * activity the call is dropped.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity == null) {
            return;
        }
        IThirdController thirdController = thirdControllerHashMap.get(activity);
        if (thirdController != null) {
            thirdController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The controller is removed from the map on destroy and its cached channel instances are
     * released, so a later call on the same activity creates them again.
     */
    public static void onDestroy(Activity activity) {
        if (activity == null) {
            return;
        }
        // remove both detaches and returns the controller, so later static calls for this activity
        // start with a fresh controller while the old one is torn down.
        IThirdController thirdController = thirdControllerHashMap.remove(activity);
        if (thirdController != null) {
            thirdController.onDestroy();
        }
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        if (activity == null) {
            return;
        }
        IThirdController thirdController = thirdControllerHashMap.get(activity);
        if (thirdController != null) {
            thirdController.onNewIntent(intent);
        }
    }

    public static void onPause(Activity activity) {
        if (activity == null) {
            return;
        }
        IThirdController thirdController = thirdControllerHashMap.get(activity);
        if (thirdController != null) {
            thirdController.onPause();
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (activity == null) {
            return;
        }
        IThirdController thirdController = thirdControllerHashMap.get(activity);
        if (thirdController != null) {
            thirdController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void onResume(Activity activity) {
        if (activity == null) {
            return;
        }
        IThirdController thirdController = thirdControllerHashMap.get(activity);
        if (thirdController != null) {
            thirdController.onResume();
        }
    }

    /**
     * Passed to ThirdFactory for every channel instance this controller creates.
     */
    private Activity mActivity;
    /**
     * One cached instance per channel; a key mapped to null marks a channel whose factory call
     * returned null.
     */
    private final Map<ThirdChannel, IThird> thirdChannelIThirdMap = new HashMap<>();
    /**
     * The channel instance last selected by login, pay or share; lifecycle callbacks go only to
     * it, so switching channels stops forwarding to the previous one.
     */
    private IThird curIThird = null;

    public ThirdController(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * If the key is cached, the stored instance is reused. For example, a first login on a channel
     * whose factory returns null reports onLoginFailed and stores null; a second login finds the
     * key, reads null and fails again without calling the factory. The listener is invoked without
     * a null check.
     */
    @Override
    public void login(ThirdChannel thirdChannel, OnLoginListener listener) {

        if (thirdChannelIThirdMap.containsKey(thirdChannel)) {
            curIThird = thirdChannelIThirdMap.get(thirdChannel);
            if (curIThird == null) {
                listener.onLoginFailed(thirdChannel, null);
                return;
            }
            curIThird.login(listener);
            return;
        }
        // New instances receive the third-party config from Global; the map entry is written after
        // login has started, and also when creation failed.
        curIThird = ThirdFactory.createThird(mActivity, thirdChannel,Global.getInstance().getThirdConfig());
        if (curIThird == null) {
            listener.onLoginFailed(thirdChannel, null);
        } else {
            curIThird.login(listener);
        }
        thirdChannelIThirdMap.put(thirdChannel, curIThird);
    }

    /**
     * Works like login, with the same cache, null-entry failure and factory path, then passes
     * orderResult to the channel's pay.
     */
    @Override
    public void pay(ThirdChannel thirdChannel, OrderResult orderResult, OnPayListener listener) {
        Logger.d("thirdController...pay..thirdChannel.."+thirdChannel.getTag());
        if (thirdChannelIThirdMap.containsKey(thirdChannel)) {
            curIThird = thirdChannelIThirdMap.get(thirdChannel);
            if (curIThird == null) {
                listener.onPayFailed(thirdChannel, null);
                return;
            }
            curIThird.pay(orderResult, listener);
            return;
        }
        curIThird = ThirdFactory.createThird(mActivity, thirdChannel,Global.getInstance().getThirdConfig());
        if (curIThird == null) {
            listener.onPayFailed(thirdChannel,null);
        } else {
            curIThird.pay(orderResult, listener);
        }
        thirdChannelIThirdMap.put(thirdChannel, curIThird);
    }

    /**
     * Works like login, with the same cache, null-entry failure and factory path, then starts the
     * channel's share.
     */
    @Override
    public void share(ThirdChannel thirdChannel, OnShareListener listener) {
        Logger.d("thirdController...share..thirdChannel.."+thirdChannel.getTag());
        if (thirdChannelIThirdMap.containsKey(thirdChannel)) {
            curIThird = thirdChannelIThirdMap.get(thirdChannel);
            if (curIThird == null) {
                listener.onShareFailed(thirdChannel, null);
                return;
            } 
            curIThird.share(listener);
            return;
        }
        curIThird = ThirdFactory.createThird(mActivity, thirdChannel,Global.getInstance().getThirdConfig());
        if (curIThird == null) {
            listener.onShareFailed(thirdChannel,null);
        } else {
            curIThird.share(listener);
        }
        thirdChannelIThirdMap.put(thirdChannel, curIThird);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (curIThird != null) curIThird.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (curIThird != null) curIThird.onCreate(savedInstanceState);
    }

    /**
     * Destroys every non-null cached instance and then clears the cache, so a later request on
     * this controller goes back to the factory.
     */
    @Override
    public void onDestroy() {
        for (Map.Entry<ThirdChannel, IThird> entry: thirdChannelIThirdMap.entrySet()) {
            IThird iThird = entry.getValue();
            if (iThird != null) iThird.onDestroy();
        }
        thirdChannelIThirdMap.clear();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (curIThird != null) curIThird.onNewIntent(intent);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        if (curIThird != null) curIThird.onRequestPermissionsResult(requestCode, permission, grantResults);
    }

    @Override
    public void onResume() {
        if (curIThird != null) curIThird.onResume();
    }


}
