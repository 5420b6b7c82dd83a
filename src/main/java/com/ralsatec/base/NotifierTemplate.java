/*
 * Routes each result the channel reports, such as init, login, pay, kick-off or extend, to the app
 * through one of two listener styles, and logs most of them first under an sdk, pay or user tag.
 * For most events it asks SdkListener for a Handler. If one is set, it turns the arguments into a
 * Bundle or String and hands them to EventHelper; otherwise it calls the typed listener kept on
 * the RalsaTec singleton directly. Account un-cancellation, global bind state and pre-token events
 * skip the Handler step. The listeners are looked up again on every event, so registering or
 * clearing one takes effect for the next event.
 */
package com.ralsatec.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralsatec.RalsaTec;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.channel.ultraglobal.Sdk;
import com.ralsatec.channel.ultraglobal.User;

/**
 * 回调事件托管者, 保持原有UltraSdk.XXXListener兼容模式
 */
public class NotifierTemplate {
    /**
     * The log tags share the Sdk.TAG_PRE prefix and differ by area, so sdk lifecycle, pay and user
     * events can be filtered apart.
     */
    private static final String TAG_SDK = Sdk.TAG_PRE + "sdk";
    private static final String TAG_PAY = Sdk.TAG_PRE + "pay";
    private static final String TAG_USER = Sdk.TAG_PRE + "user";

    /**
     * Each event reaches at most one target. A Handler from SdkListener wins; the listener on
     * RalsaTec is used only when no Handler is set. With neither, the event is only logged.
     */
    public static void initSuccess() {
        Log.d(TAG_SDK, "initSuccess");
        // getInstance is called again for the dispatch rather than the first result being stored,
        // so the Handler passed is whatever the delegate returns on that second call.
        if (SdkListener.getInstance().getInitListener() != null) {
            EventHelper.callOnInitSuccess(SdkListener.getInstance().getInitListener());
        } else if (RalsaTec.getInstance().getInitListener() != null) {
            RalsaTec.getInstance().getInitListener().onSuccess();
        }
    }

    /**
     * On the Handler path msg is dropped, since EventHelper.callOnInitFailed takes no text; only
     * the typed listener's onFailed receives it. exitFailed behaves the same way.
     */
    public static void initFailed(String msg) {
        Log.e(TAG_SDK, "initFailed msg:" + msg);
        if (SdkListener.getInstance().getInitListener() != null) {
            EventHelper.callOnInitFailed(SdkListener.getInstance().getInitListener());
        } else if (RalsaTec.getInstance().getInitListener() != null) {
            RalsaTec.getInstance().getInitListener().onFailed(msg);
        }
    }

    public static void exitSuccess() {
        Log.d(TAG_SDK, "exitSuccess");
        if (SdkListener.getInstance().getExitListener() != null) {
            EventHelper.callOnExitSuccess(SdkListener.getInstance().getExitListener());
        } else if (RalsaTec.getInstance().getExitListener() != null) {
            RalsaTec.getInstance().getExitListener().onSuccess();
        }
    }

    public static void exitFailed(String msg) {
        Log.e(TAG_SDK, "exitFailed msg:" + msg);
        if (SdkListener.getInstance().getExitListener() != null) {
            EventHelper.callOnExitFailed(SdkListener.getInstance().getExitListener());
        } else if (RalsaTec.getInstance().getExitListener() != null) {
            RalsaTec.getInstance().getExitListener().onFailed(msg);
        }
    }

    public static void loginSuccess(Activity activity, UserInfo userInfo) {
        Log.d(TAG_USER, "loginSuccess");
        if (SdkListener.getInstance().getLoginListener() != null) {
            // loginType defaults to an empty string, and any Throwable from getLoginType keeps
            // that default, so a UserInfo whose getter fails still yields a Bundle; the uid, user
            // name and token getters have no such guard.
            String loginType = "";
            try {
                loginType = userInfo.getLoginType();
            } catch (Throwable ignore) {
            }
            // The Handler receives a new Bundle built from the fields, not the UserInfo object,
            // and reads it back with BundleUtils.getUID and the other getters.
            EventHelper.callOnLoginSuccess(SdkListener.getInstance().getLoginListener(), activity,
                    BundleUtils.createUserInfo(userInfo.getUid(), userInfo.getUsername(), userInfo.getToken(), loginType));
        } else if (RalsaTec.getInstance().getLoginListener() != null) {
            // This path passes the UserInfo object itself to RalsaTec.huLogin with the login
            // listener, rather than calling the listener here.
            RalsaTec.huLogin(activity, userInfo, RalsaTec.getInstance().getLoginListener());
        }
    }

