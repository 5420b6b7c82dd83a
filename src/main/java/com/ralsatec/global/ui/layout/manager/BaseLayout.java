/*
 * Provides the base for the SDK's payment pages: each is a LinearLayout hosted by an activity
 * through ActivityHost. The constructor inflates a shell with root, toolbar and content
 * containers. initLayout then fills the toolbar and content from the subclass's layout ids,
 * applies the title and runs initViews, so setParams should come first. Pages move between each
 * other through ActivityPageStack, show toasts and one reusable loading dialog, and end a payment
 * through onPaymentSuccess or notifyPayResult. Those methods notify Global and clear the page
 * stack, or only close the top page for fix-order accounts.
 */
package com.ralsatec.global.ui.layout.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.R;
import com.ralsatec.global.activity.ActivityHost;
import com.ralsatec.global.dialog.LoadingDialog;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.ui.layout.FixOrderLayout;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;

import java.util.Map;

/**
 * 提供基础的属性设置及功能
 */
public abstract class BaseLayout extends LinearLayout implements ActivityHost {

  /**
   * Set in inflateLayout before anything else, because ResUtils.id and every inflate call need it.
   */
  public Activity activity;

  private CharSequence title;

  private Map<String, Object> params;

  private LinearLayout rootLayout;
  private FrameLayout toolbarContainer;
  private FrameLayout contentContainer;

  private ImageView backButton;
  private TextView titleView;
  private LoadingDialog loadingDialog;

  /**
   * Set by finish(); once it is true, showMessage drops all messages.
   */
  private boolean finished = false;

  protected OrderInfo orderInfo;

  /**
   * Static, so it is shared by every layout instance. It is invoked only from onPaymentSuccess,
   * for fix-order accounts.
   */
  public static FixOrderLayout.PayResultCallback successCallback;


  public BaseLayout(Activity activity) {
    this(activity, null);
  }

  public BaseLayout(Activity activity, AttributeSet attrs) {
    this(activity, attrs, 0);
  }


  public BaseLayout(Activity activity, AttributeSet attrs, int defStyle) {
    super(activity, attrs, defStyle);
    inflateLayout(activity);
  }

  protected abstract int getLayoutId();

  protected int getToolbarLayoutId() {
    return R.layout.hg_sdk_layout_pay_toolbar;
  }

