package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.api.UrlConfig.ApiEndpoint;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.email.EmailSendVerifyCodeDialog;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.widget.CustomHorizontalScrollView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the logged-in account be bound to a third-party or email account. This dialog receives the
 * login callbacks itself and then sends the bind request.
 */
public class RelationDialog extends BaseDialog implements OnLoginListener {
    private ImageView closeImg;
    private LinearLayout facebookLayout, googleLayout, playGameLayout, vkLayout,twitterLayout, lineLayout,hmsLayout, oppoLayout, gameWithLayout, emailLayout;
    /**
     * This is counted once in initContent() and never reset.
     */
    private int visibleLoginWayCount;
    private String type;
    private String bindSource;

    /**
     * Set when a login flow starts. onResume() uses it to notice a return from an external login
     * screen that did not deliver a callback.
     */
    private boolean loginInProgress = false;

    private Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            closeProgress();
        }
    };

    public RelationDialog(Activity context) {
        super(context);
    }

    private void handleBack() {
        // When opened from the pay layout, only this dialog is closed. Otherwise the whole stack
        // is removed and the activity is finished. type defaults to "", so it is never null here.
        if (type.equals("pay_layout")) {
            DialogStack.dismissTop(activity);
        } else {
            DialogStack.removeAllAndFinish(activity);
        }
    }

    @Override
    public void initData(Map<String, Object> parameters) {
        super.initData(parameters);
        type = getDataParam("type", "");
        bindSource = getDataParam(ParamKeys.NEXT_DIALOG_NAME, "");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When opened from the email-binding flow, back does not close the dialog. The close icon
        // is also hidden in that case.
        if (!ParamKeys.BIND_EMAIL_DIALOG.equals(bindSource)) {
            handleBack();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeImg) {
            handleBack();
        } else if (v == facebookLayout) {
            // Every option sets the flag and shows progress before starting its login, so
            // onResume() can still hide the spinner if no callback arrives.
            loginInProgress = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.FB, this);
        } else if (v == googleLayout) {
            loginInProgress = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.GOOGLE, this);
        } else if (v == playGameLayout) {
            loginInProgress = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.PLAY_GAME, this);
        } else if (v == vkLayout) {
            loginInProgress = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.VKID, this);
        } else if (v == twitterLayout) {
            loginInProgress = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.TWITTER, this);
        } else if (v == lineLayout) {
            loginInProgress = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.LINE, this);
        } else if (v == hmsLayout) {
            loginInProgress = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.HMS_LOGIN, this);
        } else if (v == oppoLayout) {
            loginInProgress = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.OPPO_LOGIN, this);
        } else if (v == gameWithLayout) {
            loginInProgress = true;
            showProgress();
            ThirdController.loginThird(activity, ThirdChannel.GAMEWITH, this);
        } else if (v == emailLayout) {
            loginInProgress = true;
            showProgress();
            // The email option opens the verify-code dialog with this dialog as its bind listener,
            // instead of calling ThirdController.
            DialogStack.createAndShowDialog(activity, EmailSendVerifyCodeDialog.class,
                    DialogStack.createParams().add("key_overlay", true).add("bind_listener", this)
                            .add("func_type", 2), false);
        }

    }

    @Override
    public void onLoginCancel(ThirdChannel channel) {
        this.loginInProgress = false;
        // The pending delayed hide is removed because the progress is closed right away.
        handler.removeCallbacks(hideProgressRunnable);
        closeProgress();
        showToast(getString(R.string.hg_str_login_cancle));
    }

    @Override
    public void onLoginFailed(ThirdChannel channel, String errorMsg) {
        this.loginInProgress = false;
        handler.removeCallbacks(hideProgressRunnable);
        closeProgress();
        showToast(errorMsg);
    }

    @Override
    public void onLoginSucceed(ThirdChannel channel, LoginResult loginResult) {
        this.loginInProgress = false;
        // Progress is deliberately left open because the bind request still runs. The delayed hide
        // is removed so it cannot close the spinner mid-bind.
        handler.removeCallbacks(hideProgressRunnable);
        // This sends the SDK session token from Global together with the channel's own token
        // carried in loginResult.
        bindThirdAccount(channel, Global.getInstance().getLoginResult().getAccessToken(), loginResult);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loginInProgress) {
            loginInProgress = false;
            // The 1 s delay gives a login callback the chance to arrive first and cancel this
            // hide.
            handler.postDelayed(hideProgressRunnable, 1000L);
        }
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        closeImg = (ImageView) findView(R.id.img_close);
        closeImg.setOnClickListener(this);
        if (ParamKeys.BIND_EMAIL_DIALOG.equals(bindSource)) {
            closeImg.setVisibility(View.GONE);
        }
        com.ralsatec.global.domain.LoginResult loginResult = com.ralsatec.global.global.Global.getInstance().getLoginResult();
        TextView txtUid = (TextView) findView(R.id.txt_uid);
        txtUid.setText("UID: " + loginResult.getBlurrySuid() + ", " + getString(R.string.hg_sdk_select_mode_to_save));
        googleLayout = (LinearLayout) findView(R.id.layout_google);
        googleLayout.setOnClickListener(this);
        // Each option is shown only when its Global switch is on and its channel reports support.
        // Every option below follows this same rule.
        if (!(com.ralsatec.global.global.Global.getInstance().isShowGp() && ThirdChannel.GOOGLE.isSupport())) {
            googleLayout.setVisibility(View.GONE);
        }
        playGameLayout = (LinearLayout) findView(R.id.layout_play_game);
        playGameLayout.setOnClickListener(this);
        if (!(com.ralsatec.global.global.Global.getInstance().isShowPlayGame() && ThirdChannel.PLAY_GAME.isSupport())) {
            playGameLayout.setVisibility(View.GONE);
        }
        vkLayout = (LinearLayout) findView(R.id.layout_vk_id);
        vkLayout.setOnClickListener(this);
        if (!(com.ralsatec.global.global.Global.getInstance().isShowVKID() && ThirdChannel.VKID.isSupport())) {
            vkLayout.setVisibility(View.GONE);
        }
        facebookLayout = (LinearLayout) findView(R.id.layout_facebook);
        facebookLayout.setOnClickListener(this);
        if (!(com.ralsatec.global.global.Global.getInstance().isShowFb() && ThirdChannel.FB.isSupport())) {
            facebookLayout.setVisibility(View.GONE);
        }
        twitterLayout = (LinearLayout) findView(R.id.layout_twitter);
        twitterLayout.setOnClickListener(this);
        if (!(com.ralsatec.global.global.Global.getInstance().isShowTwitter() && ThirdChannel.TWITTER.isSupport())) {
            twitterLayout.setVisibility(View.GONE);
        }
        lineLayout = (LinearLayout) findView(R.id.layout_line);
        lineLayout.setOnClickListener(this);
        if (!(com.ralsatec.global.global.Global.getInstance().isShowLine() && ThirdChannel.LINE.isSupport())) {
            lineLayout.setVisibility(View.GONE);
        }
        hmsLayout = (LinearLayout) findView(R.id.layout_hms);
        hmsLayout.setOnClickListener(this);
        if (!(com.ralsatec.global.global.Global.getInstance().isShowHmsLogin() && ThirdChannel.HMS_LOGIN.isSupport())) {
            hmsLayout.setVisibility(View.GONE);
        }
        oppoLayout = (LinearLayout) findView(R.id.layout_oppo);
        oppoLayout.setOnClickListener(this);
        if (!(com.ralsatec.global.global.Global.getInstance().isShowOPPOLogin() && ThirdChannel.OPPO_LOGIN.isSupport())) {
            oppoLayout.setVisibility(View.GONE);
        }

        gameWithLayout = (LinearLayout) findView(R.id.layout_gamewith);
        gameWithLayout.setOnClickListener(this);
        if (!(com.ralsatec.global.global.Global.getInstance().isShowGameWith() && ThirdChannel.GAMEWITH.isSupport())) {
            gameWithLayout.setVisibility(View.GONE);
        }

        emailLayout = (LinearLayout) findView(R.id.layout_email_login);
        emailLayout.setOnClickListener(this);
        if(!(com.ralsatec.global.global.Global.getInstance().isShowEmailLogin() && ThirdChannel.EMAIL_LOGIN.isSupport())) {
            emailLayout.setVisibility(View.GONE);
        }


        LinearLayout ll_login_way = findViewById(R.id.ll_login_way);

        // Counts every visible child of the container, so this count decides whether the scroll
        // bar appears.
        for (int i = 0; i < ll_login_way.getChildCount(); i++) {
            if (ll_login_way.getChildAt(i).getVisibility() == View.VISIBLE) {
                visibleLoginWayCount++;
            }
        }

        // the scroll bar is only needed when more than four login ways are shown
        FrameLayout fl_scroll_bar = findViewById(R.id.fl_scroll_bar);
        // The custom scroll bar appears only when more than four options are visible.
        if (visibleLoginWayCount > 4) {
            fl_scroll_bar.setVisibility(View.VISIBLE);
        } else {
            fl_scroll_bar.setVisibility(View.GONE);
        }
        ImageView img_scroll_bar = findViewById(R.id.img_scroll_bar);
        ImageView backView = ((ImageView) findViewById(R.id.backView));

        ((CustomHorizontalScrollView)findViewById(R.id.horizontal_scroll_login_way)).setScrollListener((scrollX, scrollWidth) -> {

            if (fl_scroll_bar.getVisibility() == View.VISIBLE) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) img_scroll_bar.getLayoutParams();
                // Thumb offset = (track width − thumb width) × scrollX / scrollWidth, in integer
                // math. For example, (200 − 50) × 100 / 400 = 37.
                params.setMarginStart((((FrameLayout.LayoutParams)backView.getLayoutParams()).width - params.width) * scrollX /scrollWidth);
                img_scroll_bar.setLayoutParams(params);
            }

        });

    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
        params.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(params);
    }

    private void bindThirdAccount(ThirdChannel channel, String accessToken, LoginResult loginResult) {
        JSONObject extra = new JSONObject();
        // Each extra entry is copied into JSON. An entry that fails to convert is logged and
        // skipped.
        for (Map.Entry<String, Object> entry :loginResult.getExtra().entrySet()) {
            try {
                extra.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Object> param = new HashMap<>();
        param.put("userType", channel.getValueInt());
        param.put("accessToken", accessToken);
        param.put("cToken", loginResult.getAccessToken());
        param.put("cUid", loginResult.getOpenId());
        param.put("extra", extra.toString());
        // "bindApiVersion" is sent as the fixed value "v2" with every bind request.
        param.put("bindApiVersion", "v2");

        TrackDataBuilder.track(activity, ApiEndpoint.THIRD_BIND.getFullUrl(),
                param, new ResultCallback<com.ralsatec.global.domain.LoginResult>() {
            @Override
            public com.ralsatec.global.domain.LoginResult getResponseResultObject() {
                return new com.ralsatec.global.domain.LoginResult();
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                // On failure the spinner closes, and the failed dialog gets the server message and
                // the same type so its back behaviour can follow.
                closeProgress();
                DialogStack.showDialogWithData(activity, RelationFailedDialog.class,
                        createParams().add("key_overlay", true).add("error_msg", errorMsg)
                                .add("type", type));
            }

            @Override
            public void onSuccess(com.ralsatec.global.domain.LoginResult result, boolean cached) {
                // On success the global login result is replaced before the tip dialog opens. The
                // tourist cache is then cleared for the new result's suid.
                CommonUtils.emailSpecial(activity, channel, result, loginResult);

                result.setThirdLoginRet(loginResult);

                Global.getInstance().updateLoginResult(result, extra.toString());
                closeProgress();
                // The stored config for the current game id is cleared after the bind.
                ConfigUtil.clear(activity, com.ralsatec.global.global.Global.getInstance().getGameId());
                // bindSource is passed on so the tip dialog knows which flow opened this one.
                DialogStack.createAndShowDialog(activity, RelationTipDialog.class, createParams().add("key_overlay", true).add("type", type).add(ParamKeys.NEXT_DIALOG_NAME, bindSource), true);
                CommonUtils.setHideTourist();
                CommonUtils.removeTouristCacheAfterBind(activity, result.getSuid());
            }
        });
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_relate;
    }
}