    public static void loginFailed(String msg) {
        Log.e(TAG_USER, "loginFailed msg:" + msg);
        if (SdkListener.getInstance().getLoginListener() != null) {
            // The failure text reaches the Handler as obj, unlike in initFailed and exitFailed.
            EventHelper.callOnLoginFailed(SdkListener.getInstance().getLoginListener(), msg);
        } else if (RalsaTec.getInstance().getLoginListener() != null) {
            RalsaTec.getInstance().getLoginListener().onFailed(msg);
        }
    }

    public static void loginCancel() {
        Log.d(TAG_USER, "loginCancel");
        if (SdkListener.getInstance().getLoginListener() != null) {
            EventHelper.callOnLoginCancel(SdkListener.getInstance().getLoginListener());
        } else if (RalsaTec.getInstance().getLoginListener() != null) {
            RalsaTec.getInstance().getLoginListener().onCancel();
        }
    }

    public static void switchAccountSuccess(Activity activity, UserInfo userInfo) {
        Log.d(TAG_USER, "switchAccountSuccess");
        if (SdkListener.getInstance().getSwitchAccountListener() != null) {
            // This is the same guarded read as in loginSuccess; the Bundle goes to the
            // switch-account Handler under code 401.
            String loginType = "";
            try {
                loginType = userInfo.getLoginType();
            } catch (Throwable ignore) {
            }
            EventHelper.callOnSwitchAccountSuccess(SdkListener.getInstance().getSwitchAccountListener(), activity,
                    BundleUtils.createUserInfo(userInfo.getUid(), userInfo.getUsername(), userInfo.getToken(), loginType));
        } else if (RalsaTec.getInstance().getSwitchAccountListener() != null) {
            // Switch-account success reuses RalsaTec.huLogin, but hands it the switch-account
            // listener.
            RalsaTec.huLogin(activity, userInfo, RalsaTec.getInstance().getSwitchAccountListener());

        }
    }

    public static void switchAccountFailed(String msg) {
        Log.e(TAG_USER, "switchAccountFailed msg:" + msg);
        if (SdkListener.getInstance().getSwitchAccountListener() != null) {
            EventHelper.callOnSwitchAccountFailed(SdkListener.getInstance().getSwitchAccountListener(), msg);
        } else if (RalsaTec.getInstance().getSwitchAccountListener() != null) {
            RalsaTec.getInstance().getSwitchAccountListener().onFailed(msg);
        }
    }

    public static void switchAccountCancel() {
        Log.d(TAG_USER, "switchAccountCancel");
        if (SdkListener.getInstance().getSwitchAccountListener() != null) {
            EventHelper.callOnSwitchAccountCancel(SdkListener.getInstance().getSwitchAccountListener());
        } else if (RalsaTec.getInstance().getSwitchAccountListener() != null) {
            RalsaTec.getInstance().getSwitchAccountListener().onCancel();
        }
    }

    public static void logoutSuccess() {
        Log.d(TAG_USER, "logoutSuccess");
        // User info on RalsaTec is cleared before any listener runs, and also when neither
        // listener is set, so both listener styles run after the clear.
        RalsaTec.getInstance().clearUserInfo();
        if (SdkListener.getInstance().getLogoutListener() != null) {
            EventHelper.callOnLogoutSuccess(SdkListener.getInstance().getLogoutListener());
        } else if (RalsaTec.getInstance().getLogoutListener() != null) {
            RalsaTec.getInstance().getLogoutListener().onSuccess();
        }
    }

