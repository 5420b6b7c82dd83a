/*
 * Runs the SDK's account logins (email code, email password, suid with password or token, account
 * name with password or token, and the newer email endpoint with risk checks) and password
 * setting, each by building a parameter map and posting it through TrackDataBuilder.track with a
 * result callback. The plain success branch of each login calls onLoginSuccess, which resets the
 * login rate limit, stores the LoginResult in Global and through LoginHelper, and reports to the
 * OnResultListener with an Intent carrying state, msg, uid, token, userType and pwdStatus. Request
 * failures reach the listener as state -2 through AccountActions.sendResult and are also sent to
 * analytics. Logins to EMAIL_NEW_LOGIN first pass a check on emailPdLoginRisk that can end in an
 * error, a distinct state or an email code dialog.
 */
package com.ralsatec.global.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig.ApiEndpoint;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.cache.ObjectCache;
import com.ralsatec.global.cache.RateLimiter;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.dialog.newui.InputEmailCodeDialog;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginUtil {

    /**
     * Logs in with an email verification code; only a response code of 0 counts as success, and
     * any other code reaches the listener as -2 with code and message joined, e.g. code 1001 with
     * msg "bad" gives "1001bad"; no password is known here, so "" is passed on.
     */
    public static void loginByEmailCode(final Activity activity, final String email, final String code, final OnResultListener listener) {
        HashMap<String, Object> requestPara = new HashMap<>();
        requestPara.put("email", email);
        requestPara.put("code", code);
        TrackDataBuilder.track(activity, ApiEndpoint.EMAIL_REGISTER_LOGIN.getFullUrl(), requestPara, new ResultCallbackBase<LoginResult>(LoginResult.class) {
            @Override
            public void onSuccess(LoginResult data, boolean idempotent) {

                if (data.getCode() == 0) {
                    onLoginSuccess(activity, data, ThirdChannel.EMAIL_LOGIN.getValueInt(), ThirdChannel.EMAIL_LOGIN.getTag(), email, "", listener);
                } else {
                    AccountActions.sendResult(listener, -2, data.getCode() + data.getMsg());
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                AccountActions.sendResult(listener, -2, message);
                DataAnalyzeUtils.loginCallBack(activity, "0", ThirdChannel.EMAIL_LOGIN.getTag(), "0", "0", message);

            }
        });
    }

    /**
     * Logs in by suid and password against UN_NAME_LOGIN; unlike the email paths the response code
     * is not checked, and onLoginSuccess runs only when listener is non-null, so with a null
     * listener nothing is stored in Global either.
     */
    public static void loginBySuidPassword(final Activity activity, final String suid, final String password, final OnResultListener listener, boolean showError) {
        HashMap<String, Object> uidloginParam = new HashMap<>();
        uidloginParam.put("suid", suid);
        uidloginParam.put("password", password);
        TrackDataBuilder.track(activity, ApiEndpoint.UN_NAME_LOGIN.getFullUrl(), uidloginParam, new ResultCallbackBase<LoginResult>(LoginResult.class) {
            @Override
            public void onSuccess(LoginResult data, boolean idempotent) {
                if (listener != null) {
                    onLoginSuccess(activity, data, ThirdChannel.SUID_PSD_LOGIN.getValueInt(), ThirdChannel.SUID_PSD_LOGIN.getTag(), suid, password, listener);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                AccountActions.sendResult(listener, -2, message);
                DataAnalyzeUtils.loginCallBack(activity, "0", ThirdChannel.SUID_PSD_LOGIN.getTag(), "0", "0", message);
            }
        });
    }

    /**
     * Same endpoint and flow as loginBySuidPassword, but sends cToken instead of a password, hands
     * an empty password to onLoginSuccess, and records failure through loginCheckCallBack rather
     * than loginCallBack.
     */
    public static void loginBySuidToken(final Activity activity, final String suid, final String token, final OnResultListener listener, boolean showError) {
        HashMap<String, Object> uidloginParam = new HashMap<>();
        uidloginParam.put("suid", suid);
        uidloginParam.put("cToken", token);
        TrackDataBuilder.track(activity, ApiEndpoint.UN_NAME_LOGIN.getFullUrl(), uidloginParam, new ResultCallbackBase<LoginResult>(LoginResult.class) {
            @Override
            public void onSuccess(LoginResult data, boolean idempotent) {
                if (listener != null) {
                    onLoginSuccess(activity, data, ThirdChannel.SUID_PSD_LOGIN.getValueInt(), ThirdChannel.SUID_PSD_LOGIN.getTag(), suid, "", listener);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                AccountActions.sendResult(listener, -2, message);
                DataAnalyzeUtils.loginCheckCallBack(activity, "0", ThirdChannel.SUID_PSD_LOGIN.getTag(), "0", "0", message);
            }
        });
    }

    /**
     * Older email password login: sends loginApiV as the string "1" to EMAIL_LOGIN and, like
     * loginByEmailCode, treats only code 0 as success, joining code and message for any other
     * code.
     */
    public static void loginByEmailPassword(final Activity activity, final String email, final String password, final OnResultListener listener) {
        HashMap<String, Object> emailloginParam = new HashMap();
        emailloginParam.put("loginApiV", "1");
        emailloginParam.put("email", email);
        emailloginParam.put("password", password);
        TrackDataBuilder.track(activity, ApiEndpoint.EMAIL_LOGIN.getFullUrl(), emailloginParam, new ResultCallbackBase<LoginResult>(LoginResult.class) {
            @Override
            public void onSuccess(LoginResult data, boolean idempotent) {
                if (data.getCode() == 0) {
                    onLoginSuccess(activity, data, ThirdChannel.EMAIL_LOGIN.getValueInt(), ThirdChannel.EMAIL_LOGIN.getTag(), email, password, listener);
                } else {
                    AccountActions.sendResult(listener, -2, data.getCode() + data.getMsg());
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                AccountActions.sendResult(listener, -2, message);
                DataAnalyzeUtils.loginCallBack(activity, "0", ThirdChannel.EMAIL_LOGIN.getTag(), "0", "0", message);
            }
        });
    }

    /**
     * Records the login start and the chosen type for analytics before sending loginName and
     * password to ACCOUNT_PSD_LOGIN; as in the suid paths, success is processed only when a
     * listener is present.
     */
    public static void loginByAccount(final Activity activity, final String account, final String password, final OnResultListener listener, boolean showError) {
        DataAnalyzeUtils.track(activity, "startLoginWithAccount");
        DataAnalyzeUtils.chooseLoginType(activity, "0", "account", "0");
        HashMap<String, Object> params = new HashMap<>();
        params.put("loginName", account);
        params.put("password", password);
        TrackDataBuilder.track(activity, ApiEndpoint.ACCOUNT_PSD_LOGIN.getFullUrl(), params, new ResultCallbackBase<LoginResult>(LoginResult.class) {
            @Override
            public void onSuccess(LoginResult data, boolean idempotent) {
                if (listener != null) {
                    onLoginSuccess(activity, data, ThirdChannel.ACCOUNT_PSD_LOGIN.getValueInt(), ThirdChannel.ACCOUNT_PSD_LOGIN.getTag(), account, password, listener);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                AccountActions.sendResult(listener, -2, message);
                DataAnalyzeUtils.loginCallBack(activity, "0", ThirdChannel.ACCOUNT_PSD_LOGIN.getTag(), "0", "0", message);
            }
        });
    }


    //1 uid登录成功，uid密码登录成功，邮箱登录成功 账号密码登录成功 会回调onLoginSuccess()方法

    /**
     * 使用调用方提供的请求参数进行邮箱登录
     */
    public static void loginByEmailNew(final Activity activity, final HashMap<String, Object> requestPara, final OnResultListener listener) {
        // A null map can't be sent, so the listener gets -2 with an empty message and no request
        // is made.
        if (requestPara == null) {
            AccountActions.sendResult(listener, -2, "");
            return;
        }
        // Writes into the caller's map; loginApiV goes in as an Integer here, whereas
        // loginByEmailPassword sends the string "1".
        requestPara.put("loginApiV", 1);
        // Shallow snapshot taken after loginApiV is added, so the callback reads email, password
        // and emailWithPwd as they were at this point even if requestPara is changed later.
        final HashMap<String, Object> paramsCopy = new HashMap<>(requestPara);
        TrackDataBuilder.track(activity, ApiEndpoint.EMAIL_NEW_LOGIN.getFullUrl(), requestPara, new ResultCallbackBase<LoginResult>(LoginResult.class) {
            @Override
            public void onSuccess(LoginResult data, boolean idempotent) {
                // The cast and parse need emailWithPwd stored as a String holding an integer; the
                // parsed type is only logged, and a missing password becomes "" before being
                // forwarded.
                int type = Integer.parseInt((String) paramsCopy.get("emailWithPwd"));
                String emailString = (String) paramsCopy.get("email");
                String passwordString = (String) paramsCopy.get("password");
                passwordString = TextUtils.isEmpty(passwordString) ? "" : passwordString;
                Logger.d("type:" + type);
                Logger.d("email:" + emailString);
                Logger.d("passwordString:" + (TextUtils.isEmpty(passwordString) ? "" : "***"));
                // Goes through the risk check rather than straight to onLoginSuccess.
                handleEmailRisk(activity, data, ThirdChannel.EMAIL_LOGIN.getValueInt(), ThirdChannel.EMAIL_LOGIN.getTag(), emailString, passwordString, listener);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                AccountActions.sendResult(listener, -2, message);
                DataAnalyzeUtils.loginCallBack(activity, "0", ThirdChannel.EMAIL_LOGIN.getTag(), "0", "0", message);
            }
        });
    }

    //用于邮箱登录使用返回后处理
    private static void handleEmailRisk(final Activity activity, LoginResult data, int valueInt, String tag, String email, String password, OnResultListener listener) {
        //根据emailPdLoginRisk回调不同状态
        if (data.getEmailPdLoginRisk() == 11) {
            // Risk 11 maps to listener state 6 and risk 13 to state 7, both with the server
            // message; risk 12 is a plain -2 failure; any other value, 0 included, completes the
            // login normally.
            AccountActions.sendResult(listener, 6, data.getMsg());
        } else if (data.getEmailPdLoginRisk() == 13) {
            AccountActions.sendResult(listener, 7, data.getMsg());
        } else if (data.getEmailPdLoginRisk() == 12) {
            AccountActions.sendResult(listener, -2, data.getMsg());
        } else { //正常
            onLoginSuccess(activity, data, valueInt, tag, email, password, listener);
        }
    }

    /**
     * 邮箱登录，type决定codeOrPwd作为验证码、密码还是token提交
     */
    public static void loginEmailWithType(final Activity activity, HashMap<String, Object> requestPara, final int type, String emailOrToken, String codeOrPwd, final OnResultListener listener, boolean showError) {
        // A null map is replaced by a new one; otherwise the caller's map is filled in place.
        if (requestPara == null) {
            requestPara = new HashMap<>();
        }
        requestPara.put("loginApiV", 1);
        requestPara.put("email", emailOrToken);
        // type picks the key that carries codeOrPwd: 0 code, 1 password, 2 emailToken; any other
        // type sends none of them, though emailWithPwd still records the type.
        if (type == 0) { //0-验证码
            requestPara.put("code", codeOrPwd);
        } else if (type == 1) { //1-密码
            requestPara.put("password", codeOrPwd);
        } else if (type == 2) { //2-token
            requestPara.put("emailToken", codeOrPwd);
        }
        requestPara.put("emailWithPwd", type);
        TrackDataBuilder.track(activity, ApiEndpoint.EMAIL_NEW_LOGIN.getFullUrl(), requestPara, new ResultCallbackBase<LoginResult>(LoginResult.class) {
            @Override
            public void onSuccess(LoginResult data, boolean idempotent) {
                // Only a password login (type 1) forwards codeOrPwd as the password, so codes and
                // tokens never reach onLoginSuccess or the dialog as a password.
                handleEmailRiskDialog(activity, data, ThirdChannel.EMAIL_LOGIN.getValueInt(), ThirdChannel.EMAIL_LOGIN.getTag(), type, emailOrToken, type == 1 ? codeOrPwd : "", listener);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                AccountActions.sendResult(listener, -2, message);
                DataAnalyzeUtils.loginCheckCallBack(activity, "0", ThirdChannel.EMAIL_LOGIN.getTag(), "0", "0", message);
            }
        });
    }

    /**
     * Unlike handleEmailRisk, risks 11 and 13 open InputEmailCodeDialog instead of returning a
     * state to the listener; 12 fails with -2 and any other value completes the login.
     */
    private static void handleEmailRiskDialog(final Activity activity, LoginResult result, int valueInt, String tag, int type, String email, String password, OnResultListener listener) {
        if (result.getEmailPdLoginRisk() == 11 || result.getEmailPdLoginRisk() == 13) {
            // 风控状态11和13统一弹出邮箱验证码页面
            DialogStack.ParamBuilder<String, Object> builder = DialogStack.createParams();

            // Only risk 13 adds the server message and the security-error flag to the dialog
            // parameters; risk 11 opens the dialog without them.
            if (result.getEmailPdLoginRisk() == 13) {
                builder.add("key_email_msg", result.getMsg())
                        .add("key_security_error", "true");
            }
            // The dialog receives the email, the type, the password (empty unless type 1),
            // func_type 9 and a listener whose success callback does nothing here, while failure
            // and cancel are forwarded as -2 and -1 with matching analytics.
            builder.add("key_overlay", true)
                    .add("key_email", email)
                    .add("key_emailWithPwd", type)
                    .add("key_emailPwd", password)
                    .add("func_type", 9)
                    .add("call_back_listener", new OnLoginListener() {
                        @Override
                        public void onLoginSucceed(ThirdChannel channel, com.ralsatec.global.third.domain.LoginResult loginResult) {

                        }

                        @Override
                        public void onLoginFailed(ThirdChannel channel, String error) {
                            AccountActions.sendResult(listener, -2, error);
                            DataAnalyzeUtils.loginCallBack(activity, "0", ThirdChannel.EMAIL_LOGIN.getTag(), "0", "0", error);
                        }

                        @Override
                        public void onLoginCancel(ThirdChannel channel) {
                            AccountActions.sendResult(listener, -1, "");
                            DataAnalyzeUtils.loginCallBack(activity, "0", ThirdChannel.EMAIL_LOGIN.getTag(), "0", "0", "cancel");
                        }
                    });
            DialogStack.showDialogWithData(activity, InputEmailCodeDialog.class, builder);
        } else if (result.getEmailPdLoginRisk() == 12) {
            AccountActions.sendResult(listener, -2, result.getMsg());
        } else { //正常
            onLoginSuccess(activity, result, valueInt, tag, email, password, listener);
        }
    }

    /**
     * 账号token登录
     */
    public static void loginByAccountToken(final Activity activity, final String account, final String token, final OnResultListener listener, boolean showError) {
        // Token variant of loginByAccount: same analytics and endpoint, cToken replaces the
        // password, an empty password goes to onLoginSuccess, and failures use loginCheckCallBack.
        DataAnalyzeUtils.track(activity, "startLoginWithAccount");
        DataAnalyzeUtils.chooseLoginType(activity, "0", "account", "0");
        HashMap<String, Object> params = new HashMap<>();
        params.put("loginName", account);
        params.put("cToken", token);
        TrackDataBuilder.track(activity, ApiEndpoint.ACCOUNT_PSD_LOGIN.getFullUrl(), params, new ResultCallbackBase<LoginResult>(LoginResult.class) {
            @Override
            public void onSuccess(LoginResult data, boolean idempotent) {
                if (listener != null) {
                    onLoginSuccess(activity, data, ThirdChannel.ACCOUNT_PSD_LOGIN.getValueInt(), ThirdChannel.ACCOUNT_PSD_LOGIN.getTag(), account, "", listener);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                AccountActions.sendResult(listener, -2, message);
                DataAnalyzeUtils.loginCheckCallBack(activity, "0", ThirdChannel.ACCOUNT_PSD_LOGIN.getTag(), "0", "0", message);
            }
        });
    }

    public static void setPassword(final Activity activity, final String password, final OnResultListener listener) {
        // The stored login result supplies the access token that authenticates the request, so
        // without it the call fails at once with the LOGIN_FIRST message.
        if (Global.getInstance().getLoginResult() == null) {
            AccountActions.sendResult(listener, -2, ErrorCode2.LOGIN_FIRST.describeWithContext(activity));
            return;
        }
        final String token = Global.getInstance().getLoginResult().getAccessToken();
        HashMap<String, Object> requesPara = new HashMap<>();
        requesPara.put("accessToken", token);
        requesPara.put("password", password);
        TrackDataBuilder.track(activity, ApiEndpoint.SET_PWD.getFullUrl(), requesPara, new ResultCallback<Result>() {
            @Override
            public Result getResponseResultObject() {
                return new Result();
            }

            @Override
            public void onSuccess(Result data, boolean idempotent) {
                // On success the in-memory session is marked as having a password (pwdStatus 1)
                // and the saved account history is updated before the listener hears state 0.
                LoginResult loginResult = Global.getInstance().getLoginResult();
                if (loginResult != null) {
                    loginResult.setPwdStatus(1);
                }
                saveHistoryPassword(activity, password);
                if (listener != null) {
                    Intent intent = new Intent();
                    intent.putExtra("state", 0);
                    intent.putExtra("msg", data.getMsg());
                    listener.onResult(intent);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // A failure reports -2 and leaves pwdStatus and the history untouched.
                if (listener != null) {
                    Intent intent = new Intent();
                    intent.putExtra("state", -2);
                    intent.putExtra("msg", message);
                    listener.onResult(intent);
                }
            }
        });
    }

    /**
     * Stores psd on each history entry whose sdkUserId matches the last login suid for the current
     * game, then rewrites the whole list under "loginSwitchAccount"; nothing is written when there
     * is no history list or no saved suid.
     */
    public static void saveHistoryPassword(Context context, String psd) {

        ArrayList<SdkUser> mAccountList = CommonUtils.getHistoryUserList(context.getApplicationContext());

        if (mAccountList == null) return;

        String suid = ConfigUtil.getLoginSuid(context, Global.getInstance().getGameId());

        if (TextUtils.isEmpty(suid)) return;
        for (int i = 0; i < mAccountList.size(); i++) {
            SdkUser bean = mAccountList.get(i);
            if (bean.sdkUserId.equals(suid)) {
                bean.password = psd;
            }
            mAccountList.set(i, bean);
        }

        ObjectCache.getInstance(context.getApplicationContext()).writeObject("loginSwitchAccount", mAccountList);

    }

    /**
     * Common end of the login paths: key becomes the stored username and the password on the
     * result is blanked before it is kept, so the session in Global holds no password.
     */
    private static void onLoginSuccess(Context context, LoginResult result, int valueInt, String tag, String key, String psd, OnResultListener listener) {
        Intent intent = new Intent();
        intent.putExtra("state", 0);
        intent.putExtra("msg", result.getMsg());
        intent.putExtra("uid", result.getSuid());
        intent.putExtra("token", result.getAccessToken());
        intent.putExtra("userType", valueInt);
        intent.putExtra("pwdStatus", result.getPwdStatus());

        // A successful login resets the LOGIN rate limit.
        RateLimiter.resetLimit(RateLimiter.RateAction.LOGIN);
        result.setLoginType(valueInt);
        result.setPassWord("");
        result.setUsername(key);
        // The same object is stored twice in Global, through setOurLoginResult before the suid is
        // saved and setLoginResult after, with loginType, empty password and username already set.
        Global.getInstance().setOurLoginResult(result);

        //记录上次登录的账号
        LoginHelper.saveLoginSuid(context, result);

        Global.getInstance().setLoginResult(result);
        // A cancelled account gets state 3 with the server message instead of the prepared intent,
        // and analytics gets "0" where a normal login gets "1"; the result is already stored above
        // in both cases.
        if (result.isAccountCancellation()) {
            AccountActions.sendResult(listener, 3, result.getMsg());
            DataAnalyzeUtils.loginCallBack(context, "0", tag, "0", "0", result.getMsg());
        } else {
            if (listener != null) {
                listener.onResult(intent);
            }
            DataAnalyzeUtils.loginCallBack(context, "0", tag, "0", "1", "success");
        }
    }

}
