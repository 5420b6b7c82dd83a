/*
 * Base class for SDK dialogs that frames a subclass's content inside a shared toolbar layout and
 * ties the dialog to its host activity's lifecycle. The constructor picks the full-screen or
 * standard frame layout. A caller then passes the parameter map to initData and calls initialize,
 * which binds the toolbar, chooses the content container, attaches content and runs the
 * initContent and onInitFinished hooks. onPause and onResume dismiss, re-show and restore the
 * shared progress dialog, while back and close route through DialogStack. Size helpers derive
 * dialog dimensions from display metrics and cache them in static fields shared by every instance.
 */
package com.ralsatec.global.ui.dialog.manger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.dialog.LoadingDialog;
import com.ralsatec.global.lifecycle.DialogLifecycle;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.roundview.RoundLinearLayout;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements DialogLifecycle so the host can forward activity callbacks; the View.OnClickListener
 * onClick here only records the click, so subclasses that override it can call super to keep that
 * tracking.
 */
public abstract class BaseDialog extends com.ralsatec.global.base.BaseDialog2
        implements DialogLifecycle, View.OnClickListener {
    /**
     * Looked up in initialize; getRootView returns it and show fades it in.
     */
    protected RoundLinearLayout rootLayout;
    /**
     * Where setContentView attaches views; in overlay or full-screen mode initialize swaps it for
     * the toolbar parent frame.
     */
    protected FrameLayout contentLayout;
    protected View toolBar;
    protected View backButton;
    protected View closeButton;
    protected TextView titleView;
    protected BaseDialog selfDialog;
    /**
     * Left and right toolbar slots, bound from the toolbar layout in bindViews.
     */
    protected LinearLayout toolBarLeft, toolBarRight;

    /**
     * Read from "key_title" in initData and applied to titleView during initialize, since
     * titleView does not exist earlier.
     */
    private CharSequence title;

    public Activity activity;
    /**
     * Raw parameter map given to initData; getData casts it to DialogStack.ParamBuilder, so
     * getData only works when the map was built that way.
     */
    private Map<String, Object> dataParams;

    /**
     * 是否显示返回按钮
     */
    protected boolean showBackButton;
    /**
     * 是否显示关闭按钮
     */
    protected boolean showCloseButton;
    /**
     * 是否浮层样式显示
     */
    protected boolean overlay;
    /**
     * Set by finish and setFinish; once true, every toast method returns without showing anything.
     */
    private boolean finishing = false;

    /**
     * Bound to the looper of the thread that constructs the dialog; post, postDelayed and
     * removeRunnable all go through it.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler();
    /**
     * While true, onPause does not dismiss the dialog (unless isForceDismiss) and onResume does
     * not re-show it.
     */
    protected AtomicBoolean showLocked = new AtomicBoolean(false);
    protected Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Captured in onPause and used in onResume to bring the progress dialog back; closeProgress
     * clears it so a closed spinner is not restored.
     */
    private boolean progressWasShowing = false;
    /**
     * Makes the fade-in run at most once per instance, even when show is called again after a
     * pause.
     */
    private boolean fadeInPending = true;
    /**
     * Attached to every tracking event; getCanonicalName yields null for anonymous or local
     * subclasses.
     */
    public String mDialogClsName = this.getClass().getCanonicalName();

    private final DisplayMetrics displayMetrics;

    /**
     * Resolves the default dialog theme through ResUtils.id before delegating to the two-argument
     * constructor.
     */
    public BaseDialog(Activity context) {
        this(context, ResUtils.id(context, R.style.HgThemeAppDialog));
        this.activity = context;
    }

    /**
     * initWindow calls isFullScreen while the superclass part is still being built, so an override
     * runs before the subclass's own field initializers and must not depend on them.
     */
    public BaseDialog(Activity context, int themeResId) {
        super(context, themeResId);
        this.activity = context;
        displayMetrics = context.getResources().getDisplayMetrics();
        initWindow(context);

    }

    /**
     * Makes the dialog non-cancelable by back key or outside touch, then installs the frame
     * layout. It calls super.setContentView because this class's override adds into contentLayout,
     * which is still null at this point.
     */
    private void initWindow(Activity context) {
        this.selfDialog = this;
        this.activity = context;
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        if (isFullScreen()) {
            super.setContentView(ResUtils.id(context, R.layout.hg_sdk_dialog_fullscreen_toolbar));
            return;
        }
        super.setContentView(ResUtils.id(context, R.layout.hg_sdk_dialog_base_toolbar));
    }

    /**
     * The listener sits on the window's content root. For a view group, a touch listener only runs
     * when no child consumed the event, so an ACTION_DOWN reaching it is a tap on empty space; it
     * logs it, tracks it and hides the keyboard. Returning false leaves the event unconsumed.
     */
    private void installBlankAreaListener() {
        if (getWindow() != null) {
            View decorView = getWindow().findViewById(android.R.id.content);
            if (decorView != null) {
                decorView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            float touchX = event.getX();
                            float touchY = event.getY();
                            // 处理空白区域点击事件
                            //输入框失去焦点
                            Log.i("click empty area", "x:" + touchX + "y:" + touchY);
                            EventTracker.trackDialog(activity, "g_c_click_blank_base_dlg", mDialogClsName + " touchX:" + touchX + " touchY:" + touchY);
                            UiTextUtils.hideKeyboard(activity, getCurrentFocus());
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Comes from "key_overlay", which initData defaults to true.
     */
    protected boolean isOverlay() {
        return overlay;
    }

    /**
     * Returns an unmapped R id; inflateLayout resolves it through ResUtils.id.
     */
    protected int getToolBarLayoutId() {
        if (isFullScreen()) {
            return R.layout.hg_sdk_layout_toolbar_new;
        }
        return R.layout.hg_sdk_layout_toolbar;
    }

    /**
     * Shared exit path: onToolBarClose and closeDialog both end here, handing control to
     * DialogStack to remove the top dialog and show the next one.
     */
    protected void onToolBarBack() {
        DialogStack.dismissTopAndShowNext(activity);
    }

    protected void onToolBarClose() {
        onToolBarBack();
    }

    /**
     * Override to return true to fade in even when other dialogs are already on the stack.
     */
    protected boolean shouldAnimateIn() {
        return false;
    }
    //---------------------------Protect  Method

    protected int getContentLayoutId() {
        return getLayoutId();
    }

    /**
     * Called by initialize after content has been attached; the default just forwards to
     * initViews.
     */
    protected void initContent(Map<String, Object> params) {
        initViews(params);
    }

    protected int getLayoutId() {
        return 0;
    }

    protected void initViews(Map<String, Object> params) {
    }

    /**
     * 内容初始化完成后调用
     */
    protected void onInitFinished(Map<String, Object> params) {

    }

    /**
     * bindViews calls setOnClickListener on the back and close views without null checks, so any
     * toolbar layout returned by getToolBarLayoutId must contain both ids.
     */
    protected View inflateLayout() {
        View toolBarLayout = View.inflate(activity, ResUtils.id(activity, getToolBarLayoutId()), null);
        bindViews(toolBarLayout);
        return toolBarLayout;
    }

    /**
     * Any inflation error, including an id of 0, is swallowed and reported as null so subclasses
     * without a layout still initialize.
     */
    protected View inflateContentView() {
        View content;
        try {
            content = View.inflate(activity, ResUtils.id(activity, getContentLayoutId()), null);
        } catch (Exception e) {
            content = null;
        }
        return content;
    }

    /**
     * 复制内容到剪贴板
     */
    protected void copyToClipboard(String content) {
        // Any failure is caught and printed; in that case the success toast is skipped because it
        // comes after the copy.
        try {
            ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("hgsdkTxtEmail", content);
            clipboard.setPrimaryClip(clip);
            String str = activity.getString(ResUtils.id(activity, R.string.hg_str_copy_success));
            CommonUtils.showToast(activity, str, Toast.LENGTH_SHORT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the theme-less, deprecated Resources.getColor on a ResUtils-mapped id.
     */
    @SuppressWarnings("deprecation")
    protected int getColor(int colorId) {
        return activity.getResources().getColor(ResUtils.id(activity, colorId));
    }

    protected int resolveColor(int colorId) {
        return getColor(colorId);
    }

    protected void closeDialog() {
        onToolBarBack();
    }

    /**
     * No-op defaults for the forwarded activity callbacks; subclasses override those they need.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * Sets finishing before dismiss so isFinishing reports true and toasts are suppressed while
     * the dialog goes away.
     */
    @Override
    public void finish() {
        EventTracker.trackDialog(activity, "g_c_dialog_finish", mDialogClsName);
        finishing = true;
        dismiss();
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(View.inflate(activity, ResUtils.id(activity, layoutResID), null));
    }

    /**
     * Content always fills the container unless the three-argument overload is called directly.
     */
    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Only valid after initialize, since contentLayout is null before it. In non-overlay mode each
     * call replaces the previous content; in overlay mode views stack on top of what the container
     * already holds.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        if (!isOverlay()) {
            contentLayout.removeAllViews();
        }
        contentLayout.addView(view, layoutParams);
    }
    //---------------------------Public Method

    public DialogStack.ParamBuilder<String, Object> createParams() {
        return DialogStack.newParams();
    }

    /**
     * Truncates toward zero: at density 2.75, dp2px(260) = (int) 715.0 = 715.
     */
    public int dp2px(float value) {
        return (int) (displayMetrics.density * value);
    }

    /**
     * Unlike findViewById this has no null check, so an id missing from the layout throws. It tags
     * the view with the raw id under the resolved id so getId can recover it.
     */
    public <T extends View> T findView(int id) {
        int resId = ResUtils.id(activity, id);
        View v = super.findViewById(resId);
        v.setTag(resId, id);
        return (T) v;
    }

    /**
     * Maps the raw R id through ResUtils.id, then stores the raw id as a tag keyed by the resolved
     * id; initialize's own lookups go through this override.
     */
    @Override
    public <T extends View> T findViewById(int id) {
        int mId = ResUtils.id(activity, id);
        T v = super.findViewById(mId);
        if (v != null) {
            v.setTag(mId, id);
        }
        return v;
    }

    public Activity getActivity() {
        return activity;
    }

    public View getContent() {
        return contentLayout;
    }

    public DialogStack.ParamBuilder<String, Object> getData() {
        return (DialogStack.ParamBuilder<String, Object>) dataParams;
    }

    public <T> T getDataParam(String key) {
        return getDataParam(key, null);
    }

    /**
     * A stored null counts as absent and returns def. The cast is unchecked, so a value of the
     * wrong type only fails with ClassCastException where the caller assigns it.
     */
    public <T> T getDataParam(String key, T def) {
        if (dataParams != null) {
            Object value = dataParams.get(key);
            if (value != null) {
                return (T) value;
            }
        }
        return def;
    }

    /**
     * A view's own id equals the resolved id used as the tag key by findView and findViewById, so
     * this returns the raw id stored there; 0 if the view was never looked up that way or the tag
     * does not parse.
     */
    public int getId(View view) {
        Object id = view.getTag(view.getId());
        if (id == null) {
            return 0;
        } else {
            try {
                return Integer.parseInt("" + id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Example at 1080x2340 and densityDpi 440 (density 2.75): ratio 480/440 is capped to 1,
     * 1080*0.8 = 864, dp2px(260) = 715, so 715. It is then raised to measureMinHeight and capped
     * at the short side, 1080. The first result is cached statically for all dialogs.
     */
    public int getLayoutHeight() {
        if (cachedLayoutHeight > 0) {
            return cachedLayoutHeight;
        }

        float scaleRatio = 480.f / (float) displayMetrics.densityDpi;
        scaleRatio = (scaleRatio > 1.f) ? 1.f : scaleRatio;
        int minWH = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        cachedLayoutHeight = Math.min((int) (minWH * scaleRatio * 0.8), dp2px(260));

        int measuredMinHeight = measureMinHeight();
        if (cachedLayoutHeight < measuredMinHeight) {
            cachedLayoutHeight = measuredMinHeight;
        }
        if (cachedLayoutHeight > minWH) {
            cachedLayoutHeight = minWH;
        }
        return cachedLayoutHeight;
    }

    /**
     * Static caches shared by every instance; nothing in this class resets them, so values
     * computed first persist even if display metrics change later.
     */
    private static int cachedLayoutWidth;
    private static int cachedLayoutHeight;
    private static int cachedMinHeight;

    /**
     * Same scaling as height with 0.9 and 360dp: at 1080 px wide and density 2.75, min(972, 990) =
     * 972. If that falls below the minimum height it becomes 1.1 times that height, then it is
     * capped at the short side.
     */
    public int getLayoutWidth() {
        if (cachedLayoutWidth > 0) {
            return cachedLayoutWidth;
        }

        float scaleRatio = 480.f / (float) displayMetrics.densityDpi;
        scaleRatio = (scaleRatio > 1.f) ? 1.f : scaleRatio;
        int minWH = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        cachedLayoutWidth = Math.min((int) (minWH * scaleRatio * 0.9), dp2px(360));

        int measuredMinHeight = measureMinHeight();
        if (cachedLayoutWidth < measuredMinHeight) {
            cachedLayoutWidth = (int) (measuredMinHeight * 1.1f);
        }
        if (cachedLayoutWidth > minWH) {
            cachedLayoutWidth = minWH;
        }
        return cachedLayoutWidth;
    }

    @Override
    public View getRootView() {
        return rootLayout;
    }

    /**
     * Null until one of the showProgress methods has run.
     */
    public Dialog getShowProgress() {
        return progressDialog;
    }

    public String getString(int resId) {
        return activity.getString(ResUtils.id(activity, resId));
    }

    public CharSequence getText(int resId) {
        return activity.getText(ResUtils.id(activity, resId));
    }

    /**
     * Must run before initialize, which applies these flags; defaults are back and close hidden,
     * overlay on and an empty title.
     */
    public void initData(Map<String, Object> params) {
        this.dataParams = params;
        showBackButton = getDataParam("key_show_back", false);
        showCloseButton = getDataParam("key_show_close", false);
        overlay = getDataParam("key_overlay", true);
        title = getDataParam("key_title", "");
    }

    public boolean isBackUIVisible() {
        return backButton != null && backButton.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isFinishing() {
        return finishing;
    }

    /**
     * When true, onPause dismisses even if showLocked is set or the dialog is full-screen.
     */
    public boolean isForceDismiss() {
        return false;
    }

    /**
     * Read during construction to pick the frame layout, and again by the toolbar, initialize,
     * show and onPause.
     */
    public boolean isFullScreen() {
        return false;
    }

    /**
     * Does not call the superclass, so the back key only records an event unless a subclass adds
     * handling.
     */
    @Override
    public void onBackPressed() {
        EventTracker.trackDialog(activity, "g_c_dialog_back", mDialogClsName);
    }

    @Override
    public void onClick(View view) {
        EventTracker.trackViewClick(activity, view, mDialogClsName);
    }

    @Override
    public void onDestroy() {
        EventTracker.trackDialog(activity, "g_c_dialog_destroy", mDialogClsName);
        closeProgress();
    }

    /**
     * Since && binds tighter than ||, this dismisses when (showing, not locked and not
     * full-screen) or when isForceDismiss is true. The progress state is captured afterwards for
     * onResume.
     */
    @Override
    public void onPause() {
        EventTracker.trackDialog(activity, "g_c_dialog_pause", mDialogClsName);
        if (isShowing() && !showLocked.get() && !isFullScreen() || isForceDismiss()) {
            dismiss();
        }
        progressWasShowing = progressDialog != null && progressDialog.isShowing();
    }

    /**
     * The progress dialog is dismissed and shown again so its window is re-added after this
     * dialog's and sits above it.
     */
    @Override
    public void onResume() {
        EventTracker.trackDialog(activity, "g_c_dialog_resume", mDialogClsName);
        if (!isShowing() && !showLocked.get()) {
            show();
        }
        if (progressWasShowing && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.show();
        }
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public void removeRunnable(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * INVISIBLE rather than GONE, so the hidden button still takes its space in the toolbar.
     */
    public void setDisplayCloseEnabled(boolean visible) {
        if (closeButton != null) {
            closeButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean visible) {
        if (backButton != null) {
            backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setFinish(boolean finish) {
        finishing = finish;
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getText(resId));
    }

    /**
     * Ignored while titleView is null, which it is before initialize; initialize reapplies the
     * stored title.
     */
    @Override
    public void setTitle(CharSequence string) {
        if (titleView != null) {
            titleView.setText(string);
        }
    }

    /**
     * super.show comes first so the window exists. Fade-in applies only outside full-screen mode,
     * when shouldAnimateIn is true or this is the first dialog on the stack for the activity.
     * Full-screen windows are stretched to match_parent on each show, and the blank-area listener
     * is reinstalled on every call.
     */
    @Override
    public void show() {
        super.show();
        EventTracker.trackDialog(activity, "g_c_dialog_show", mDialogClsName);
        if (!isFullScreen()) {
            if (shouldAnimateIn() || (this.rootLayout != null && DialogStack.getDialogCount(activity) == 0)) {
                if (fadeInPending) {
                    fadeInPending = false;
                    rootLayout.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                }
            }
        } else {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        installBlankAreaListener();
    }

    public void showAfter() {
        EventTracker.trackDialog(activity, "g_c_dialog_show_after", mDialogClsName);
    }

    /**
     * Show the progress dialog
     *
     * @return dialog
     */
    public Dialog showProgress() {
        // All showProgress overloads end in one of the two three-argument variants that reuse a
        // single LoadingDialog.
        return showProgress(null);
    }

    /**
     * Show the progress dialog
     *
     * @param message
     * @return dialog
     */
    @SuppressWarnings("UnusedDeclaration")
    public Dialog showProgress(CharSequence message) {
        return showProgress(message, false);
    }

    /**
     * Show the progress dialog
     *
     * @param resourceId
     * @return dialog
     */
    @SuppressWarnings("UnusedDeclaration")
    public Dialog showProgress(int resourceId) {
        return showProgress(resourceId, false);
    }

    /**
     * Keeps the LoadingDialog instance for reuse and clears progressWasShowing so onResume does
     * not bring it back.
     */
    public void closeProgress() {
        EventTracker.trackDialog(activity, "g_c_dismiss_loading", mDialogClsName);
        progressWasShowing = false;
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * finishing and emptiness are checked when the call is made, not when the toast runs 300 ms
     * later on the main looper.
     */
    public void showDialogToast(final CharSequence message) {
        if (finishing) return;
        if (TextUtils.isEmpty(message)) return;
        //延迟300ms在主线程显示toast

        try {

            if (mainHandler != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showCustomDialogToast(activity, message);
                    }
                }, 300);
            } else {
                CommonUtils.showCustomDialogToast(activity, message);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same timing rules as the single-argument version, with the listener passed through to the
     * toast.
     */
    public void showDialogToast(final CharSequence message, final OnResultListener listener) {
        if (finishing) return;
        if (TextUtils.isEmpty(message)) return;
        //延迟300ms在主线程显示toast

        try {

            if (mainHandler != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showCustomDialogToast(activity, message, listener);
                    }
                }, 300);
            } else {
                CommonUtils.showCustomDialogToast(activity, message, listener);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the progress dialog
     *
     * @param message
     * @param cancelable
     * @return dialog
     */
    @SuppressWarnings("UnusedDeclaration")
    public Dialog showProgress(final CharSequence message, final boolean cancelable) {
        try {
            EventTracker.trackDialog(activity, "g_c_show_loading", mDialogClsName);
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(activity);
            }
            progressDialog.setTitle(message);
            progressDialog.setOnCancelListener(null);
            progressDialog.setOnDismissListener(null);
            progressDialog.setOnKeyListener(null);
            progressDialog.setCancelable(cancelable);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return progressDialog;
    }

    /**
     * Show the progress dialog
     *
     * @param resourceId
     * @param cancelable
     * @return dialog
     */
    @SuppressWarnings("UnusedDeclaration")
    public Dialog showProgress(final int resourceId, boolean cancelable) {
        return showProgress(getText(resourceId), cancelable);
    }

    /**
     * Same as the two-argument variant but keeps the given cancel listener, which only fires when
     * cancelable is true.
     */
    public Dialog showProgress(final CharSequence message, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        try {
            EventTracker.trackDialog(activity, "g_c_show_loading", mDialogClsName);
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(activity);
            }
            progressDialog.setTitle(message);
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.setOnDismissListener(null);
            progressDialog.setOnKeyListener(null);
            progressDialog.setCancelable(cancelable);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return progressDialog;
    }


    @SuppressWarnings("UnusedDeclaration")
    public void showToast(int textId) {
        showToast(getText(textId));
    }

    @SuppressWarnings("UnusedDeclaration")
    public void showToast(int textId, boolean isDialogShow) {
        showToast(getText(textId), 0, false);
    }


    @SuppressWarnings("UnusedDeclaration")
    public void showToast(final CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Show a temporary message as a toast.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void showToast(final CharSequence text, final int duration) {
        showToast(text, 0, false);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void showToast(final CharSequence text, final boolean isDialogShow) {
        showToast(text, 0, isDialogShow);
    }

    /**
     * Every showToast overload ends here; it shows a custom toast through CommonUtils unless the
     * dialog is finishing or the text is empty.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void showToast(final CharSequence text, final int duration, final boolean isDialogShow) {
        if (finishing) return;
        if (TextUtils.isEmpty(text)) return;

        try {
            CommonUtils.showCustomToast(activity, text);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //---------------------------Private Method
    private void bindViews(View toolbarBody) {
        toolBar = toolbarBody.findViewById(ResUtils.id(activity, R.id.layoutToolBar));
        backButton = toolbarBody.findViewById(ResUtils.id(activity, R.id.imgTBack));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolBarBack();
            }
        });
        toolBarLeft = toolbarBody.findViewById(ResUtils.id(activity, R.id.layoutToolBarLeft));
        titleView = toolbarBody.findViewById(ResUtils.id(activity, R.id.txtTTitle));
        closeButton = toolbarBody.findViewById(ResUtils.id(activity, R.id.imgTClose));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolBarClose();
            }
        });
        toolBarRight = toolbarBody.findViewById(ResUtils.id(activity, R.id.layoutToolBarRight));
    }

    /**
     * Order matters here. The frame views are found, the toolbar is added, the container is
     * chosen, the initData flags are applied, and content is attached before the hooks run, so
     * initContent can rely on the attached content.
     */
    protected final void initialize(Map<String, Object> data) {
        // 加载当前的layout
        contentLayout = (FrameLayout) findViewById(R.id.layoutContent);
        rootLayout = (RoundLinearLayout) findViewById(R.id.layoutRoot);

        FrameLayout toolBarLayout = (FrameLayout) findViewById(R.id.layoutToolBarParent);
        View toolBar = inflateLayout();
        if (toolBar != null) {
            toolBarLayout.addView(toolBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        View content = inflateContentView();

        // In these modes the toolbar parent becomes the content container and is stretched to fill
        // the root.
        if (isOverlay() || isFullScreen()) {
            contentLayout = toolBarLayout;
            toolBarLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }

        setDisplayCloseEnabled(showCloseButton);
        setDisplayHomeAsUpEnabled(showBackButton);
        setTitle(title);

        if (content != null) {
            setContentView(content);
        }
        initContent(data);
        onInitFinished(data);
    }

    /**
     * Inflates the login layout and measures it with 0, which is an UNSPECIFIED spec, giving its
     * natural height, then adds 70dp for the toolbar. Example: 900 px plus dp2px(70) = 192 at
     * density 2.75 gives 1092. The result is cached statically.
     */
    private int measureMinHeight() {
        if (cachedMinHeight > 0) {
            return cachedMinHeight;
        }

        // 动态计算有头部工具条的对话框的最小高度
        View innerView = View.inflate(activity, ResUtils.id(activity, R.layout.hg_sdk_dialog_login), null);
        innerView.measure(0, 0);
        int innerHeight = innerView.getMeasuredHeight();
        int toolbarHeight = dp2px(70);

        cachedMinHeight = innerHeight + toolbarHeight;
        return cachedMinHeight;
    }

    /**
     * Created lazily by showProgress and reused for every later progress call on this dialog.
     */
    protected LoadingDialog progressDialog;

}