    public static void logoutFailed(String msg) {
        Log.e(TAG_USER, "logoutFailed msg:" + msg);
        if (SdkListener.getInstance().getLogoutListener() != null) {
            EventHelper.callOnLogoutFailed(SdkListener.getInstance().getLogoutListener(), msg);
        } else if (RalsaTec.getInstance().getLogoutListener() != null) {
            RalsaTec.getInstance().getLogoutListener().onFailed(msg);
        }
    }

    /**
     * The Handler path packs the three values under orderId, cpOrderId and extraParams; the typed
     * path passes them as separate arguments in the same order.
     */
    public static void paySuccess(String orderId, String cpOrderId, String extraParams) {
        Log.d(TAG_PAY, "paySuccess");
        if (SdkListener.getInstance().getPayListener() != null) {
            EventHelper.callOnPaySuccess(SdkListener.getInstance().getPayListener(),
                    BundleUtils.createPaySuccess(orderId, cpOrderId, extraParams));
        } else if (RalsaTec.getInstance().getPayListener() != null) {
            RalsaTec.getInstance().getPayListener().onSuccess(orderId, cpOrderId, extraParams);
        }
    }

    public static void payFailed(String cpOrderId, String msg, int code) {
        Log.e(TAG_PAY, "payFailed msg:" + msg + " code:" + code);
        // On the Handler path obj is a Bundle with cpOrderId, errMsg, msg and code. For example,
        // payFailed("A1", "denied", 3) gives cpOrderId A1, errMsg and msg both denied, and code 3.
        if (SdkListener.getInstance().getPayListener() != null) {
            EventHelper.callOnPayFailed(SdkListener.getInstance().getPayListener(),
                    BundleUtils.createPayFailed(cpOrderId, msg, code));
        } else if (RalsaTec.getInstance().getPayListener() != null) {
            // The typed path first tries the three-argument onFailed, which also receives the
            // createPayFailed Bundle. If that call returns false or throws any Throwable, the
            // two-argument onFailed(cpOrderId, msg) is called as well, so a listener that returns
            // false gets both calls.
            try {
                Log.d(TAG_PAY, "payFailed.. start use new api");
                boolean res = RalsaTec.getInstance().getPayListener().onFailed(cpOrderId, msg, BundleUtils.createPayFailed(cpOrderId, msg, code));
                if (!res) {
                    Log.d(TAG_PAY, "payFailed.. have new api..new api return false..use old api");
                    RalsaTec.getInstance().getPayListener().onFailed(cpOrderId, msg);
                }
            } catch (Throwable e) {
                Log.d(TAG_PAY, "payFailed..do not have new api..use old api");
                RalsaTec.getInstance().getPayListener().onFailed(cpOrderId, msg);
            }
        }
    }

    /**
     * The single argument goes to the Handler as obj under ACTION_ON_PAY_CANCEL, and to the typed
     * listener's onCancel unchanged.
     */
    public static void payCancel(String orderId) {
        Log.d(TAG_PAY, "payCancel");
        if (SdkListener.getInstance().getPayListener() != null) {
            EventHelper.callOnPayCancel(SdkListener.getInstance().getPayListener(), orderId);
        } else if (RalsaTec.getInstance().getPayListener() != null) {
            RalsaTec.getInstance().getPayListener().onCancel(orderId);
        }
    }

    /**
     * 被踢下线
     */
    public static void onKickOff(int code, String msg) {
        // The Handler sees code in arg1 and msg in obj; the typed listener gets both as onKick
        // arguments.
        Log.d(TAG_SDK, "onKickOff");
        if (SdkListener.getInstance().getKickListener() != null) {
            EventHelper.callOnKickOff(SdkListener.getInstance().getKickListener(), code, msg);
        } else if (RalsaTec.getInstance().getKickListener() != null) {
            RalsaTec.getInstance().getKickListener().onKick(code, msg);
        }
    }

