/*
 * Birth-date confirmation dialog. Tapping the date row stacks AgeDateSelectDialog on top, and its
 * listener writes the chosen year, month and day into this dialog's fields and labels. Confirm
 * requires all three to be positive, then sends them with the login access token to the
 * PAY_AGE_REAL_NAME endpoint through TrackDataBuilder.track. On success it notifies the
 * DateConfirmListener from initData and dismisses the top dialog. Cancel notifies and dismisses
 * without any request. showLocked is set while the picker is open and cleared when a date comes
 * back.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.PayListResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.dialog.manger.NormalBaseDialog;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;
import java.util.Map;

/**
 * 未实名认证年龄约束
 */
public class AgeConfirmDialog extends NormalBaseDialog {

    private LinearLayout dateLayout;
    private TextView yearText;
    private TextView monthText;
    private TextView dayText;

    private FancyButton cancelButton;
    private FancyButton sureButton;

    private TextView contentText;
    private TextView tipAgeText;
    private TextView tipMoneyText;

    /**
     * Comes from the "k_listener" param; it may be null, so every call is guarded.
     */
    private DateConfirmListener listener;

    /**
     * These stay 0 until a date is picked; isValidDate rejects zero, and the picker replaces zero
     * parts with its defaults.
     */
    private int year;
    private int month;
    private int day;

    /**
     * onConfirm fires only after the server accepts the date; onCancel fires from the cancel
     * button.
     */
    public interface DateConfirmListener {
        void onConfirm(int y, int m, int d);

        void onCancel();
    }

    public AgeConfirmDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutHeight() {
        // Height is 372 minus 50 dp, so dp2px(322).
        return dp2px(372 - 50);
    }

    @Override
    public int getLayoutWidth() {
        return dp2px(552);
    }

    @Override
    public void initData(Map<String, Object> dataParams) {
        super.initData(dataParams);
        this.listener = (DateConfirmListener) getDataParam("k_listener");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.hg_sdk_dialog_age_confirm_dialog;
    }

    @Override
    protected void initViews(Map<String, Object> dataParams) {
        // Records the "g_p_jpaopen" event whenever the views are built; a successful submit
        // records "g_p_jpasuccess".
        DataAnalyzeUtils.track(activity, "g_p_jpaopen");
        dateLayout = (LinearLayout) findView(R.id.ll_date_picker);
        yearText = (TextView) findView(R.id.tv_year);
        monthText = (TextView) findView(R.id.tv_month);
        dayText = (TextView) findView(R.id.tv_day);
        cancelButton = (FancyButton) findView(R.id.btnCancel);
        sureButton = (FancyButton) findView(R.id.btnSure);

        contentText = (TextView) findView(R.id.tv_content);
        tipAgeText = (TextView) findView(R.id.tv_tip_one);
        tipMoneyText = (TextView) findView(R.id.tv_tip_two);

        // The four content strings are joined with newlines into a single text; the two tip texts
        // below follow the same pattern.
        contentText.setText(getString(R.string.hg_sdk_age_confirm_content_one) + "\n"
                + getString(R.string.hg_sdk_age_confirm_content_two) + "\n"
                + getString(R.string.hg_sdk_age_confirm_content_three) + "\n"
                + getString(R.string.hg_sdk_age_confirm_content_four));

        // tip
        tipAgeText.setText(getString(R.string.hg_sdk_age_confirm_tip_age_one) + "\n"
                + getString(R.string.hg_sdk_age_confirm_tip_age_two) + "\n"
                + getString(R.string.hg_sdk_age_confirm_tip_age_three));

        tipMoneyText.setText(getString(R.string.hg_sdk_age_confirm_tip_money_one) + "\n"
                + getString(R.string.hg_sdk_age_confirm_tip_money_two) + "\n"
                + getString(R.string.hg_sdk_age_confirm_tip_money_three));

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showLocked is set here and cleared only when the picker reports a date through
                // onDateSelected.
                showLocked.set(true);
                // The current year, month and day go to the picker as k_ params, so it reopens at
                // the last choice; on first open they are all 0.
                DialogStack.showDialogWithData(activity,
                        AgeDateSelectDialog.class,
                        DialogStack.createParams()
                                .add("key_overlay", true)
                                .add("k_year", year)
                                .add("k_month", month)
                                .add("k_day", day)
                                .add("k_listener", new AgeDateSelectDialog.DateSelectListener() {
                            @Override
                            public void onDateSelected(int y, int m, int d) {
                                Logger.d("AgeConfirmDialog...onDateSelected..year: " + y + " month: " + m + " day: " + d);
                                showLocked.set(false);
                                year = y;
                                month = m;
                                day = d;
                                setDateText(y, m, d);
                            }
                        }));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                // Cancel notifies the listener first, then dismisses through DialogStack without
                // contacting the server.
                DialogStack.dismissTop(activity);
            }
        });

        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only positivity is checked, so the toast appears whenever any part is still 0,
                // that is, before a date has been picked.
                if (!isValidDate(year, month, day)) {
                    showToast(getString(R.string.hg_sdk_age_confirm_date_check));
                    return;
                }
                submitBirthDate(year, month, day);
            }
        });
    }

    private void submitBirthDate(int y, int m, int d) {
        showProgress();
        Map<String, Object> queryParams = new HashMap<>();
        // The parts are joined without zero-padding; for example, 2000, 1, 5 gives "2000-1-5".
        queryParams.put("birthDay", y + "-" + m + "-" + d);
        // Needs a login result in Global at submit time to read the access token from.
        queryParams.put("accessToken", Global.getInstance().getLoginResult().getAccessToken());
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.PAY_AGE_REAL_NAME.getFullUrl(), queryParams, new ResultCallbackBase<PayListResult>(PayListResult.class) {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // On failure the server message is shown and the dialog stays open, so the user
                // can retry.
                closeProgress();
                showToast(errorMessage);
            }

            @Override
            public void onSuccess(PayListResult response, boolean fromCache) {
                DataAnalyzeUtils.track(activity, "g_p_jpasuccess");
                closeProgress();
                if (listener != null) {
                    // Passes the fields rather than the y, m, d parameters; they match unless a
                    // new date is picked while the request is in flight.
                    listener.onConfirm(year, month, day);
                }
                DialogStack.dismissTop(activity);
            }
        });
    }

    private void setDateText(int y, int m, int d) {
        yearText.setText(String.valueOf(y));
        monthText.setText(String.valueOf(m));
        dayText.setText(String.valueOf(d));
        // All three labels switch to the selected color once a date has been set.
        yearText.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_real_name_date_picker_selected_color)));
        monthText.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_real_name_date_picker_selected_color)));
        dayText.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_real_name_date_picker_selected_color)));
    }

    private boolean isValidDate(int y, int m, int d) {
        return y > 0 && m > 0 && d > 0;
    }
}
