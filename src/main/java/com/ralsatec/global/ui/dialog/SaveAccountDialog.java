/*
 * Offers a guest player the choice of linking the guest account or starting a new game. Confirm
 * sends the stored guest suid and the current access token to the guest-bind endpoint. On success
 * the stored guest credentials and guest cache are cleared and the global login result is
 * replaced. A toast follows, and then the whole dialog stack is closed. Cancel, the hidden close
 * area and back all go through handleCloseAction. That method either opens a forced email bind
 * dialog or closes the stack, depending on the next-dialog parameter.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存账号弹窗
 */
public class SaveAccountDialog extends BaseDialog {

    private TextView titleText;
    private TextView leftContentText;
    private TextView centerContentText;
    private LinearLayout closeLayout;
    private FancyButton cancelButton;
    private FancyButton confirmButton;
    private TextView agreementText;

    /**
     * The next-dialog name read from the params. It alone decides where handleCloseAction routes.
     */
    private String action;

    public SaveAccountDialog(Activity context) {
        super(context);
    }

    @Override
    protected void onInitFinished(Map<String, Object> savedInstanceState) {
        super.onInitFinished(savedInstanceState);
        //set rootview layout params
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(dp2px(421), dp2px(211));
        rootParams.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(rootParams);
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        action = getDataParam(ParamKeys.NEXT_DIALOG_NAME, "");
    }

    @Override
    public void onBackPressed() {
        // Routes the back key like cancel before the default back handling runs.
        handleCloseAction();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == cancelButton) {
            handleCloseAction();
        } else if (v == confirmButton) {
            // The spinner stays up until the request callback closes it, on failure or on success.
            showProgress();
            // Needs a current login result, because the access token is taken from it. The suid
            // comes from config stored under the current game id.
            bindTouristAccount(
                    ConfigUtil.getSuid(activity, Global.getInstance().getGameId()),
                    Global.getInstance().getLoginResult().getAccessToken());

        } else if (v == closeLayout) {
            handleCloseAction();
        }
    }

    @Override
    public void setContentView(View view) {
        // The dialog window fills the screen, and the visible card is sized later by
        // onInitFinished.
        setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams wl = getWindow().getAttributes();

        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.gravity = Gravity.CENTER;
        getWindow().setAttributes(wl);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_public_tips;
    }

    @Override
    protected void initContent(Map<String, Object> savedInstanceState) {

        titleText = (TextView) findView(R.id.txt_title);
        titleText.setText(getString(R.string.hg_str_save_account));

        leftContentText = (TextView) findView(R.id.txt_content_gravity_left_default);
        leftContentText.setVisibility(View.GONE);

        centerContentText = (TextView) findView(R.id.txt_content_gravity_center);
        centerContentText.setVisibility(View.VISIBLE);
        centerContentText.setText(getString(R.string.hg_str_save_content));

        closeLayout = (LinearLayout) findView(R.id.img_close);
        // Hidden but kept in the layout space. Its listener is still attached and routes to
        // handleCloseAction.
        closeLayout.setVisibility(View.INVISIBLE);
        closeLayout.setOnClickListener(this);


        cancelButton = (FancyButton) findView(R.id.btn_cancel);
        // The cancel button is labelled as a new game and does not bind. It goes through
        // handleCloseAction.
        cancelButton.setText(getString(R.string.hg_str_new_game));
        cancelButton.setOnClickListener(this);

        confirmButton = (FancyButton) findView(R.id.btn_confirm);
        confirmButton.setText((getString(R.string.hg_str_relation)));
        confirmButton.setOnClickListener(this);

        agreementText = (TextView) findView(R.id.txt_user_agreement);
        UiTextUtils.setLoginProtocolText(activity, agreementText);
    }

    private void handleCloseAction() {
        // Only BIND_EMAIL_DIALOG opens the email bind dialog, overlaid and forced. Any other
        // value, including the "" default, closes every dialog and finishes the activity.
        if (ParamKeys.BIND_EMAIL_DIALOG.equals(action)) {
            //跳转到绑定邮箱弹窗
            DialogStack.ParamBuilder<String, Object> builder = DialogStack.createParams()
                    .add("key_overlay", Boolean.TRUE)
                    .add(ParamKeys.FORCE_BIND, Boolean.TRUE);
            DialogStack.showDialogWithData(getActivity(), EmailBindDialog.class, builder);
        } else {
            DialogStack.removeAllAndFinish(activity);
        }
    }

    private void bindTouristAccount(final String loginSuid, final String loginAccessToken) {
        // The request body carries the guest suid and accessToken, as read by the confirm handler.
        HashMap<String, Object> params = new HashMap<>();
        params.put("suid", loginSuid);
        params.put("accessToken", loginAccessToken);
        TrackDataBuilder.track(getActivity(), UrlConfig.ApiEndpoint.TOURIST_BIND.getFullUrl(), params, new ResultCallbackBase<LoginResult>(LoginResult.class) {
            @Override
            public void onFailure(int statusCode, String error_msg) {
                // On failure the dialog stays open and shows the server message, so the user can
                // try again or cancel.
                closeProgress();
                showDialogToast(error_msg);
            }

            @Override
            public void onSuccess(LoginResult result, boolean isCache) {
                closeProgress();

                //清除保存的游客账号密码
                ConfigUtil.clear(activity, Global.getInstance().getGameId());
                //隐藏做过游客模式注册或登录了
                CommonUtils.setHideTourist();


                //保存关联后的用户信息
                // the answer names no login type: the bound account keeps the one it logged in with
                result.setLoginType(Global.getInstance().getLoginResult().getLoginType());
                // The login type was copied onto the result just above, so the stored login result
                // keeps it.
                Global.getInstance().updateLoginResult(result, "");
                //移除上次游客缓存数据
                CommonUtils.removeTouristCacheAfterBind(getActivity(), result.getSuid());

                // Refreshed after updateLoginResult, so the cache reflects the bound account.
                Global.getInstance().updateLoginUserCache();
                // The stack is closed only when the toast reports back through its listener.
                showDialogToast(getString(R.string.hg_sdk_email_bind_success), new OnResultListener() {
                    @Override
                    public void onResult(Intent data) {
                        DialogStack.removeAllAndFinish(activity);
                    }
                });


            }
        });

    }



}
