/*
 * Shows the step where the user enters a code mailed to an address and binds that address to the
 * logged-in account. initData reads the address, the force-bind flag, the agreement flag and the
 * next-flow name; initContent depends on the address and the flag already being set. Opening the
 * dialog starts a 60-second timer that keeps the resend text disabled. Typing a code enables the
 * finish button, and finishing posts the code with the access token to the bind endpoint. A
 * successful bind marks the cached login result as mail-bound, notifies Global and clears the
 * dialog stack; a failure re-enables resend.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.R;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 *     desc   : 邮箱验证界面
 * </pre>
 */
public class EmailVerifyDialog extends BaseDialog {

    private static String TAG = "hgsdk.email.verify";

    private ImageView backButton3;
    private TextView countDownText;
    private EditText codeInput;
    private FancyButton finishButton;
    /**
     * The single running resend timer, or null. cancelCountDown nulls it, so every exit path can
     * call it repeatedly and later calls do nothing.
     */
    private CountDownTimer countDownTimer;
    private String email;
    /**
     * Forwarded unchanged as the IS_AGREE field of the bind request.
     */
    private String agreeFlag;
    private boolean forceBind;
    /**
     * Compared against LOGIN_SUCCESS after a successful bind, to decide whether the login flow
     * must also be completed.
     */
    private String bindFlow;
    private ImageView closeButton5;

