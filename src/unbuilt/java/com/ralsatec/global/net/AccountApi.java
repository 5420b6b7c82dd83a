package com.ralsatec.global.net;

import android.app.Activity;
import android.content.Context;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.bean.GpAgeSignalBean;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.HelpInfo;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.PayTypePreResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.login.InitManager;
import com.ralsatec.global.status.StatusCodes;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton. Each method builds a parameter map and sends it through TrackDataBuilder.track to a
 * fixed endpoint, passing the result to the given callback.
 */
public class AccountApi {

    private static final String tag = "hgsdk." + InitManager.class.getName();

    private static volatile AccountApi instance;

    private AccountApi() {
    }

    /**
     * Double-checked locking. It relies on instance being volatile so that no other thread sees a
     * partly built object.
     */
    public static AccountApi getInstance() {
        if (instance == null) {
            synchronized (AccountApi.class) {
                if (instance == null) {
                    instance = new AccountApi();
                }
            }
        }
        return instance;
    }

    public void requestInit(Context context, ResultCallback<HelpInfo> callback) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("smd5", CommonUtils.getSignMd5Str(context));
        TrackDataBuilder.track(context, UrlConfig.ApiEndpoint.INIT.getFullUrl(),map,callback);
    }

    /**
     * Maps the from code to an emailType. The checks run in order, and any unmatched code falls
     * back to "updateCode". When nobody is logged in, accessToken is sent as "".
     */
    public void sendEmailVerifyCode(Context context, String destEmail, int from, IStatusListener statusListener){
        HashMap<String, Object> map = new HashMap<>();
        map.put("apiVersion", "1");
        map.put("email", destEmail);
        String emailType;
        if (StatusCodes.isCode2(from) || StatusCodes.isCode7(from)) {
            emailType = "bindCode";
        } else if (StatusCodes.isCode3(from)) {
            emailType = "unbindCode";
        } else if (StatusCodes.isCode10(from)) {
            emailType = "emailChangeBind";
        } else if (StatusCodes.isCode0(from)) {
            emailType = "verifyCode";
        } else if (StatusCodes.isCode5(from)) {
            emailType = "loginCode";
        } else if (StatusCodes.isCode6(from)) {
            emailType = "setPwdCode";
        } else if (StatusCodes.isCode8(from)) {
            emailType = "updateCode";
        } else if (StatusCodes.isCode9(from)) {
            emailType = "securityCode";
        }else {
            emailType = "updateCode";
        }

        LoginResult loginResult = Global.getInstance().getLoginResult();
        if (loginResult != null) {
            map.put("accessToken", loginResult.getAccessToken());
        } else {
            map.put("accessToken", "");
        }
        map.put("emailType", emailType);
        TrackDataBuilder.track(context, UrlConfig.ApiEndpoint.EMAIL_SEND_VERIFY_CODE.getFullUrl(), map, new ResultCallbackBase<Result>(Result.class) {
            @Override
            public void onFailure(int statusCode, String err) {
                Logger.d(tag, "sendEmailVerifyCode.onFailure...statusCode:"+statusCode +"..err:"+err);
                statusListener.onFailed(err);
            }

            @Override
            public void onSuccess(Result result, boolean fromCache) {
                Logger.d(tag, "sendEmailVerifyCode.onSuccess...result.code:"+result.getCode() +"..result.msg:"+result.getMsg());
                statusListener.onSuccess();
            }
        });

    }

    /**
     * The request carries only the two emails, cToken and accessToken; the from value does not
     * change it.
     */
    public void sendNewEmailCode(Context context,String oldEmail,String newEmail,String cToken,int from, IStatusListener statusListener){
        if (!StatusCodes.isCode11(from)) {
            StatusCodes.isCode10(from);
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("newEmail", newEmail);
        map.put("oldEmail", oldEmail);
        map.put("cToken", cToken);
        LoginResult loginResult = Global.getInstance().getLoginResult();
        if (loginResult != null) {
            map.put("accessToken", loginResult.getAccessToken());
        } else {
            map.put("accessToken", "");
        }
        TrackDataBuilder.track(context, UrlConfig.ApiEndpoint.EMAIL_CHANGE_BIND_VERIFY_CODE.getFullUrl(), map, new ResultCallbackBase<Result>(Result.class) {
            @Override
            public void onFailure(int statusCode, String err) {
                Logger.d(tag, "getBindNewEmailCode.onFailure...statusCode:"+statusCode +"..err:"+err);
                statusListener.onFailed(err);
            }

            @Override
            public void onSuccess(Result result, boolean fromCache) {
                Logger.d(tag, "getBindNewEmailCode.onSuccess...result.code:"+result.getCode() +"..result.msg:"+result.getMsg());
                statusListener.onSuccess();
            }
        });

    }

    /**
     * On success the listener receives a channel LoginResult with the server result stored under
     * "login_result". The listener is called before the first-launch flag is written.
     */
    public void touristLogin(Activity act, Map<String, Object> params, OnLoginListener listener){
        TrackDataBuilder.track(act, UrlConfig.ApiEndpoint.TOURIST_LOGIN.getFullUrl(), params, new ResultCallbackBase<LoginResult>(LoginResult.class) {
            @Override
            public void onFailure(int statusCode, String err) {
                Logger.d("hgsdk", "login onFailure");
                listener.onLoginFailed(ThirdChannel.TOURIST, err);
            }

            @Override
            public void onSuccess(LoginResult result, boolean fromCache) {
                Logger.d("hgsdk", "login onSuccess");
                com.ralsatec.global.third.domain.LoginResult intentLoginResult = new com.ralsatec.global.third.domain.LoginResult(ThirdChannel.TOURIST);
                intentLoginResult.putExtra("login_result", result);
                listener.onLoginSucceed(ThirdChannel.TOURIST, intentLoginResult);
                // Marks first launch as done only after a successful tourist login, and only while
                // the flag is still 0.
                if (ConfigUtil.readConfigFromSharedPreferences(act, "hgIsFirstLaunch", 0) == 0) {
                    ConfigUtil.writeConfig2SharedPreferences(act, "hgIsFirstLaunch", 1);
                }
            }
        });
    }
    /**
     * The whole JSON object is sent as a single string under "extra".
     */
    public void verifyUsaAge(Context context,JSONObject json,ResultCallbackBase<GpAgeSignalBean> callbackBase){
        HashMap<String, Object> map = new HashMap<>();
        map.put("extra", json.toString());
        TrackDataBuilder.track(context, UrlConfig.ApiEndpoint.USA_AGE_VERIFY.getFullUrl(), map, callbackBase);
    }
    public void preparePay(Context context,String propId, String userRegion, ResultCallbackBase<PayTypePreResult> callbackBase){
        HashMap<String, Object> map = new HashMap<>();
        map.put("propId", propId);
        map.put("userRegion", userRegion);
        TrackDataBuilder.track(context, UrlConfig.ApiEndpoint.PAY_PRE_LOGIC.getFullUrl(), map, callbackBase);
    }

}
