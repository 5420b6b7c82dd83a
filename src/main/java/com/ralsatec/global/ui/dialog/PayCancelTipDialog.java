/*
 * Retention dialog for an abandoned payment, offering to continue or exit plus a support email or
 * link. showPayCancelTip first asks shouldShowTip whether to skip the dialog, using the static
 * support fields and a per-user date saved when the checkbox was ticked; skipping reports the
 * outcome directly. Inside the dialog, initData reads the listener, call source and order, and
 * initContent wires the buttons. The continue and exit paths save the date if ticked, notify the
 * listener or report the global pay result, and close. Each button logs analytics, and web-pay
 * events are logged only when an order was given.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.LastPayTypePrefs;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.third.interfaces.OnPayExitListener;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.dialog.manger.NormalBaseDialog;
import com.ralsatec.global.ui.layout.manager.ActivityPageStack;
import com.ralsatec.global.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 支付挽留弹窗
 */

public class PayCancelTipDialog extends NormalBaseDialog {
    private CheckBox agreeCheckBox;
    private TextView sureButton, cancelButton;
    private OnPayExitListener exitListener;
    private OrderInfo orderInfo;
    /**
     * Shared by all instances and by the static date checks; dates are stored and parsed as
     * day-only strings in the default locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * True when the caller passed "call_source_from_dialog"; it decides whether closing pops the
     * dialog stack or finishes.
     */
    private boolean fromDialog = false;
    /**
     * Public and static, so they are set from outside and shared by every instance; an empty value
     * makes shouldShowTip skip the dialog. payCancelType "2" marks supportEmail as an email
     * address, and any other value marks it as a link.
     */
    public static String supportEmail, payCancelType;
    private ImageView copyImage;
    private TextView helpContentView;
    /**
     * True when an order was passed in; it gates the alternative button styles and the web-pay
     * analytics.
     */
    private boolean hasOrder = false;


    public PayCancelTipDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onInitFinished(Map<String, Object> params) {
        super.onInitFinished(params);
        if (hasOrder) {
            applyButtonStyles();
        }
    }

    public static void showPayCancelTip(final Activity activity, OrderInfo orderInfo) {
        // A true result means the dialog is skipped and the outcome is reported straight away.
        if (shouldShowTip(activity)) {
            Logger.d("不展示支付挽留弹窗...");
            // For a fix-order account, only the top page closes and no pay result is sent;
            // otherwise result -1 is reported and the page stack is cleared.
            if (Global.getInstance().getLoginResult().isFixOrderAccount()) {
                Logger.d("补款...");
                ActivityPageStack.closeTop(activity);
            } else {
                Logger.d("正常支付...");
                Global.getInstance().noticePayResult(-1, null);
                ActivityPageStack.clearActivity(activity);
            }

        } else {
            Logger.d("需要展示支付挽留弹窗 ....");
            // The exit listener repeats the skip path's normal-payment report; continuing needs
            // nothing extra here because the dialog closes itself afterwards.
            DialogStack.createAndShowDialog(activity, PayCancelTipDialog.class,
                    DialogStack.createParams()
                            .add("key_overlay", true)
                            .add("orderInfo", orderInfo)
                            .add("onPayExitListener", new OnPayExitListener() {
                                @Override
                                public void onPayExit() {
                                    Global.getInstance().noticePayResult(-1, null);
                                    ActivityPageStack.clearActivity(activity);
                                }

                                @Override
                                public void onPayContinue() {

                                }
                            }), true);

        }
    }

    public static void showPayCancelTipWithoutOrder(final Activity activity) {
        showPayCancelTip(activity, null);
    }

