/*
 * Shows a small banner after login in its own application window over the activity. It slides the
 * banner down from the top and removes it after two seconds, on an outside touch, or when one of
 * its buttons opens another page. The constructor inflates the views and builds the window
 * parameters; show() fills in the user's icon and name, adds the window and starts the slide-in.
 * When the slide-in ends it schedules the auto-dismiss and a 500 ms poll that re-anchors the
 * window token to the dialog on top of DialogStack. dismiss() stops the poll and slides the banner
 * back up; when that ends it removes the window, updates SHOW_LOGIN_TIP in LoginStepRegistry
 * according to how the banner was closed, and finishes the dialog stack.
 */
package com.ralsatec.global.ui.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatec.global.HgActivity;
import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.base.BaseDialog2;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.loginstep.LoginStep;
import com.ralsatec.global.loginstep.LoginStepRegistry;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.ArrayList;

/**
 * 自动登陆浮标
 */

public class LoginSucceedTip {
    private View contentLayout;
    private Activity activity;
    private View contentView;
    private DisplayMetrics displayMetrics;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this tip; the auto-dismiss and the token poll both run there.
     */
    private Handler handler = new Handler();
    private TextView accountNameText;
    private ImageView headImage;
    private BaseDialog2 anchorView = null;
    /**
     * Set at the start of dismiss() and reset nowhere in this class; every caller of dismiss()
     * checks it, so once the banner starts closing, later triggers are ignored.
     */
    private boolean dismissing = false;
    /**
     * Starts at 2 and drops by one for each button hidden by the Global switches in initViews;
     * only the landscape width depends on it.
     */
    private int visibleButtonCount = 2;

    public LoginSucceedTip(Activity activity) {
        this.activity = activity;
        initViews();
    }

    /**
     * Fires two seconds after the slide-in ends, or after a failed show. The flag check skips it
     * if a button or outside touch already started the close, because dismiss() does not remove
     * this callback.
     */
    private Runnable autoDismissTask = () -> {
        if (!dismissing) {
            dismiss(true);
        }
    };
    // 跟随顶层弹窗更新浮标窗口的 token
    private Runnable tokenUpdateTask = new Runnable() {
        @Override
        public void run() {
            try {

                // Compares references, so a different top dialog, or the stack becoming empty
                // (null), triggers one re-anchor.
                BaseDialog2 curDialog = DialogStack.getTopDialog(activity);
                if (anchorView != curDialog) {
                    try {
                        anchorView = curDialog;
                        View anchor = anchorView == null ? null : anchorView.getRootView();
                        // With no top dialog, or one without a root view, the banner falls back to
                        // the activity's own decor view token.
                        if (anchor == null)
                            anchor = activity.getWindow().getDecorView();
                        if (anchor != null)
                            layoutParams.token = anchor.getWindowToken();
                        // Applies the new token to the window added in show(); a failure here is
                        // logged and polling continues.
                        windowManager.updateViewLayout(contentView, layoutParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Reschedules itself every 500 ms until dismiss() removes it; an exception before
                // this line, such as from getTopDialog, ends the polling silently.
                handler.postDelayed(tokenUpdateTask, 500);
            } catch (Exception e) {

            }
        }
    };

    private void initViews() {
        try {
            displayMetrics = activity.getResources().getDisplayMetrics();
            contentView = View.inflate(activity, ResUtils.id(activity, R.layout.hg_sdk_dialog_auto_login), null);
            contentLayout = findViewByResName(contentView, R.id.layoutContent);
            headImage = findViewByResName(contentView, R.id.imgHead);
            accountNameText = findViewByResName(contentView, R.id.txt_account_name);
            FancyButton personalCenter = findViewByResName(contentView, R.id.btnPersonalCenter);
            // Each button is hidden when its Global switch is off, and visibleButtonCount is
            // lowered so the landscape width matches.
            if (!Global.getInstance().isShowLoginBind()) {
                personalCenter.setVisibility(View.GONE);
                visibleButtonCount--;
            }
            // Disabling the button and cancelling the auto-dismiss keep a second tap or the timer
            // from racing the page launch.
            personalCenter.setOnClickListener((View view) -> {
                view.setEnabled(false);
                handler.removeCallbacks(autoDismissTask);
                openPersonalCenter();
            });
            FancyButton switchAccount = findViewByResName(contentView, R.id.btnSwitch);
            if (!Global.getInstance().isShowLoginSwitch()) {
                switchAccount.setVisibility(View.GONE);
                visibleButtonCount--;
            }
            switchAccount.setOnClickListener((View view) -> {
                DataAnalyzeUtils.switchAccount(activity);
                view.setEnabled(false);
                handler.removeCallbacks(autoDismissTask);
                openSwitchAccount();
            });
            windowManager = activity.getWindowManager();
            // Portrait spans the full width. Landscape uses a fixed width: 457 dp with both
            // buttons, 362 dp with one or none. At density 2.0 that is 914 px or 724 px.
            if (DeviceUtils.getOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
            } else {
                int width = dpToPx(362);
                if (visibleButtonCount == 2) {
                    width = dpToPx(457);
                } else if (visibleButtonCount == 1) {
                    width = dpToPx(362);
                }
                layoutParams = new WindowManager.LayoutParams(width,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
            }
            // Replaces the flags passed to the constructor. WATCH_OUTSIDE_TOUCH delivers
            // ACTION_OUTSIDE to the listener set in show(), and NOT_TOUCH_MODAL with NOT_FOCUSABLE
            // lets other touches and key input reach the windows behind.
            layoutParams.flags =
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            // Pins the window to the top centre; the slide animations move contentLayout, not the
            // window itself.
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            layoutParams.x = 0;
            layoutParams.y = 0;
        } catch (Exception e) {

        }

    }

    private void openSwitchAccount() {
        if (!dismissing) {
            HgActivity.launchPage(activity, 10);
            dismiss(false);
        }
    }

    private void openPersonalCenter() {
        if (!dismissing) {
            HgActivity.launchPage(activity, 11);
            dismiss(false);
        }
    }

    public void show() {
        try {
            // The icon type is the last clicked login type, unless auto-login picks the history
            // user's type instead (see applyUserTypeIcon).
            applyUserTypeIcon(activity, headImage, ConstantUtils.sClickedLoginType);
            SdkUser sdkUser = getCurrentUser();
            String name = CommonUtils.getUserTypeName(activity, sdkUser);
            accountNameText.setText(name);
            // Measuring with unspecified specs gives the natural height before the view is
            // attached; both animations use it as the slide distance.
            contentView.measure(0, 0);
            windowManager.addView(contentView, layoutParams);

            contentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only touches outside the banner close it; returning false leaves every touch
                    // unconsumed, so the buttons still receive their clicks.
                    if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        if (!dismissing)
                            dismiss(true);
                    }
                    return false;
                }

            });

            // Starts contentLayout one full banner height above its place and decelerates it to 0
            // over 200 ms.
            ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationY", -contentView.getMeasuredHeight(), 0f);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(200);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Token polling and the two-second auto-close start only once the banner is
                    // fully in. The current top dialog is recorded first, so the first poll
                    // re-anchors only if it has changed.
                    anchorView = DialogStack.getTopDialog(activity);
                    handler.postDelayed(tokenUpdateTask, 500);
                    handler.postDelayed(autoDismissTask, 2 * 1000);

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        } catch (Exception e) {
            Logger.d("添加浮标出错");
            // If adding or animating fails, the auto-dismiss is still scheduled so the close path
            // runs after two seconds.
            handler.postDelayed(autoDismissTask, 2 * 1000);
        }
    }

