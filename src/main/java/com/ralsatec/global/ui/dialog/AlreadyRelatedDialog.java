/*
 * Shows the signed-in user's account center: the UID, one row per enabled login channel with its
 * bind state, and links to switch account, delete the account and edit protocol settings. After
 * the dialog shows, queryBindStatus fetches bind flags from the server, rewrites the row items and
 * refreshes the list. Tapping a row's status text goes through bindChannel or unbindChannel. Each
 * of these sets bindMode and then starts a mail dialog, an email verify-code dialog, an account
 * dialog or a third-party login with this dialog as listener. The login callbacks read bindMode to
 * choose the bind or the unbind request, and a successful unbind re-runs the status query.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralsatec.global.CustomWebActivity;
import com.ralsatec.global.HgActivity;
import com.ralsatec.global.R;
import com.ralsatec.global.adapter3.BaseListAdapter;
import com.ralsatec.global.adapter3.ItemViewHolder;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.api.UrlConfig.ApiEndpoint;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.cache.RateLimiter;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.BindStatus;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.order.PayParams;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.email.EmailSendVerifyCodeDialog;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the OnLoginListener for every third-party login it starts, so one set of callbacks
 * serves both binding and unbinding.
 */
public class AlreadyRelatedDialog extends BaseDialog implements OnLoginListener {


    private ImageView closeButton2;

    private ImageView copyUidButton;

    private TextView uidView;


    private TextView switchAccountView;

    private TextView deleteAccountView;

    private TextView protocolView;
    /**
     * The three login callbacks read this: 0 routes a successful login to bindThirdAccount, 1 to
     * unbindThirdAccount, and only 0 records cancel or failure results.
     */
    private int bindMode = 0; // 默认为绑定

    /**
     * 传入的页面类型，为 1 时切换账号通过 HgActivity 打开
     */
    private int dialogType;


    /**
     * One PayParams per visible channel row. getId holds the icon, getName the label, getAmount
     * the channel value (-100 for mail), getRetryCount the bind state (1 bound, -1 failed, else
     * unbound), getShowDialog the current-login marker, getExtraData the status text and
     * getOverlay whether the row reacts to taps.
     */
    private List<PayParams> items = new ArrayList<>();