    /**
     * Today at 00:00:00.000 in the default time zone, so saved dates and the comparison both work
     * on whole days.
     */
    private static Date getTodayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    private void applyButtonStyles() {
        cancelButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.hg_sdk_pay_cancel_tip_cancel_bg_blue));
        cancelButton.setTextColor(resolveColor(R.color.hg_sdk_pay_cancel_tip_cancel_blue));

        sureButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.hg_sdk_pay_cancel_tip_sure_bg_blue));
        sureButton.setTextColor(resolveColor(R.color.hg_sdk_pay_cancel_tip_sure_text_blue));
    }

    /**
     * Opened from another dialog, it pops the stack and shows the next dialog; otherwise it
     * finishes.
     */
    private void closeAfterAction() {
        if (fromDialog) {
            DialogStack.dismissTopAndShowNext(activity);
        } else {
            finish();
        }
    }


    private boolean isEmailSupportType() {
        return !TextUtils.isEmpty(payCancelType) && payCancelType.equals("2");
    }


    private void onContinuePay() {
        DataAnalyzeUtils.payCancelDialogInfo(activity, "g_p_continue_payment", payCancelType, supportEmail);
        Logger.d("onPayContinue...cbAgreeFiveDay.isChecked():" + agreeCheckBox.isChecked());
        // The date is saved before the listener runs, so the next check already sees it.
        if (agreeCheckBox.isChecked()) {
            saveClickDate();
        }
        if (exitListener != null) {
            exitListener.onPayContinue();
            closeAfterAction();
        } else {
            // With no listener, continuing ends the same way as exiting: result -1 and the page
            // stack cleared.
            notifyPayResult(-1, null);
        }
    }

    private void onExitPay() {
        DataAnalyzeUtils.payCancelDialogInfo(activity, "g_p_confirm_cancel", payCancelType, supportEmail);
        Logger.d("onPayExit...cbAgreeFiveDay.isChecked():" + agreeCheckBox.isChecked());
        if (agreeCheckBox.isChecked()) {
            saveClickDate();
        }
        // Fix-order accounts bypass the listener: the dialog finishes, is taken off DialogStack,
        // and only the top page closes, with no pay result sent.
        if (Global.getInstance().getLoginResult().isFixOrderAccount()) {
            finish();
            DialogStack.removeDialog(activity, this);
            ActivityPageStack.closeTop(activity);
            return;
        }
        if (exitListener != null) {
            exitListener.onPayExit();
            closeAfterAction();
        } else {
            notifyPayResult(-1, null);
        }
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        exitListener = (OnPayExitListener) getDataParam("onPayExitListener");
        // Defaults to false when the key is absent.
        fromDialog = getDataParam("call_source_from_dialog", false);
        orderInfo = (OrderInfo) params.get("orderInfo");
        hasOrder = orderInfo != null;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each button logs a web-pay event (only with an order) before its own analytics and
        // action.
        if (v == cancelButton) {
            logWebPay("g_p_retainpayment_close");
            onExitPay();
        } else if (v == sureButton) {
            logWebPay("g_p_retainpayment_continue");
            onContinuePay();
        } else if (v == copyImage) {
            DataAnalyzeUtils.payCancelDialogInfo(activity, "g_p_copy_emali", payCancelType, supportEmail);
            copyToClipboard(supportEmail);
        } else if (v == helpContentView) {
            DataAnalyzeUtils.payCancelDialogInfo(activity, "g_p_click_email", payCancelType, supportEmail);
            // The help text opens a mail composer for type "2"; otherwise it treats supportEmail
            // as a URL to open.
            if (isEmailSupportType()) {
                DeviceUtils.sendEmail(activity, supportEmail);
            } else {
                DeviceUtils.openUrl(activity, supportEmail);
            }
        }
    }

    /**
     * The key is "last_click_date" plus the user's suid, so each account keeps its own date;
     * nothing is saved without a login result.
     */
    public void saveClickDate() {
        LoginResult loginResult = Global.getInstance().getLoginResult();
        if (loginResult == null) {
            return;
        }
        Date date = getTodayStart();
        String dateToday = dateFormat.format(date);
        LastPayTypePrefs.putStringPref(activity, "last_click_date" + loginResult.getSuid(), dateToday);
    }

    @Override
    public void showAfter() {
        super.showAfter();
        // Logged only after showing, and only when an order exists.
        logWebPay("g_p_retainpayment_open");
    }

    @Override
    protected void initContent(Map<String, Object> params) {
        helpContentView = findView(R.id.pay_cancel_tip_help_content);
        copyImage = findView(R.id.img_copy);
        agreeCheckBox = findView(R.id.cb_agree_five_day);
        sureButton = findView(R.id.btn_sure);
        cancelButton = findView(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        copyImage.setOnClickListener(this);
        helpContentView.setOnClickListener(this);

        // The email type shows the address as the help text; otherwise the layout's own text is
        // kept and underlined to read as a link.
        if (isEmailSupportType()) {
            helpContentView.setText(supportEmail);
        } else {
            helpContentView.getPaint().setFlags(TextPaint.UNDERLINE_TEXT_FLAG);
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_pay_cancel_dialog;
    }

    /**
     * True when the reminder may show again: no login, no saved date, an unparsable date, or more
     * than five whole days since the saved day. A date saved six days ago gives 6 > 5, so true;
     * five days ago gives 5, so false.
     */
    public static boolean isReminderDue(Context context) {
        LoginResult loginResult = Global.getInstance().getLoginResult();
        if (loginResult == null) {
            return true;
        }
        String lastClickDate = LastPayTypePrefs.getStringPref(context, "last_click_date" + loginResult.getSuid(), "");
        if (TextUtils.isEmpty(lastClickDate)) {
            return true;
        }

        Date lastDate;
        try {
            lastDate = dateFormat.parse(lastClickDate);
            if (lastDate == null) {
                return true;
            }
            long diffInMillis = getTodayStart().getTime() - lastDate.getTime();
            // Integer division of the millisecond gap by one day; both ends are midnights.
            long daysPassed = diffInMillis / (24 * 60 * 60 * 1000L);
            return daysPassed > 5;
        } catch (ParseException e) {
            e.printStackTrace();
            return true;
        }

    }

    /**
     * 返回 true 时不展示支付挽留弹窗: 5天内已勾选过, 或挽留类型、客服信息为空
     */
    public static boolean shouldShowTip(Context context) {
        return !isReminderDue(context) || TextUtils.isEmpty(payCancelType) || TextUtils.isEmpty(supportEmail);
    }

    protected void notifyPayResult(int status, String msg) {
        // Reports the result globally and clears the page stack; used when no exit listener was
        // given.
        Global.getInstance().noticePayResult(status, msg);
        ActivityPageStack.clearActivity(activity);
    }

    private void logWebPay(String event) {
        // Orders are optional (showPayCancelTipWithoutOrder passes null), so web-pay events are
        // skipped without one.
        if (!hasOrder) {
            return;
        }
        DataAnalyzeUtils.webPay(activity, event, orderInfo);
    }
}
