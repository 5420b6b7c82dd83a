/*
 * Dialog that lets a signed-in player set a password on the current account and link third-party
 * channel accounts to it. initContent fills in the account id, chooses between the confirm and
 * modify-password buttons from the cached login result's password status, and hides every channel
 * link that is not both enabled in Global and supported, hiding the whole bind section when none
 * remain. After the dialog is shown, queryBindStatus asks the server which channels are already
 * linked and disables those links. Tapping a channel starts a third-party login; on success,
 * bindThirdAccount sends the channel token to the bind endpoint, replaces the cached login result
 * and queries the status again. Each password and bind outcome is reported through
 * Global.saveBindResult.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.domain.BindStatus;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBindDialog extends BaseDialog implements OnLoginListener {
    private LinearLayout backImage;
    private EditText suidText;
    private EditText passwordEdit;
    private FancyButton confirmButton;
    private FancyButton modifyPasswordButton;

    private TextView googleBindText;
    private TextView facebookBindText;
    private TextView twitterBindText;
    private TextView lineBindText;
    private LinearLayout dividerLayout;
    private LinearLayout bindLayout;
    /**
     * Set to true in initContent as soon as one channel link stays visible; if it is still false
     * after all four checks, the divider and the bind section are hidden as well.
     */
    private boolean hasBindChannel = false;
    /**
     * True from the start of a channel login until a login callback or the next onResume clears
     * it. onResume uses it to schedule hiding the progress indicator when the user returns from
     * the login screen.
     */
    private boolean loginPending = false;

    /**
     * Posted by onResume with a 1000 ms delay. Every login callback removes it so that it cannot
     * close the progress indicator that bindThirdAccount keeps showing during its request.
     */
    private Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            closeProgress();
        }
    };

    public AccountBindDialog(Activity act) {
        super(act);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_account_bind;
    }

    @Override
    public void onBackPressed() {
        // The toolbar back handling runs first, then the base class handles the back press.
        onToolBarBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == backImage) {
            onToolBarBack();
        } else if (v == confirmButton || v == modifyPasswordButton) {
            final String psdStr = passwordEdit.getText().toString();
            // Only a password that contains both a letter and a digit is sent to the server; any
            // other input shows the enter-password error and makes no request.
            if (UiTextUtils.hasLetterAndDigit(psdStr)) {
                showProgress();
                SDKManager.setAccountPassword(activity, psdStr, new OnResultListener() {
                    @Override
                    public void onResult(Intent intent) {
                        closeProgress();
                        // If the state extra is missing it defaults to -2, so an intent without it
                        // takes the failure branch.
                        int state = intent.getIntExtra("state", -2);
                        if (state == 0) {
                            Logger.d("hgsdk", "account bind success");
                            // On success the field is masked and locked, and the modify button
                            // replaces the confirm button, matching the layout initContent uses
                            // when pwdStatus is 1.
                            passwordEdit.setText("********");
                            passwordEdit.setEnabled(false);
                            confirmButton.setVisibility(View.INVISIBLE);
                            modifyPasswordButton.setVisibility(View.VISIBLE);
                            CommonUtils.showCustomToast(activity, getString(R.string.hg_str_suid_set_psd_success));
                            if (Global.getInstance().getStatusListener() != null) {
                                Global.getInstance().getStatusListener().onSuccess();
                            }
                            // The dialog stack is cleared after the status listener has been
                            // notified, so a successful password set ends this flow.
                            DialogStack.removeAllAndFinish(activity);
                            Global.getInstance().saveBindResult(0, null, 22);
                        } else {
                            String msg = intent.getStringExtra("msg");
                            if (Global.getInstance().getStatusListener() != null) {
                                Global.getInstance().getStatusListener().onFailed(msg);
                            }
                            Logger.d("hgsdk", "setAccountPassword:" + msg);
                            Global.getInstance().saveBindResult(-2, msg, 22);
                        }
                    }
                });
            } else {
                CommonUtils.showCustomToast(activity, ErrorCode2.LOGIN_ENTER_PASSWORD.getLocalizedMessage(activity));
            }
        } else if (v == googleBindText) {
            // The same four steps repeat for each channel. The dialog itself is the
            // OnLoginListener, so the result comes back to onLoginFailed, onLoginCancel or
            // onLoginSucceed.
            loginPending = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.GOOGLE, this);
        } else if (v == facebookBindText) {
            loginPending = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.FB, this);
        } else if (v == twitterBindText) {
            loginPending = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.TWITTER, this);
        } else if (v == lineBindText) {
            loginPending = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.LINE, this);
        }
    }

    @Override
    protected void initContent(Map<String, Object> initParams) {
        backImage = (LinearLayout) findView(R.id.img_back);
        suidText = (EditText) findView(R.id.tv_suid);
        passwordEdit = (EditText) findView(R.id.et_psd);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        confirmButton = (FancyButton) findViewById(R.id.btn_confirm);
        modifyPasswordButton = (FancyButton) findViewById(R.id.btn_modify_psd);
        backImage.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        modifyPasswordButton.setOnClickListener(this);
        // The displayed id is read from stored config for the current game id, not from the login
        // result.
        String suid = ConfigUtil.getLoginSuid(activity, Global.getInstance().getGameId());
        suidText.setText(suid);
        // A pwdStatus of 1 shows only the modify button, and any other value shows only the
        // confirm button. INVISIBLE keeps the hidden button's space in the layout.
        if (Global.getInstance().getLoginResult().getPwdStatus() == 1) {
            confirmButton.setVisibility(View.INVISIBLE);
            modifyPasswordButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.VISIBLE);
            modifyPasswordButton.setVisibility(View.INVISIBLE);
        }
        googleBindText = (TextView) findViewById(R.id.txt_bind_google);
        // A link is wired up only when Global enables the channel and the channel reports support.
        // Otherwise it is set to GONE and takes no space.
        if (Global.getInstance().isShowGp() && ThirdChannel.GOOGLE.isSupport()) {
            hasBindChannel = true;
            googleBindText.setOnClickListener(this);
        } else {
            googleBindText.setVisibility(View.GONE);
        }
        facebookBindText = (TextView) findViewById(R.id.txt_bind_facebook);
        if (Global.getInstance().isShowFb() && ThirdChannel.FB.isSupport()) {
            hasBindChannel = true;
            facebookBindText.setOnClickListener(this);
        } else {
            facebookBindText.setVisibility(View.GONE);
        }
        twitterBindText = (TextView) findViewById(R.id.txt_bind_twitter);
        if (Global.getInstance().isShowTwitter() && ThirdChannel.TWITTER.isSupport()) {
            hasBindChannel = true;
            twitterBindText.setOnClickListener(this);
        } else {
            twitterBindText.setVisibility(View.GONE);
        }
        lineBindText = (TextView) findViewById(R.id.txt_bind_line);
        if (Global.getInstance().isShowLine() && ThirdChannel.LINE.isSupport()) {
            hasBindChannel = true;
            lineBindText.setOnClickListener(this);
        } else {
            lineBindText.setVisibility(View.GONE);
        }
        dividerLayout = (LinearLayout) findViewById(R.id.llyt_divider);
        bindLayout = (LinearLayout) findView(R.id.llyt_bind);
        if (!hasBindChannel) {
            dividerLayout.setVisibility(View.GONE);
            bindLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onInitFinished(Map<String, Object> initParams) {
        super.onInitFinished(initParams);
        // The root keeps the base width but is 1.2 times the base height, centred; for example, a
        // base height of 300 px gives 360 px after the int cast.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getLayoutWidth(), (int) (getLayoutHeight() * 1.2));
        params.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(params);
    }

    @Override
    public void showAfter() {
        super.showAfter();
        // The bind status is fetched only when a login result exists, because its access token is
        // the only request parameter.
        if (Global.getInstance().getLoginResult() != null) {
            queryBindStatus(Global.getInstance().getLoginResult().getAccessToken());
        }
    }

    @Override
    public void setContentView(View view) {
        // Both the content view and the window fill the screen, so the size set in onInitFinished
        // places the root inside a full-screen window.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
    }

    @Override
    public void onLoginFailed(final ThirdChannel channel, String errorStr) {
        // Failure and cancel clear the pending flag and the scheduled hide, then close progress at
        // once. A failure is recorded as -2 with the error text and a cancel as -1, both under the
        // channel's integer value.
        loginPending = false;
        handler.removeCallbacks(hideProgressTask);
        closeProgress();
        showToast(errorStr);
        Global.getInstance().saveBindResult(-2, errorStr, channel.getValueInt());
    }

    @Override
    public void onLoginCancel(final ThirdChannel channel) {
        loginPending = false;
        handler.removeCallbacks(hideProgressTask);
        closeProgress();
        showToast(getString(R.string.hg_str_login_cancle));
        Global.getInstance().saveBindResult(-1, null, channel.getValueInt());
    }

    @Override
    public void onLoginSucceed(final ThirdChannel channel, final LoginResult thirdResult) {
        // Progress stays visible here; the callbacks of bindThirdAccount close it.
        loginPending = false;
        handler.removeCallbacks(hideProgressTask);
        // The SDK session token from the current login result is sent together with the channel's
        // own token so that the server can link the two.
        bindThirdAccount(channel.getValueInt(), Global.getInstance().getLoginResult().getAccessToken(), thirdResult);
    }

    private void bindThirdAccount(final int loginType, final String accessToken, final LoginResult thirdResult) {
        JSONObject extraJson = new JSONObject();
        // Extra fields from the third-party result are copied one by one; a pair that
        // JSONObject.put rejects is logged and skipped, and the remaining fields are still sent.
        for (Map.Entry<String, Object> entry : thirdResult.getExtra().entrySet()) {
            try {
                extraJson.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Map<String, Object> requestBody = new HashMap<>();
        // userType is the channel's integer value, the same value that the callbacks pass to
        // saveBindResult.
        requestBody.put("userType", loginType);
        requestBody.put("accessToken", accessToken);
        requestBody.put("cToken", thirdResult.getAccessToken());
        requestBody.put("cUid", thirdResult.getOpenId());
        requestBody.put("extra", extraJson.toString());
        requestBody.put("bindApiVersion", "v2");

        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.THIRD_BIND.getFullUrl(), requestBody, new ResultCallback<com.ralsatec.global.domain.LoginResult>() {
            @Override
            public com.ralsatec.global.domain.LoginResult getResponseResultObject() {
                return new com.ralsatec.global.domain.LoginResult();
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // On failure the server message is shown in an overlay RelationFailedDialog and
                // recorded with -2.
                closeProgress();

                DialogStack.showDialogWithData(activity,
                        RelationFailedDialog.class,
                        createParams()
                                .add("key_overlay", true)
                                .add("error_msg", errorMessage));

                Global.getInstance().saveBindResult(-2, errorMessage, loginType);
            }

            @Override
            public void onSuccess(com.ralsatec.global.domain.LoginResult result, boolean isTrackDataSaved) {
                // The third-party result is attached before the new login result replaces the
                // cached one, together with the same extra JSON that was sent in the request.
                result.setThirdLoginRet(thirdResult);
                Global.getInstance().updateLoginResult(result, extraJson.toString());
                closeProgress();
                // Stored config for the current game id is cleared only after the cached login
                // result has been replaced.
                ConfigUtil.clear(activity, Global.getInstance().getGameId());
                DialogStack.createAndShowDialog(
                        activity,
                        RelationTipDialog.class,
                        createParams()
                                .add("key_overlay", true), true);

                // The status query uses the access token of the updated login result, so the newly
                // linked channel is shown as already linked.
                queryBindStatus(Global.getInstance().getLoginResult().getAccessToken());
                Global.getInstance().saveBindResult(0, result.getMsg(), loginType);
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume after a login starts schedules the hide. Resetting the flag stops
        // later resumes from scheduling it again.
        if (loginPending) {
            loginPending = false;
            handler.postDelayed(hideProgressTask, 1000);
        }
    }

    private void queryBindStatus(String accessToken) {
        // Progress is closed on either outcome. A failure leaves every link as initContent set it
        // up.
        showProgress();
        Map<String, Object> params = new HashMap<>();
        params.put("accessToken", accessToken);
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.QUERY_BIND.getFullUrl(), params, new ResultCallback<BindStatus>() {
            @Override
            public BindStatus getResponseResultObject() {
                return new BindStatus();
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                closeProgress();
            }

            @Override
            public void onSuccess(BindStatus bindStatus, boolean isTrackDataSaved) {
                closeProgress();
                // Only a value of 1 changes a link: it gets the already-linked label and is
                // disabled so it can't start another bind. Any other value leaves the link
                // unchanged.
                if (bindStatus.getGoogleBind() == 1) {
                    googleBindText.setText(getString(R.string.hg_str_already_rela));
                    googleBindText.setEnabled(false);
                }
                if (bindStatus.getFbBind() == 1) {
                    facebookBindText.setText(getString(R.string.hg_str_already_rela));
                    facebookBindText.setEnabled(false);
                }
                if (bindStatus.getTwitterBind() == 1) {
                    twitterBindText.setText(getString(R.string.hg_str_already_rela));
                    twitterBindText.setEnabled(false);
                }
                if (bindStatus.getLineBind() == 1) {
                    lineBindText.setText(getString(R.string.hg_str_already_rela));
                    lineBindText.setEnabled(false);
                }
            }
        });
    }
}
