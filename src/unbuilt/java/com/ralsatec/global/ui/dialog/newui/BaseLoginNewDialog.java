package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralsatec.global.R;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.domain.HelpInfo;
import com.ralsatec.global.config.InitStateTracker;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.login.InitManager;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ResUtils;

import java.util.Map;

/**
 * Login dialog that builds its channel list once configuration is ready, showing a spinner or a
 * network-error image until then.
 */
public abstract class BaseLoginNewDialog extends BaseLoginDialog implements View.OnClickListener {

    public final int columnCount = 4;

    /** 等待中，或者请求错误显示 */
    private ImageView progressImage;

    /** 布局容器 */
    private FrameLayout rootLayout2;

    public BaseLoginNewDialog(Activity activity) {
        super(activity);
        DataAnalyzeUtils.showLoginWindow(this.activity);
    }

    /**
     * 按钮点击
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Any click counts as user activity and drops the delayed window tracking.
        cancelPendingTrack();
        Object tag = v.getTag();
        if (tag instanceof ThirdChannel) {
            onChannelClicked((ThirdChannel)tag);
        }
    }

    /** 加载数据 */
    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        DataAnalyzeUtils.track(activity, "g_l_view_init_data");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Global.getInstance().noticeLoginDialogShow(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelPendingTrack();
    }

    /** 初始化View */
    @Override
    protected void initContent(Map<String, Object> data) {
        super.initContent(data);
        DataAnalyzeUtils.track(activity, "g_l_view_init_view");

        // Both views must be found before requestLoginList or createLoginList, since both switch
        // their visibility.
        rootLayout2 = findViewById(R.id.fl_view_root);
        progressImage = findViewById(R.id.login_progress_img);

        // Without configuration, the list is requested and built on success. Otherwise it is built
        // at once, and init falls back to cache if the init request has not succeeded.
        if (!InitStateTracker.isReady(InitStateTracker.InitStep.Config)) {
            requestLoginList();
        } else {
            createLoginList();

            if (!InitStateTracker.isReady(InitStateTracker.InitStep.Init_Req_Succ)) {
                InitManager.initFromCache(activity);
            }
        }
    }

    /** 创建登录按钮 */
    public void createLoginList() {
        DataAnalyzeUtils.track(activity, "g_l_create_LoginList");
        showLoginContent();
        ImageView ivLogo = findViewById(R.id.login_logo_img);
        ivLogo.setOnClickListener(v -> {
            Object tag = v.getTag();
            // The one-second timer starts at the first tap, so three taps must land inside it. On
            // the third tap the tag stays at 2, so further taps within that second show the toast
            // again.
            if (tag == null) {
                v.setTag(1);
                // 1秒内没有第二次点击，清除记录
                v.postDelayed(() -> {
                    v.setTag(null);
                }, 1000);
            } else if(tag instanceof Integer){
                int count = (int) tag;
                count++;
                if (count == 3) {
                    // 显示版本号
                    CommonUtils.showCustomToast(activity, "5.0.0.28");
                } else {
                    v.setTag(count);
                }
            }
        });
    }

    /**
     * 第三方登录按钮点击
     */
    public void onChannelClicked(ThirdChannel channel) {
        login(channel);
    }

    private void cancelPendingTrack() {
        if (autoTrackRunnable != null) {
            handler.removeCallbacks(autoTrackRunnable);
            autoTrackRunnable = null;
        }
    }

    private Runnable autoTrackRunnable;

    @Override
    public void showAfter() {
        super.showAfter();
        DataAnalyzeUtils.track(activity, "g_l_view_end");
        autoTrackRunnable = () -> DataAnalyzeUtils.trackWindow(activity);
        // Fires 20 seconds after showing unless a click or onStop cancels it first.
        handler.postDelayed(autoTrackRunnable, 20 * 1000);
        // Paired with the false notice in onDestroy.
        Global.getInstance().noticeLoginDialogShow(true);
    }

    @Override
    public void onBackPressed() {}

    private void requestLoginList() {
        DataAnalyzeUtils.track(activity, "g_l_init_LoginList");
        showLoadingAnimation();
        InitManager.initInternal(activity, new InitManager.InitCallback() {
            @Override
            public void onSuccess(HelpInfo config, boolean byNetwork) {
                EventTracker.track(activity, "g_l_getlogtype", new Object[]{"login_list", LoginHelper.getLoginChannels()});
                LoginHelper.registerDevice(activity);
                createLoginList();
            }
    
            @Override
            public void onFailure(int code, String msg) {
                EventTracker.trackNamed(activity, "g_l_getlogtype", "req_err",
                        new Object[]{"req_err", msg, "req_code", Integer.valueOf(code)});
                // 显示网络错误
                showNetworkError();
            }
        });
    }

    private void showNetworkError() {
        rootLayout2.setVisibility(View.GONE);
        progressImage.setVisibility(View.VISIBLE);
        // Stops the spinner started by showLoadingAnimation before the error image replaces it.
        progressImage.clearAnimation();
        progressImage.setImageResource(
            ResUtils.id(activity, R.drawable.hg_sdk_login_wifi)
        );
    }


    private void showLoadingAnimation() {
        rootLayout2.setVisibility(View.GONE);
        progressImage.setVisibility(View.VISIBLE);
        progressImage.setImageResource(
            ResUtils.id(activity, R.drawable.hg_sdk_login_loading)
        );
        // Rotates from 360 to 0 about the view's centre, one turn every two seconds, repeating
        // until clearAnimation.
        RotateAnimation mRotateAnimation = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, 
        Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setDuration(2 * 1000); //设置动画持续时间
        mRotateAnimation.setRepeatCount(Animation.INFINITE); //设置重复次数
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        mRotateAnimation.setInterpolator(new LinearInterpolator());//不停顿
        progressImage.startAnimation(mRotateAnimation); //开始动画
    }
    
    private void showLoginContent() {
        rootLayout2.setVisibility(View.VISIBLE);
        progressImage.setVisibility(View.GONE);
        progressImage.clearAnimation();
    }

}