    BaseListAdapter<PayParams> adapter = new BaseListAdapter<PayParams>(activity, items) {
        @Override
        public int getLayoutId(int type) {
            return ResourceHelper.getLayoutId(context, "hg_sdk_dialog_already_relate_item");
        }

        @Override
        public void bindItem(ItemViewHolder holder, int position, PayParams data) {
            // The icon drawable id from buildItems is set directly as the image resource.
            holder.getImageView(ResourceHelper.getIdId(context, "iv")).setImageResource(data.getId());
            holder.getTextView(ResourceHelper.getIdId(context, "tv_name")).setText(data.getName());
            // Only rows flagged by updateItemStatus as the current login type show the
            // current-login marker.
            holder.getImageView(ResourceHelper.getIdId(context, "iv_current")).setVisibility(data.getShowDialog() ? View.VISIBLE : View.GONE);
            TextView textView = holder.getTextView(ResourceHelper.getIdId(context, "tv_to_relation"));
            // getExtraData is shown only when the state is 1; failed rows get a fixed localized
            // message, and every other state shows the go-to-bind text whatever extraData holds.
            int i = data.getRetryCount();
            switch (i) {
                case 1: //已经绑定
                    textView.setText(data.getExtraData());
                    textView.setTextColor(context.getResources().getColor(ResourceHelper.getColorId(context, "hg_sdk_has_bind_text_color_v2")));
                    break;
                case -1://绑定失败
                    textView.setText(ErrorCode2.BIND_FAILED.getLocalizedMessage(context));
                    textView.setTextColor(context.getResources().getColor(ResourceHelper.getColorId(context, "hg_sdk_bind_failed_text_color")));
                    break;
                default://未绑定
                    textView.setText(AlreadyRelatedDialog.this.getString(R.string.hg_sdk_go_to_bind));
                    textView.setTextColor(context.getResources().getColor(ResourceHelper.getColorId(context, "hg_sdk_not_bind_text_color_v2")));
                    break;

            }
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows whose overlay flag is off ignore taps. updateItemStatus turns it on for
                    // unbound rows and for bound rows that may be unbound, and queryBindStatus
                    // turns it on for the mail and SUID rows.
                    if (!data.getOverlay()) {
                        return;
                    }

                    // The SUID/password row always takes the bind path, which opens
                    // AccountBindDialog whether or not a password exists. Example: a bound Google
                    // row that is not the current login, with unbind enabled, has state 1 and
                    // overlay on, so it reaches unbindChannel.
                    if (data.getAmount() == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
                        bindChannel(data.getAmount());
                    } else if (data.getRetryCount() != 1) {
                        bindChannel(data.getAmount());
                    } else if (Global.getInstance().isEnableUnbind()) {
                        // 已经绑定的情况下，判断是否支持解绑
                        unbindChannel(data.getAmount());
                    }
                }
            });
        }
    };


    //邮箱更改绑定原因
    private String mailChangeReason = "";
    /**
     * Set just before a login or verify-code flow starts and cleared by every login callback.
     * onResume uses it to close a progress spinner that no callback closed.
     */
    private boolean waitingLogin = false;


    /**
     * Posted with a delay by onResume and removed by each login callback, so a callback that
     * arrives within the delay cancels the spinner close scheduled by onResume.
     */
    private Runnable closeProgressTask = new Runnable() {
        @Override
        public void run() {
            closeProgress();
        }
    };

    public AlreadyRelatedDialog(Activity ctx) {

        super(ctx);

    }


    /**
     * Its loginType is compared with each bound channel to decide which row is marked as the
     * current login.
     */
    private SdkUser getCurrentUser() {
        return LoginHelper.getLatestUser(activity);
    }

    /**
     * Rebuilds the row list from scratch in a fixed order. A row is added only when its Global
     * show flag is on and, for third-party channels, ThirdChannel reports support; the mail and
     * SUID rows depend on their flag alone.
     */
    private void buildItems() {

        items.clear();

        PayParams email = new PayParams(ResourceHelper.getDrawableId(activity, "hg_sdk_icon_email_login"), ThirdChannel.EMAIL_LOGIN.getTag(), ThirdChannel.EMAIL_LOGIN.getValueInt());

        // Mail has no ThirdChannel value, so it uses -100 as its row key. findItemByValue(-100),
        // bindChannel and unbindChannel all test for that key.
        PayParams mail = new PayParams(ResourceHelper.getDrawableId(activity, "hg_sdk_icon_mail"), ResourceHelper.getStringValue(activity, "hg_str_mail"), -100);

        PayParams google = new PayParams(ResourceHelper.getDrawableId(activity, "hg_sdk_icon_google"), ThirdChannel.GOOGLE.getTag(), ThirdChannel.GOOGLE.getValueInt());

        PayParams playGame = new PayParams(ResourceHelper.getDrawableId(activity, "hg_sdk_icon_play_game"), ThirdChannel.PLAY_GAME.getTag(), ThirdChannel.PLAY_GAME.getValueInt());

        PayParams vkid = new PayParams(ResourceHelper.getDrawableId(activity, "hg_sdk_icon_vkid"), ThirdChannel.VKID.getTag(), ThirdChannel.VKID.getValueInt());

        PayParams fb = new PayParams(ResourceHelper.getDrawableId(activity, "hg_sdk_icon_facebook"), ThirdChannel.FB.getTag(), ThirdChannel.FB.getValueInt());

        PayParams twitter = new PayParams(ResourceHelper.getDrawableId(activity, "hg_sdk_icon_twitter"), ThirdChannel.TWITTER.getTag(), ThirdChannel.TWITTER.getValueInt());

        PayParams suid = new PayParams(ResourceHelper.getDrawableId(activity, "hg_sdk_icon_suid"), ResourceHelper.getStringValue(activity, "hg_str_relation_suid_login"), ThirdChannel.SUID_PSD_LOGIN.getValueInt());

        PayParams line = new PayParams(ResourceHelper.getDrawableId(activity, "hg_sdk_icon_line"), ThirdChannel.LINE.getTag(), ThirdChannel.LINE.getValueInt());

        PayParams hms = new PayParams(ResourceHelper.getDrawableId(activity, "hg_sdk_icon_login_hms"), ThirdChannel.HMS_LOGIN.getTag(), ThirdChannel.HMS_LOGIN.getValueInt());

        PayParams oppo = new PayParams(ResourceHelper.getDrawableId(activity, "hg_sdk_icon_login_oppo"), ThirdChannel.OPPO_LOGIN.getTag(), ThirdChannel.OPPO_LOGIN.getValueInt());

        PayParams gameWith = new PayParams(ResourceHelper.getDrawableId(activity, "hg_sdk_icon_gamewith"), ThirdChannel.GAMEWITH.getTag(), ThirdChannel.GAMEWITH.getValueInt());

        if (Global.getInstance().isShowEmailLogin() && ThirdChannel.EMAIL_LOGIN.isSupport()) {
            items.add(email);
        }

        if (Global.getInstance().isShowMailBindCenter()) {
            items.add(mail);
        }

        if (Global.getInstance().isShowGp() && ThirdChannel.GOOGLE.isSupport()) {
            items.add(google);
        }

        if (Global.getInstance().isShowPlayGame() && ThirdChannel.PLAY_GAME.isSupport()) {
            items.add(playGame);
        }

        if (Global.getInstance().isShowVKID() && ThirdChannel.VKID.isSupport()) {
            items.add(vkid);
        }

        if (Global.getInstance().isShowFb() && ThirdChannel.FB.isSupport()) {
            items.add(fb);
        }


        if (Global.getInstance().isShowTwitter() && ThirdChannel.TWITTER.isSupport()) {
            items.add(twitter);
        }

        if (Global.getInstance().isShowUname()) {
            items.add(suid);
        }

        if (Global.getInstance().isShowLine() && ThirdChannel.LINE.isSupport()) {
            items.add(line);
        }

        if (Global.getInstance().isShowHmsLogin() && ThirdChannel.HMS_LOGIN.isSupport()) {
            items.add(hms);
        }

        if (Global.getInstance().isShowOPPOLogin() && ThirdChannel.OPPO_LOGIN.isSupport()) {
            items.add(oppo);
        }

        if (Global.getInstance().isShowGameWith() && ThirdChannel.GAMEWITH.isSupport()) {
            items.add(gameWith);
        }
    }


    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        // A missing "type" entry yields -1, so switching account then goes through
        // LoginHistoryDialog rather than HgActivity.
        dialogType = getDataParam("type", -1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("onActivityResult..requestCode:" + requestCode);
        // 567890 is the request code that onClick uses to open the delete-account web page. A
        // RESULT_OK from that page clears the whole dialog stack and finishes the activity.
        if (requestCode == 567890 && resultCode == Activity.RESULT_OK) {
            DialogStack.removeAllAndFinish(activity);
        }
    }

    @Override
    public void onBackPressed() {
        // onToolBarBack runs before the base back handling.
        onToolBarBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick has already run when this check applies. Inside the ACCOUNT_CENTER rate
        // window, taps on the dialog's own controls are dropped.
        if (RateLimiter.isLimited(RateLimiter.RateAction.ACCOUNT_CENTER)) {
            Log.d("AlreadyRelatedDialog", "invalid account center onclick time");
            return;
        }
        if (v == closeButton2) {
            onToolBarClose();
        } else if (v == switchAccountView) {
            if (dialogType == 1) {
                onToolBarClose();
                // When opened with type 1, the dialog closes first and the account switch
                // continues in HgActivity; otherwise LoginHistoryDialog is stacked on top as an
                // overlay.
                HgActivity.launchPage(activity, 10);
            } else {
                DialogStack.createAndShowDialog(activity, LoginHistoryDialog.class, DialogStack.createParams().add("key_overlay", true), true);
            }
        } else if (v == deleteAccountView) {
            // Records the close-account tap event before opening the web page for a result.
            DataAnalyzeUtils.buriedPoint(activity, "g_click_close_account", "0", "", "");
            activity.startActivityForResult(new Intent(activity, CustomWebActivity.class), 567890);
        } else if (v == copyUidButton) {
            // This copies the view's text without the "UID : " prefix added in
            // queryBindStatus.
            copyToClipboard(uidView.getText().toString().replace("UID : ", ""));
        } else if (v == protocolView) {
            LoginResult result = Global.getInstance().getLoginResult();
            // The protocol dialog gets the push-protocol data from the current login result and a
            // null callback, and it is skipped when no one is logged in.
            if (result != null) {
                DialogStack.showDialogWithData(activity, ProtocolSettingDialog.class, DialogStack.createParams().add("key_overlay", false).add("key_show_back", true)
                        .add("protocol_items", result.getPushProtocolResult()).add("k_callback", null));
            }
        }
    }

    @Override
    public void onLoginCancel(ThirdChannel channel) {
        waitingLogin = false;
        handler.removeCallbacks(closeProgressTask);
        closeProgress();
        // In unbind mode a cancel only clears the spinner. In bind mode the row is marked failed
        // (-1) and -1 is saved as the bind result.
        if (0 == bindMode) {
            showToast(getString(R.string.hg_str_login_cancle));
            resetItem(channel);

            Global.getInstance().saveBindResult(-1, null, channel.getValueInt());
        }


    }

    @Override
    public void onLoginFailed(ThirdChannel channel, String errMsg) {
        waitingLogin = false;
        handler.removeCallbacks(closeProgressTask);
        closeProgress();
        // The error text is shown in both modes, but only bind mode marks the row failed and saves
        // -2 with the message.
        showToast(errMsg);
        if (0 == bindMode) {
            resetItem(channel);
            Global.getInstance().saveBindResult(-2, errMsg, channel.getValueInt());
        }

    }

    @Override
    public void onLoginSucceed(ThirdChannel channel, com.ralsatec.global.third.domain.LoginResult result) {
        waitingLogin = false;
        // Progress is left open here; the bind or unbind request callbacks close it. Both requests
        // use the SDK session token from Global together with the third-party login result.
        handler.removeCallbacks(closeProgressTask);
        if (0 == bindMode) {
            bindThirdAccount(channel, Global.getInstance().getLoginResult().getAccessToken(), result);
        } else if (1 == bindMode) {
            unbindThirdAccount(channel, Global.getInstance().getLoginResult().getAccessToken(), result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A login flow that returns to the dialog without calling back leaves the spinner up.
        // Example: resume at time t posts the close for t+1000 ms, and a callback arriving before
        // then removes it.
        if (waitingLogin) {
            waitingLogin = false;
            handler.postDelayed(closeProgressTask, 1000);
        }
    }

    @Override
    public void showAfter() {
        super.showAfter();
        // Without a login result there is no token, so the rows keep the default values set by
        // buildItems.
        if (Global.getInstance().getLoginResult() != null) {
            queryBindStatus(Global.getInstance().getLoginResult().getAccessToken());
        }
    }

    private void bindChannel(int type) {
        bindMode = 0;
        // Binding mail is refused for tourist logins. Otherwise only a mailChangeReason of "1", as
        // stored by the last successful status query, opens EmailBindDialog; any other value is
        // toasted as the reason.
        if (type == -100) {
            //绑定邮箱
            if (Global.getInstance().getLoginResult().loginType == ThirdChannel.TOURIST.getValueInt()) {
                Log.i("AlreadyRelatedDialog", "tourists can not bind mail.");
                CommonUtils.showToast(activity, ErrorCode2.TOURISTS_BIND_FAILED.getLocalizedMessage(activity), Toast.LENGTH_SHORT);
                return;
            }
            //更改绑定原因不为 "1" 时，直接提示该原因
            if (!mailChangeReason.equals("1")) {
                Log.i("AlreadyRelatedDialog", "reason:" + mailChangeReason);
                CommonUtils.showToast(activity, mailChangeReason, Toast.LENGTH_SHORT);
                return;
            }

            Log.i("AlreadyRelatedDialog", "start to bind mail.");
            DialogStack.showDialogWithData(activity, EmailBindDialog.class, DialogStack.createParams().add("key_overlay", true).add(ParamKeys.FORCE_BIND, false));
        } else if (type == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
            // The email-login bind uses the verify-code dialog with this dialog as bind_listener
            // and func_type 2; the unbind path passes unbind_listener and func_type 3.
            waitingLogin = true;
            showProgress();
            DialogStack.createAndShowDialog(activity, EmailSendVerifyCodeDialog.class, DialogStack.createParams().add("key_overlay", true).add("bind_listener", this).add("func_type", 2), false);
        } else if (type == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
            DialogStack.showDialogWithData(activity, AccountBindDialog.class, createParams().add("key_overlay", true));
        } else {
            waitingLogin = true;
            showProgress();
            // Maps the row key back to a ThirdChannel; a key with no match starts no login.
            ThirdChannel channel = findChannelByValue(type);
            if (channel != null) {
                ThirdController.loginThird(getActivity(), channel, this);
            }
        }

    }

    private void unbindChannel(int type) {
        bindMode = 1;
        // The mail row has no unbind flow, so a bound mail row ends here with bindMode already set
        // to 1.
        if (type == -100) {
            return;
        }

        if (type == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
            DialogStack.showDialogWithData(activity, AccountBindDialog.class, createParams().add("key_overlay", true));
        } else if (type == ThirdChannel.EMAIL_LOGIN.getValueInt()) {//解绑
            waitingLogin = true;
            showProgress();
            DialogStack.createAndShowDialog(activity, EmailSendVerifyCodeDialog.class, DialogStack.createParams().add("key_overlay", true).add("unbind_listener", this).add("func_type", 3), false);
        } else {//解绑
            waitingLogin = true;
            showProgress();
            ThirdChannel channel = findChannelByValue(type);
            if (channel != null) {
                ThirdController.loginThird(getActivity(), channel, this);
            }
        }
    }

    @Override
    protected void onInitFinished(Map<String, Object> params) {
        super.onInitFinished(params);
        // Keeps the base width and stretches the height by 1.077 with truncation, e.g. a 500 px
        // base height gives 538 px, centred in the parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getLayoutWidth(), (int) (getLayoutHeight() * 1.077));
        layoutParams.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(layoutParams);

    }

    @Override
    protected void initContent(Map<String, Object> params) {

        closeButton2 = (ImageView) findView(R.id.img_close);
        closeButton2.setOnClickListener(this);

        copyUidButton = (ImageView) findView(R.id.img_uid_copy);
        copyUidButton.setOnClickListener(this);

        uidView = (TextView) findView(R.id.txt_uid);

        switchAccountView = (TextView) findView(R.id.txt_switch_account);
        // Rounded background with a #666666 stroke-or-fill pair and a transparent one at radius
        // 30, as interpreted by CommonUtils.createRoundDrawable.
        Drawable drawable =
                CommonUtils.createRoundDrawable(activity, "#666666", "#00000000", 30);
        switchAccountView.setBackground(drawable);
        switchAccountView.setOnClickListener(this);

        LinearLayout layoutBind = (LinearLayout) findView(R.id.layout_bind);
        Drawable bindDrawable =
                CommonUtils.createRoundDrawable(activity, "#00000000", "#F4F6F8", 15);
        layoutBind.setBackground(bindDrawable);

        deleteAccountView = (TextView) findView(R.id.txt_delete_account);
        // Draws the delete and protocol links underlined.
        deleteAccountView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        deleteAccountView.setOnClickListener(this);

        protocolView = (TextView) findView(R.id.txt_protocol_setting);
        protocolView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        protocolView.setOnClickListener(this);
        LoginResult result = Global.getInstance().getLoginResult();
        if (result != null) {
            // The protocol link is hidden when the login result carries no protocol; with no login
            // result, the layout's own visibility stands.
            protocolView.setVisibility(result.getPushProtocolResult().hasProtocol() ? View.VISIBLE : View.GONE);
        }
        // Rows are built before the adapter is attached, so the first draw shows the default
        // unbound state until queryBindStatus returns.
        buildItems();
        RecyclerView recyclerView = (RecyclerView) findView(R.id.rv_related_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        adapter.notifyDataSetChanged();


    }

    /**
     * Applies one channel's server bind flag to its row when that row exists. For a bound channel
     * that is the current login, the row is not made tappable here. For other bound channels it is
     * tappable only when unbinding is enabled. An unbound channel falls back to its default name
     * and becomes tappable.
     */
    private void updateItemStatus(int amount, boolean isBind, String nickName, String defaultName) {
        PayParams payParams = findItemByValue(amount);
        SdkUser currentUser = getCurrentUser();
        if (isBind) {

            // Any bound channel, even one with no visible row, triggers setHideTourist.
            CommonUtils.setHideTourist();
            if (payParams != null) {
                payParams.setName(nickName);
                payParams.setRetryCount(1);
                if (currentUser.loginType == amount) {
                    payParams.setShowDialog(true);
                    payParams.setExtraData(getString(R.string.hg_sdk_current_login));
                } else {
                    if (Global.getInstance().isEnableUnbind()) {
                        payParams.setExtraData(getString(R.string.hg_str_unbind));
                        payParams.setOverlay(true);
                    } else {
                        payParams.setExtraData(getString(R.string.hg_sdk_has_binded));
                    }

                }
            }
        } else {
            if (payParams != null) {
                payParams.setName(defaultName);
                payParams.setOverlay(true);
                payParams.setRetryCount(0);
            }
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_already_relate;
    }

    /**
     * Linear scan over ThirdChannel.values(); returns the first value that matches, or null, for
     * example for the mail key -100.
     */
    private ThirdChannel findChannelByValue(int amount) {
        for (ThirdChannel channel : ThirdChannel.values()) {
            if (channel.getValueInt() == amount) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Returns the first row with the key, or null when that channel's row was not built.
     */
    private PayParams findItemByValue(int amount) {
        for (PayParams payParams : items) {
            if (payParams.getAmount() == amount) {
                return payParams;
            }
        }
        return null;
    }

    /**
     * 查询绑定状态
     */
    private void queryBindStatus(String accessToken) {
        // The spinner stays up until either callback closes it. A failure leaves the rows and UID
        // text unchanged.
        showProgress();
        HashMap<String, Object> params = new HashMap<>();
        params.put("accessToken", accessToken);

        TrackDataBuilder.track(activity, ApiEndpoint.QUERY_BIND.getFullUrl(), params, new ResultCallback<BindStatus>() {
            @Override
            public BindStatus getResponseResultObject() {
                return new BindStatus();
            }

            @Override
            public void onFailure(int code, String message) {
                closeProgress();
            }

            @Override
            public void onSuccess(BindStatus result, boolean isRecovered) {

                closeProgress();
                String uid = Global.getInstance().getLoginResult().getSuid();

                // The "UID : " prefix added here is stripped again when the copy button is
                // pressed.
                uidView.setText("UID : " + uid);
                // The delete-account link appears only when a logout URL is configured; it is
                // never hidden again here.
                if (!TextUtils.isEmpty(Global.getInstance().getLogoutUrl())) {
                    deleteAccountView.setVisibility(View.VISIBLE);
                }


                // 邮箱修改绑定逻辑判断
                mailChangeReason = result.getMailChangeBind();


                // Each channel's flag counts as bound only when it equals 1. The nickname becomes
                // the row name when bound, and the localized channel name is used when not.
                updateItemStatus(ThirdChannel.GOOGLE.getValueInt(), result.getGoogleBind() == 1, result.getGoogleNickName(), getString(R.string.hg_str_google));
                updateItemStatus(ThirdChannel.PLAY_GAME.getValueInt(), result.getPlayGameBind() == 1, result.getPlayGameNickName(), getString(R.string.hg_str_play_game));
                updateItemStatus(ThirdChannel.VKID.getValueInt(), result.getVkBind() == 1, result.getVkNickName(), getString(R.string.hg_str_vkid));
                updateItemStatus(ThirdChannel.FB.getValueInt(), result.getFbBind() == 1, result.getFbNickName(), getString(R.string.hg_str_facebook));
                updateItemStatus(ThirdChannel.TWITTER.getValueInt(), result.getTwitterBind() == 1, result.getTwitterNickName(), getString(R.string.hg_str_twitter));
                updateItemStatus(ThirdChannel.LINE.getValueInt(), result.getLineBind() == 1, result.getLineNickName(), getString(R.string.hg_str_line));
                updateItemStatus(ThirdChannel.HMS_LOGIN.getValueInt(), result.getHmsBind() == 1, result.getHmsNickName(), getString(R.string.hg_str_hms));
                updateItemStatus(ThirdChannel.OPPO_LOGIN.getValueInt(), result.getOppoBind() == 1, result.getOppoNickName(), getString(R.string.hg_str_oppo));
                updateItemStatus(ThirdChannel.GAMEWITH.getValueInt(), result.getGameWithBind() == 1, result.getGameWithNickName(), getString(R.string.hg_str_gamewith));

                updateItemStatus(ThirdChannel.EMAIL_LOGIN.getValueInt(), result.getEmailLoginBind() == 1, result.getEmailLoginNickName(), getString(R.string.hg_str_email));

                // Mail and SUID rows are handled apart from updateItemStatus and are always made
                // tappable. A bound mail row shows the change-bound text.
                PayParams mailPay = findItemByValue(-100);
                if (mailPay != null) {
                    mailPay.setOverlay(true);
                    if (result.getMailBind() == 1) {
                        mailPay.setName(result.getMailNickName());
                        mailPay.setRetryCount(1);
                        mailPay.setExtraData(getString(R.string.ht_str_change_bound));
                    } else {
                        mailPay.setName(getString(R.string.hg_str_mail));
                        mailPay.setRetryCount(0);
                    }
                }
                PayParams suidPay = findItemByValue(ThirdChannel.SUID_PSD_LOGIN.getValueInt());
                if (suidPay != null) {
                    suidPay.setOverlay(true);
                    // The SUID row counts as bound when the login result's password status is 1;
                    // it then shows the UID and the modify-password text.
                    if (Global.getInstance().getLoginResult().getPwdStatus() == 1) {
                        suidPay.setName(uid);
                        suidPay.setExtraData(getString(R.string.hg_str_suid_modify_psd));
                        suidPay.setRetryCount(1);
                    } else {
                        suidPay.setName(getString(R.string.hg_str_relation_suid_login));
                        suidPay.setExtraData(getString(R.string.hg_sdk_account_center_set_pwd));
                        suidPay.setRetryCount(0);
                    }
                }

                // All row objects were changed in place, so one full refresh redraws every row.
                adapter.notifyDataSetChanged();
            }
        });

    }

    private void bindThirdAccount(final ThirdChannel channel, String accessToken, final com.ralsatec.global.third.domain.LoginResult loginResult) {
        JSONObject jsonObject = new JSONObject();
        // Copies the third-party extra map into JSON; an entry that put rejects is skipped after
        // printing its stack trace.
        for (Map.Entry<String, Object> entry : loginResult.getExtra().entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Object> params = new HashMap<>();
        // The request pairs the SDK session token (accessToken) with the third-party token and
        // open id (cToken, cUid) under the channel value as userType, and asks for bind API v2.
        params.put("userType", channel.getValueInt());
        params.put("accessToken", accessToken);
        params.put("cToken", loginResult.getAccessToken());
        params.put("cUid", loginResult.getOpenId());
        params.put("extra", jsonObject.toString());
        params.put("bindApiVersion", "v2");
        TrackDataBuilder.track(activity, ApiEndpoint.THIRD_BIND.getFullUrl(), params, new ResultCallback<LoginResult>() {

            @Override
            public LoginResult getResponseResultObject() {
                return new LoginResult();
            }

            @Override
            public void onFailure(int code, String message) {
                // A failed bind marks the row failed, shows the server message in
                // RelationFailedDialog and saves -2 with that message.
                closeProgress();
                resetItem(channel);
                DialogStack.showDialogWithData(activity, RelationFailedDialog.class, createParams().add("key_overlay", true).add("error_msg", message));

                Global.getInstance().saveBindResult(-2, message, channel.getValueInt());
            }

            @Override
            public void onSuccess(LoginResult result, boolean isRecovered) {
                // The server's login result is passed to CommonUtils.emailSpecial, then given the
                // third-party login result and stored in Global with the same extra JSON sent in
                // the request.
                CommonUtils.emailSpecial(activity, channel, result, loginResult);

                result.setThirdLoginRet(loginResult);
                Global.getInstance().updateLoginResult(result, jsonObject.toString());
                closeProgress();

                // After a bind, the game's cached config is cleared, the tip dialog is shown,
                // tourist state and the tourist cache for the returned SUID are removed, and 0 is
                // saved as the bind result. The rows are not re-queried here.
                ConfigUtil.clear(activity, Global.getInstance().getGameId());
                DialogStack.createAndShowDialog(activity, RelationTipDialog.class, createParams().add("key_overlay", true), true);
                CommonUtils.setHideTourist();
                CommonUtils.removeTouristCacheAfterBind(activity, result.getSuid());
                Global.getInstance().saveBindResult(0, result.getMsg(), channel.getValueInt());
            }
        });

    }

    /**
     * Builds the same extra JSON and parameters as bindThirdAccount, but without bindApiVersion,
     * and posts them to the unbind endpoint.
     */
    private void unbindThirdAccount(final ThirdChannel channel, String accessToken, final com.ralsatec.global.third.domain.LoginResult loginResult) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : loginResult.getExtra().entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        HashMap<String, Object> params = new HashMap<>();
        params.put("userType", channel.getValueInt());
        params.put("accessToken", accessToken);
        params.put("cToken", loginResult.getAccessToken());
        params.put("cUid", loginResult.getOpenId());
        params.put("extra", jsonObject.toString());

        TrackDataBuilder.track(activity, ApiEndpoint.THIRD_UNBIND.getFullUrl(), params, new ResultCallback<LoginResult>() {

            @Override
            public LoginResult getResponseResultObject() {
                return new LoginResult();
            }

            @Override
            public void onFailure(int code, String message) {
                // A failed unbind only shows the server message; the row keeps its bound state.
                closeProgress();
                showToast(message);
            }

            @Override
            public void onSuccess(LoginResult result, boolean isRecovered) {
                closeProgress();
                showToast(getString(R.string.hg_str_unbind_success));
                // Re-queries bind status so the unbound row reverts to its default name and state.
                queryBindStatus(Global.getInstance().getLoginResult().getAccessToken());
            }
        });

    }

    private void resetItem(ThirdChannel channel) {
        // Requires a row for the channel, since the lookup result is used without a null check.
        // State -1 makes bindItem show the bind-failed text, and each row position with that key
        // is redrawn.
        findItemByValue(channel.getValueInt()).setRetryCount(-1);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getAmount() == channel.getValueInt()) {
                adapter.notifyItemChanged(i);
            }
        }
    }


}