    public EmailVerifyDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        email = (String) getDataParam("email");
        Logger.d(TAG,"initData...email:"+email);
        // The cast unboxes into a primitive, so the caller must supply a non-null Boolean under
        // FORCE_BIND.
        forceBind = (Boolean) getDataParam(ParamKeys.FORCE_BIND);
        Logger.d(TAG,"initData...force_bind:"+forceBind);
        agreeFlag = (String) getDataParam(ParamKeys.IS_AGREE);
        // Read with an empty-string default, because the bind callback calls equals on this value.
        bindFlow = getDataParam(ParamKeys.NEXT_DIALOG_NAME,"");
    }

    @Override
    public void onBackPressed() {
        // Stops the timer first so it does not keep updating views of a dialog that is going away.
        this.cancelCountDown();
        this.onToolBarBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Close and back both cancel the timer before leaving. Close removes the whole stack and
        // finishes, while back only dismisses this dialog and shows the next one.
        if(view == closeButton5){
            Logger.d(TAG,"email...verify..call...close");
            this.cancelCountDown();
            DialogStack.removeAllAndFinish(activity);
        }else if(view == backButton3){
            Logger.d(TAG,"email...verify..call...back");
            this.cancelCountDown();
            DialogStack.dismissTopAndShowNext(activity);
        }else if(view == countDownText){
            Logger.d(TAG,"email...verify..call...verify..email..again");
            this.requestVerifyCode();
        }else if(view == finishButton){
            Logger.d(TAG,"email...verify..call...btn..finish");
            // The timer is cancelled before submitting, so if the bind fails the callback's reset
            // leaves resend immediately available.
            this.cancelCountDown();
            this.submitBind();
        }

    }

    private void cancelCountDown(){
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void submitBind() {
        //验证码绑定邮箱
        EventTracker.track(activity, "g_email_verify_call_bind", new Object[0]);
        showProgress();
        String apiUrl = UrlConfig.ApiEndpoint.EMAIL_BIND.getFullUrl();
        Map<String,Object> obj = new HashMap<>();
        obj.put(ParamKeys.MAIL_ADDRESS, email);
        obj.put(ParamKeys.IS_AGREE, agreeFlag);
        String code = codeInput.getText().toString().trim();
        obj.put(ParamKeys.MAIL_VERIFY_CODE,code);
        // Captured here so the success callback can flag this same object as mail-bound.
        LoginResult loginResult = Global.getInstance().getLoginResult();
        obj.put(ParamKeys.ACCESS_TOKEN,loginResult.getAccessToken());
        TrackDataBuilder.track(activity, apiUrl, obj, new ResultCallbackBase<Result>(Result.class) {
            @Override
            public void onFailure(int statusCode, String errStr) {
                closeProgress();
                EventTracker.track(activity, "g_email_verify_bind_failed", new Object[]{"msg", errStr, "code", statusCode});
                Logger.d(TAG,"verifyEmail..onFailure...statusCode:"+statusCode+"..err:"+errStr);
                resetCountDownText();
                CommonUtils.showToast(activity, errStr, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(Result result, boolean isCache) {
                closeProgress();
                Logger.d(TAG,"verifyEmail..onSuccess...result.code:"+result.getCode()+"..result.msg:"+result.getMsg());
                // Only code 0 counts as success. Any other server code is handled like a transport
                // failure, but the server message is shown instead.
                if(result.getCode() == 0){
                    EventTracker.track(activity, "g_email_verify_bind_succ", new Object[0]);
                    CommonUtils.showToast(activity, activity.getString(ResUtils.id(activity, R.string.hg_sdk_email_bind_success)), Toast.LENGTH_SHORT);
                    loginResult.setMailBind(1);
                    Global.getInstance().noticeBindEmailResult(0,"");
                    // Only when this dialog was opened from the login-success flow is the user
                    // cache refreshed and the login result delivered after binding.
                    if(bindFlow.equals(ParamKeys.LOGIN_SUCCESS)){
                        Global.getInstance().updateLoginUserCache();
                        Global.getInstance().noticeLoginResult();
                    }
                    cancelCountDown();
                    // The bind is complete, so the whole dialog stack is removed instead of
                    // returning to an earlier dialog.
                    DialogStack.removeAllAndFinish(activity);
                }else{
                    EventTracker.track(activity, "g_email_verify_bind_failed", new Object[]{"msg", result.getMsg(), "code", result.getCode()});
                    resetCountDownText();
                    CommonUtils.showToast(activity, result.getMsg(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void startCountDown(){
        // Cancelling first guarantees that only one timer writes to countDownText, even when a
        // resend succeeds while a countdown is still running.
        cancelCountDown();
        countDownText.setEnabled(false);
        // Grey marks the disabled state. onFinish and resetCountDownText restore the theme colour.
        countDownText.setTextColor(Color.parseColor("#999999"));
        countDownTimer = new CountDownTimer(60000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59,400 ms remaining shows as "(59s)" and the last
                // ticks show single-digit seconds.
                countDownText.setText(getString(R.string.hg_sdk_email_edit_verify_again)+" ("+(millisUntilFinished/1000)+"s)");
            }

            @Override
            public void onFinish() {
                countDownText.setText(getString(R.string.hg_sdk_email_edit_verify_again));
                countDownText.setTextColor(activity.getResources().getColor(ResUtils.id(activity,R.color.hg_sdk_not_bind_text_color_v2)));
                countDownText.setEnabled(true);
            }
        };
        countDownTimer.start();
    }

    /**
     * Puts the resend text in the same end state as onFinish, for the cases where the timer was
     * cancelled instead of running out.
     */
    private void resetCountDownText(){
        countDownText.setText(getString(R.string.hg_sdk_email_edit_verify_again));
        countDownText.setTextColor(activity.getResources().getColor(ResUtils.id(activity,R.color.hg_sdk_not_bind_text_color_v2)));
        countDownText.setEnabled(true);
    }

    private void requestVerifyCode(){
        EventTracker.track(activity, "g_email_verify_call_code", new Object[0]);
        showProgress();
        String apiUrl = UrlConfig.ApiEndpoint.EMAIL_VERIFY.getFullUrl();
        Map<String,Object> params = new HashMap<>();
        params.put(ParamKeys.MAIL_ADDRESS, email);
        // Besides the address and token, the app name is sent, taken from the device's application
        // label.
        params.put(ParamKeys.GAME_NAME_FIELD, DeviceUtils.getAppName(activity));
        LoginResult result = Global.getInstance().getLoginResult();
        params.put(ParamKeys.ACCESS_TOKEN,result.getAccessToken());
        TrackDataBuilder.track(activity, apiUrl, params, new ResultCallbackBase<Result>(Result.class) {
            @Override
            public void onFailure(int statusCode, String errStr) {
                closeProgress();
                EventTracker.track(activity, "g_email_verify_code_failed", new Object[]{"msg", errStr, "code", statusCode});
                Logger.d(TAG,"verifyEmail.again.onFailure...statusCode:"+statusCode+"..err:"+errStr);
                CommonUtils.showToast(activity, errStr, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(Result result, boolean isCache) {
                closeProgress();
                Logger.d(TAG,"bindEmail.again.onSuccess...result.code:"+result.getCode()+"..result.msg:"+result.getMsg());
                if(result.getCode() == 0){
                    EventTracker.track(activity, "g_email_verify_code_succ", new Object[0]);
                    // A new countdown starts only after the server accepts the request. On failure
                    // the resend text stays enabled, so the user can retry at once.
                    startCountDown();
                }else{
                    EventTracker.track(activity, "g_email_verify_code_failed", new Object[]{"msg", result.getMsg(), "code", result.getCode()});
                    CommonUtils.showToast(activity, result.getMsg(), Toast.LENGTH_SHORT);
                }
            }
        });
    }


    @Override
    public void setContentView(View view) {
        // The window is stretched to fill the screen. onInitFinished then sizes and centres the
        // visible root inside it.
        setContentView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.gravity = Gravity.CENTER;
        getWindow().setAttributes(wl);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_email_verify;
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        EventTracker.track(activity, "g_email_verify_show", new Object[0]);
        closeButton5 = (ImageView) findView(R.id.img_close);
        closeButton5.setOnClickListener(this);
        // In forced binding the close button is hidden, leaving only back or finishing the bind as
        // ways out.
        if(forceBind){
            closeButton5.setVisibility(View.GONE);
        }

        backButton3 = (ImageView) findView(R.id.img_back);
        backButton3.setOnClickListener(this);
        TextView detail = (TextView) findView(R.id.t_verify_detail);
        detail.setText(email);
        countDownText = (TextView) findView(R.id.count_down);
        countDownText.setOnClickListener(this);

        // Started as soon as the views exist, so resend is locked for the first 60 seconds the
        // dialog is open.
        startCountDown();

        finishButton = (FancyButton) findView(R.id.btn_finish);
        // Starts disabled. The watcher below enables it only when the trimmed input is non-empty,
        // so whitespace alone keeps it off.
        CommonUtils.setFancyButtonEnable(activity,finishButton,false);
        finishButton.setOnClickListener(this);
        codeInput = (EditText) findView(R.id.et_verify_code);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String account = codeInput.getText().toString().trim();
                CommonUtils.setFancyButtonEnable(activity,finishButton,!TextUtils.isEmpty(account));
            }
        });
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        // The root gets the size from getLayoutWidth and getLayoutHeight, centred in the
        // full-screen window set up in setContentView.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( getLayoutWidth(),  getLayoutHeight());
        params.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(params);
    }


}