    /**
     * 账号注销成功
     */
    public static void onDeleteAccountSuccess() {
        Log.d(TAG_SDK, "onDeleteAccountSuccess");
        if (SdkListener.getInstance().getAccountDeleteListener() != null) {
            // Setting either listener skips the default branch below, so the Handler or onSuccess
            // alone decides what follows account deletion.
            EventHelper.callOnDeleteAccountSuccess(SdkListener.getInstance().getAccountDeleteListener());
        } else if (RalsaTec.getInstance().getAccountDeleteListener() != null) {
            RalsaTec.getInstance().getAccountDeleteListener().onSuccess();
        } else {
            // 默认操作(注销后登出)
            User.getInstance().logoutSuccess();
        }
    }

    /**
     * 账号注销取消
     */
    public static void onDeleteAccountCancel() {
        Log.d(TAG_SDK, "onDeleteAccountCancel");
        if (SdkListener.getInstance().getAccountDeleteListener() != null) {
            // Cancel has no default branch, so with neither listener set only the log line
            // remains.
            EventHelper.callOnDeleteAccountCancel(SdkListener.getInstance().getAccountDeleteListener());
        } else if (RalsaTec.getInstance().getAccountDeleteListener() != null) {
            RalsaTec.getInstance().getAccountDeleteListener().onCancel();
        }
    }

    /**
     * 扩展接口.成功结果回调
     */
    public static void onExtendSuccess(int type, Bundle extraData) {
        // type becomes arg1 of the Handler Message, the same slot kick-off uses for its code, and
        // extraData becomes obj; onExtendFailed puts the String msg in obj instead.
        Log.d(TAG_SDK, "onExtendSuccess");
        if (SdkListener.getInstance().getExtendListener() != null) {
            EventHelper.callOnExtendSuccess(SdkListener.getInstance().getExtendListener(), type, extraData);
        } else if (RalsaTec.getInstance().getExtendListener() != null) {
            RalsaTec.getInstance().getExtendListener().onSuc(type, extraData);
        }
    }

    /**
     * 扩展接口.失败结果回调
     */
    public static void onExtendFailed(int type, String msg) {
        Log.d(TAG_SDK, "onExtendFailed");
        if (SdkListener.getInstance().getExtendListener() != null) {
            EventHelper.callOnExtendFailed(SdkListener.getInstance().getExtendListener(), type, msg);
        } else if (RalsaTec.getInstance().getExtendListener() != null) {
            RalsaTec.getInstance().getExtendListener().onFail(type, msg);
        }
    }

    // ----------------------------------------------------------
    public static void onAccountUnCancellationSuccess() {
        // These events have no Handler path. Without a listener on RalsaTec they are dropped, with
        // no log line.
        if (RalsaTec.getInstance().getAccountUnCancellationListener() != null)
            RalsaTec.getInstance().getAccountUnCancellationListener().onSuccess();
    }

    public static void onAccountUnCancellationFailed(String msg) {
        if (RalsaTec.getInstance().getAccountUnCancellationListener() != null)
            RalsaTec.getInstance().getAccountUnCancellationListener().onFailed(msg);
    }

    // ----------------------------------------------------------
    public static void onGlobalBindState(Intent data) {
        // The Intent passes unchanged to the bind-state listener; this event has no Handler path
        // and no log line.
        if (RalsaTec.getInstance().getGlobalBindStateListener() != null)
            RalsaTec.getInstance().getGlobalBindStateListener().onResult(data);
    }

    // ----------------------------------------------------------
    public static void onPreTokenSuccess(UserInfo userInfo) {
        // Pre-token results go only to the RalsaTec listener. No Bundle conversion is done; the
        // UserInfo object is passed as is.
        if (RalsaTec.getInstance().getPreTokenListener() != null)
            RalsaTec.getInstance().getPreTokenListener().onSuccess(userInfo);
    }

    public static void onPreTokenFailed(String msg) {
        if (RalsaTec.getInstance().getPreTokenListener() != null)
            RalsaTec.getInstance().getPreTokenListener().onFailed(msg);
    }

    /**
     * Cancel passes no data and, like the other pre-token calls, writes no log line.
     */
    public static void onPreTokenCancel() {
        if (RalsaTec.getInstance().getPreTokenListener() != null)
            RalsaTec.getInstance().getPreTokenListener().onCancel();
    }

}