    private SdkUser getCurrentUser() {
        return LoginHelper.getLatestUser(activity);
    }

    /**
     * isDismiss is true for the timer and outside-touch closes, and false when a button opened
     * another page. Exceptions are swallowed, which leaves dismissing set.
     */
    private void dismiss(boolean isDismiss) {
        try {
            dismissing = true;
            // Stopping the poll first keeps it from calling updateViewLayout on a window about to
            // be removed.
            handler.removeCallbacks(tokenUpdateTask);
            if (windowManager != null) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationY", 0f, -contentView.getMeasuredHeight());
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setDuration(200);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        try {
                            // Removal is guarded on its own, so a window that was never added
                            // (after a failed show) does not stop the registry update and the
                            // stack finish.
                            windowManager.removeView(contentView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A timed or outside-touch close removes SHOW_LOGIN_TIP from the registry;
                        // a button close adds it.
                        if (isDismiss) {
                            LoginStepRegistry.getInstance().remove(LoginStep.SHOW_LOGIN_TIP);
                        } else {
                            LoginStepRegistry.getInstance().add(LoginStep.SHOW_LOGIN_TIP);
                        }

                        // Runs after either branch, so the dialog stack is finished whenever the
                        // slide-out completes.
                        DialogStack.removeAllAndFinish(activity);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animator.start();
            }
        } catch (Exception e) {
        }
    }

    private <T extends View> T findViewByResName(View rootView, int resId) {
        // Maps the id through ResUtils.id before the lookup; the cast is unchecked, so a wrong
        // target type fails at the caller's assignment.
        return (T) rootView.findViewById(ResUtils.id(activity, resId));
    }

    private int dpToPx(float dpValue) {
        // Truncates toward zero: 362 dp at density 1.5 gives 543 px.
        return (int) (dpValue * displayMetrics.density);
    }

    /**
     * With auto-login on and a history list present, the icon follows the latest-login user's
     * type; otherwise defaultType is used. Exceptions are swallowed.
     */
    public static void applyUserTypeIcon(Context context, ImageView view, int defaultType) {
        try {
            int type = defaultType;
            if (ConstantUtils.sIsAutoLogin) {
                ArrayList<SdkUser> list = CommonUtils.getHistoryUserList(context);
                if (list != null) {
                    // 没有最近登录的账号时使用 0
                    type = 0;
                    for (SdkUser sdkUser : list) {
                        // The first user flagged as latest wins, and the loop stops there.
                        if (sdkUser.isLatestLoginUser) {
                            type = sdkUser.loginType;
                            break;
                        }
                    }
                }
            }
            CommonUtils.setUserTypeDrawable(view, type);
        } catch (Exception e) {

        }
    }
}