  private void inflateLayout(Activity activity) {
    this.activity = activity;
    // An inflation failure is only printed and leaves this layout without its shell containers.
    try {
      View rootView = inflate(activity, ResUtils.id(activity, R.layout.hg_sdk_layout_pay_layout),
          null);
      if (rootView != null) {
        addView(rootView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void bindToolbar(View toolbar) {
    backButton = toolbar.findViewById(ResUtils.id(activity, R.id.back));
    titleView = toolbar.findViewById(ResUtils.id(activity, R.id.title));
    // The back button goes through isActive, so a subclass's own back handling also applies to the
    // toolbar button.
    backButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        isActive();
      }
    });
  }

  @Override
  public void show() {

  }

  /**
   * The order of steps matters. The containers are found first, and the toolbar is inflated before
   * setTitle because inflating it binds titleView. The content is added before initViews so
   * findView can locate the subclass's views, and onLayoutReady runs last.
   */
  protected final void initLayout() {

    rootLayout = (LinearLayout) findView(R.id.root);
    toolbarContainer = (FrameLayout) findView(R.id.toolbar);
    contentContainer = (FrameLayout) findView(R.id.contentview);

    View toolBarContent = inflateToolbar();
    if (toolBarContent != null) {
      toolbarContainer.addView(toolBarContent,
          new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    View content = inflateContent();
    if (content != null) {
      contentContainer.addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    }

    setTitle(title);

    initViews();

    onLayoutReady();

  }

  protected void onLayoutReady() {
  }

  private View inflateToolbar() {
    try {
      // Any exception here returns null, and initLayout then leaves the toolbar container empty.
      View content = inflate(activity, ResUtils.id(activity, getToolbarLayoutId()), null);
      if (content != null) {
        bindToolbar(content);
      }
      return content;
    } catch (Exception e) {
      return null;
    }
  }

  protected View inflateContent() {
    View content = null;
    try {
      // Exceptions are swallowed, so content stays null and initLayout adds nothing to the content
      // container.
      content = inflate(activity, ResUtils.id(activity, getLayoutId()), null);
    } catch (Exception e) {

    }
    return content;
  }

  /**
   * 返回界面参数
   */
  public ActivityPageStack.FluentMap<String, Object> getParams() {
    // Only the current orderInfo is passed on, under "data"; the next page's setParams reads it
    // back into its own orderInfo.
    return ActivityPageStack.newParams().with("data", orderInfo);
  }

  /**
   * 关闭代理界面
   */
  protected void closeLayout() {
    // Clears the activity's whole page stack, unlike isActive, which closes only the top page.
    ActivityPageStack.clearActivity(activity);
  }

  /**
   * Marks this layout as finished.
   */
  @Override
  public void finish() {
    finished = true;
  }

  /**
   * Returns true if finish() was called previously.
   */
  @Override
  public boolean isFinishing() {
    return finished;
  }

  @Override
  public boolean isActive() {
    // The default back action closes only the top page and reports the event as handled.
    ActivityPageStack.closeTop(activity);
    return true;
  }

  public void onDetach() {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public void onNewIntent(Intent intent) {

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {

  }

  protected void startLayout(Class<? extends BaseLayout> pageType, boolean closeCurrent) {
    // Carries this page's order info forward and hands closeCurrent to ActivityPageStack.openPage
    // unchanged.
    startLayoutWithParams(pageType, getParams(), closeCurrent);
  }

  protected void startLayoutWithParams(Class<? extends BaseLayout> pageType,
      Map<String, Object> params, boolean closeCurrent) {
    ActivityPageStack
        .openPage(activity, pageType, params, closeCurrent);
  }

  public void setParams(Map<String, Object> params) {
    // Keeps the caller's map reference. The title defaults to "" when "key_title" is absent, and
    // orderInfo stays null without "data".
    this.params = params;
    title = getParam("key_title", "");
    orderInfo = getParam("data");
  }

  public <T> T getParam(String key) {
    return getParam(key, null);
  }

  public <T> T getParam(String key, T defaultValue) {
    // A key mapped to null returns the default, just like a missing key. The cast is unchecked, so
    // a value of the wrong type fails with ClassCastException at the caller's assignment, not
    // here.
    if (params != null) {
      Object o = params.get(key);
      if (o != null) {
        return (T) o;
      }
    }
    return defaultValue;
  }

  protected abstract void initViews();

  public <T extends View> T findView(int clvId) {
    // Translates the local id through ResUtils.id, looks it up, and tags the view under the
    // resolved id with the local id so getTagId can recover it.
    final int id = ResUtils.id(activity, clvId);
    View view = super.findViewById(id);
    view.setTag(id, clvId);
    return (T) view;
  }

  /**
   * 获取本地资源ID标记的数据
   */
  public int getTagId(View v) {
    // Reads the tag that findView stores under the view's own id. It returns 0 for views not
    // obtained through findView, or when the tag does not parse as an integer.
    Object o = v.getTag(v.getId());
    if (o == null) {
      return 0;
    }
    try {
      return Integer.parseInt("" + o);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  public String getString(int clvId) {
    return activity.getString(ResUtils.id(activity, clvId));
  }

  protected void setTitle(CharSequence t) {
    if (titleView != null) {
      titleView.setText(t);
    }
  }

  public void showMessage(CharSequence msg, int duration, boolean isForce) {
    // Messages are dropped after finish() and when they are null or empty.
    if (finished) {
      return;
    }
    if (TextUtils.isEmpty(msg)) {
      return;
    }
    CommonUtils.showCustomToast(activity, msg);
  }

  public void showMessage(CharSequence msg) {
    showMessage(msg, 0);
  }

  public void showMessage(CharSequence msg, int duration) {
    showMessage(msg, 0, false);
  }

  public void showError(String msg) {
    showMessage(msg);
  }

  public void showFailureMessage(String msg) {
    showError(msg);
  }

  public void reportPayError(String msg) {
    showError(msg);
  }

  public Dialog showLoading(CharSequence title, boolean cancelable) {
    try {
      // One dialog is reused per layout. Its listeners are cleared on every call so earlier
      // listeners don't carry over, and touching outside never cancels it. Any exception while
      // showing is printed, and the field is returned, which is null if construction failed.
      if (loadingDialog == null) {
        loadingDialog = new LoadingDialog(activity);
      }
      loadingDialog.setTitle(title);
      loadingDialog.setOnCancelListener(null);
      loadingDialog.setOnDismissListener(null);
      loadingDialog.setOnKeyListener(null);
      loadingDialog.setCancelable(cancelable);
      loadingDialog.setCanceledOnTouchOutside(false);
      loadingDialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return loadingDialog;
  }

  /**
   * Recorded in onPause and cleared by dismissDialog, so onResume shows the dialog again only if
   * it was showing at the last pause.
   */
  private boolean dialogWasShowing = false;
  @Override
  public void onResume() {
    if (dialogWasShowing && loadingDialog != null) {
      loadingDialog.dismiss();
      loadingDialog.show();
    }
  }

  @Override
  public void onPause() {
    dialogWasShowing = loadingDialog != null && loadingDialog.isShowing();
  }



  public Dialog showLoadingDialog(CharSequence title) {
    return showLoading(title, false);
  }

  public Dialog showDefaultLoading() {
    return showLoadingDialog(null);
  }

  public void dismissDialog() {
    // Clearing the flag first keeps a later onResume from reopening a dialog the page has already
    // closed.
    dialogWasShowing = false;
    if (loadingDialog != null) {
      try {
        loadingDialog.dismiss();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 本地及服务器订单支付回调
   */
  protected void onPaymentSuccess(String orderNum, double amount, String currency,
      String goodsId, OrderResult orderResult, String channel) {
    // Fix-order accounts skip the Global notice: only the static successCallback runs, and only
    // the top page closes. Other logins notify Global with the payment details and clear the whole
    // page stack.
    if (Global.getInstance().getLoginResult() != null &&
        Global.getInstance().getLoginResult().isFixOrderAccount()) {
      Logger.d("fix order account pay success, no callback");
      if (successCallback != null) {
        successCallback.onSuccess();
      }
      ActivityPageStack.closeTop(activity);
      return;
    }
    Global.getInstance()
        .noticePaySuccess(orderNum, amount, currency, goodsId, orderResult, channel);
    closeLayout();
  }

  public void onPayFailure(int errorCode, String errorMsg) {
    notifyPayResult(errorCode, errorMsg, -1);
  }

  protected void notifyPayResult(int errorCode, String errorMsg, int status) {
    // Uses the same split as onPaymentSuccess: fix-order accounts close only the top page without
    // any notice. Otherwise Global receives the code, message and status; PayWebLayout failures,
    // for example, arrive as (-2, message, -1).
    if (Global.getInstance().getLoginResult() != null &&
        Global.getInstance().getLoginResult().isFixOrderAccount()) {
      Logger.d("fix order account pay cancel or failed, no callback");
      ActivityPageStack.closeTop(activity);
      return;
    }
    Global.getInstance().noticePayResult(errorCode, errorMsg, status);
    closeLayout();
  }
}
