/*
 * Wraps the account calls made for the logged-in session: resetting the current account, finishing
 * a deferred third-party login stored in Global, querying bind status and uploading role info.
 * Each network method reads the session from the Global singleton and puts the request fields,
 * always including the access token, into a HashMap. It then hands them to TrackDataBuilder.track
 * with a callback. Results go back through Global.noticeResetResult for the reset,
 * Global.noticeNoUiResult for the deferred login, or an Intent with "state" and "msg" extras for
 * bind status and sendResult. Here 0 means success and -2 means failure.
 */
package com.ralsatec.global.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.domain.BindStatus;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.domain.RoleInfo;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.utils.CommonUtils;

import java.util.HashMap;

/**
 * 账号操作。
 * <p>
 * 封装重置账号、免注册登录、绑定状态查询等账号相关接口调用。
 */
public class AccountActions {

    private static final String TAG = "hgsdk." + AccountActions.class.getName();

    /**
     * 将 code 和 msg 回传给调用方。
     *
     * @param code Result code
     * @param msg  Result message
     */
    static void forwardNoUiResult(int code, String msg) {
        // Package-visible entry point, so other classes in this package can report no-UI results
        // through notifyNoUiResult, which swallows any exception.
        notifyNoUiResult(code, msg);
    }

    /**
     * 重置当前登录账号，结果通过 noticeResetResult 回调。
     *
     * @param activity       Current activity
     * @param resultListener Result listener
     */
    public static void resetAllAccount(final Activity activity, final OnResultListener resultListener) {
        Log.d(TAG, "resetAllAccountWithSuccess....start");
        final Global global = Global.getInstance();
        //判断是否有session
        if (!global.isLogin()) {
            Log.d(TAG, "resetAllAccountWithSuccess....is not login");
            // When no session exists, the call reports -2 with the need-login text and returns
            // early, so the access token lookup below never runs without a login result.
            global.noticeResetResult(-2, ErrorCode2.PAY_NEED_LOGIN.describe(), resultListener);
            return;
        }
        // The current access token is the only field sent to the reset endpoint.
        String token = global.getLoginResult().getAccessToken();
        HashMap<String, Object> postData = new HashMap<String, Object>();
        postData.put("accessToken", token);
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.TOURIST_RESET.getFullUrl(), postData, new ResultCallbackBase<Result>(Result.class) {
            @Override
            public void onSuccess(Result result, boolean needTrackCallback) {
                Log.d(TAG, "resetAllAccountWithSuccess....back..onSuccess...:" + result.getCode() + " msg:" + result.getMsg());

                // A server code of 0 clears the local caches before the listener is told 0, so the
                // listener sees local state that is already reset. Any other code, like a
                // transport failure, is reported as -2 with the message received.
                if (result.getCode() == 0) {
                    CommonUtils.removeAllCacheAfterReset(activity);
                    global.noticeResetResult(0, result.getMsg(), resultListener);
                    return;
                } else {
                    global.noticeResetResult(-2, result.getMsg(), resultListener);
                }
            }

            @Override
            public void onFailure(int code, String err) {
                Log.d(TAG, "resetAllAccountWithSuccess....back..onFailure...:" + code + " err:" + err);
                global.noticeResetResult(-2, err, resultListener);
            }
        });
    }

    /**
     * 免注册登录结果处理。
     * <p>
     * 使用 Global 中保存的免注册登录结果向服务器发起三方登录，
     * 结果通过 noticeNoUiResult 回调，完成后清空保存的免注册登录结果。
     */
    public static void loginWithUnRegResult(Activity activity) {
        // The saved un-registered result is used once: both callbacks set it back to null, so a
        // second call with no new saved result reports -2 straight away.
        LoginResult unRegLoginResult = Global.getInstance().getUnRegLoginResult();

        if (unRegLoginResult == null) {
            // With nothing saved, the call reports failure with a null message and makes no
            // request.
            notifyNoUiResult(-2,null);
            return;
        }
        // The extra JSON is built once and shared by the request parameters and the prefilled
        // response object, so both carry the same extra data.
        final String extraJson = LoginFlow.extraToJson(unRegLoginResult);

        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.THIRD_LOGIN.getFullUrl(), LoginFlow.buildThirdLoginParams(unRegLoginResult.getChannel().getValueInt(), unRegLoginResult.getAccessToken(), unRegLoginResult.getOpenId(), extraJson), new ResultCallback<com.ralsatec.global.domain.LoginResult>() {
           @Override
            public com.ralsatec.global.domain.LoginResult getResponseResultObject() {
                // Provides the response object for this request, prefilled from the saved
                // third-party data: login type, the third-party result itself, the extra JSON and
                // the username.
                return LoginFlow.convertToLoginResult(unRegLoginResult, unRegLoginResult.getChannel().getValueInt(), extraJson);
            }

            @Override
            public void onSuccess(final com.ralsatec.global.domain.LoginResult loginResult, boolean cacheNo) {
                // On success the server's login result becomes the active session before code 0 is
                // forwarded and the saved result is cleared.
                Global.getInstance().setLoginResult(loginResult);
                forwardNoUiResult(0, loginResult.getMsg());
                Global.getInstance().setUnRegLoginResult(null);

            }

            @Override
            public void onFailure(final int code, final String error) {
                forwardNoUiResult(-2, error);
                Global.getInstance().setUnRegLoginResult(null);

            }
        });
    }

    /**
     * Query the bind status of current login accounts.
     *
     * @param activity       Current activity
     * @param resultListener Result listener
     */
    public static void queryBindStatus(final Activity activity, final OnResultListener resultListener) {
        // Without a login result the listener gets state -2 and a localized login-first message
        // right away, and no request is sent.
        if (Global.getInstance().getLoginResult() == null) {
            Intent data = new Intent();
            data.putExtra("state", -2);
            data.putExtra("msg", ErrorCode2.LOGIN_FIRST.describeWithContext(activity));
            if (resultListener != null) {
                resultListener.onResult(data);
            }
            return;
        }

        String token = Global.getInstance().getLoginResult().getAccessToken();
        HashMap<String, Object> postData = new HashMap<String, Object>();
        postData.put("accessToken", token);

        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.QUERY_BIND.getFullUrl(), postData, new ResultCallback<BindStatus>() {
            @Override
            public BindStatus getResponseResultObject() {
                return new BindStatus();
            }

            @Override
            public void onSuccess(BindStatus result, boolean cacheNo) {
                Intent data = new Intent();
                data.putExtra("state", 0);
                data.putExtra("msg", result.getMsg());
                // "bindState" carries the raw JSON string of the bind status, so the listener
                // parses it. The failure Intent below has no such extra.
                data.putExtra("bindState", result.getJsonStr());

                if (resultListener != null) {
                    resultListener.onResult(data);
                }
            }

            @Override
            public void onFailure(int code, String error) {
                Intent data = new Intent();
                data.putExtra("state", -2);
                data.putExtra("msg", error);
                if (resultListener != null) {
                    resultListener.onResult(data);
                }
            }
        });
    }


    /**
     * 通知 SDK 无 UI 流程的最终结果。
     *
     * @param code Result code
     * @param msg  Result message
     */
    private static void notifyNoUiResult(int code, String msg) {
        // Any Throwable from the Global notification is caught and dropped, so an error in the
        // receiving code cannot reach the network callbacks that call this.
        try {
            Global.getInstance().noticeNoUiResult(code, msg);
        } catch (Throwable e) {
        }
    }

    /**
     * 上传角色信息到服务端。会忽略调用结果。
     *
     * @param activity 当前 Activity
     * @param info     角色信息
     */
    public static void uploadRoleInfo(final Activity activity, RoleInfo info) {

        //非空检测
        if (info == null) {
            // Null role info or a missing session makes the upload a silent no-op.
            return;
        }

        //session检测
        com.ralsatec.global.domain.LoginResult loginResult = Global.getInstance().getLoginResult();
        if (loginResult == null) {
            return;
        }
        HashMap<String, Object> postData = new HashMap<String, Object>();
        postData.put("accessToken", loginResult.getAccessToken());
        // userType comes from the session's login type. The remaining fields are copied from the
        // RoleInfo.
        postData.put("userType", loginResult.getLoginType());
        postData.put("serverId", info.getServerId());
        postData.put("roleId", info.getRoleId());
        postData.put("roleName", info.getRoleName());
        postData.put("roleLevel", info.getRoleLevel());
        postData.put("serverName", info.getServerName());

        // Both callback bodies are empty, so the upload outcome is never reported.
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.UPLOAD_ROLE_INFO.getFullUrl(), postData,
                new ResultCallbackBase<Result>(Result.class) {
                    @Override
                    public void onSuccess(Result result, boolean cacheNo) {
                    }

                    @Override
                    public void onFailure(int code, String error) {
                    }
                });
    }

    /** 将结果码和消息包装为 Intent 并回调 OnResultListener。 */
    public static void sendResult(OnResultListener listener, int state, String msg) {
        // A null listener is a no-op. Otherwise the Intent has the same "state"/"msg" shape that
        // queryBindStatus uses.
        if (listener != null) {
            Intent data = new Intent();
            data.putExtra("state", state);
            data.putExtra("msg", msg);
            listener.onResult(data);
        }
    }

}
