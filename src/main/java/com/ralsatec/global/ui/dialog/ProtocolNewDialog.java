/*
 * Shows the terms-consent step of login and reports whether the user agreed. initData takes the
 * listener and the ProtocolResult from the parameter map, and initContent relies on that result.
 * initContent builds one of two layouts and records one ProtocolRow per item in protocolRows. A
 * single item gets a text block with a hidden, pre-checked box. Several items get check-box rows
 * plus a "select all" box. Agreeing runs onAgreed, which clears the login step, stores a
 * timestamp, notifies the listener, posts every row's check state with the access token, and
 * closes the dialog. Declining or closing opens ProtocolConfirmDialog, and only that dialog's
 * failure path reports failure and closes this one.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.ProtocolPrefs;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.domain.ProtocolResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProtocolNewDialog extends BaseDialog {
    private static final String LOG_TAG = "hgsdk." + ProtocolNewDialog.class.getName();
    /**
     * Read from "k_callback" in initData and may be null, so each use is guarded.
     */
    private IStatusListener callback;
    /**
     * Container shown only when there is exactly one item.
     */
    private LinearLayout layoutOne;
    /**
     * Container shown when the item count is not one, which includes an empty list.
     */
    private LinearLayout layoutMost;
    /**
     * Visible and clickable only in the multi-item layout; the single-item layout hides it.
     */
    private LinearLayout layoutToolBarClose;
    // Set when the "select all" box is unchecked programmatically, so its own listener skips that change
    private boolean suppressAllToggle = false;

    /**
     * btnAccept and btnNotAgree are bound only in the single-item layout, and stay null otherwise.
     * onClick compares views by reference, so a null field simply never matches.
     */
    private FancyButton btnAccept;
    private FancyButton btnNotAgree;
    /**
     * btnAcceptAll and btnStartGame are bound only in the multi-item layout.
     */
    private FancyButton btnAcceptAll;
    private FancyButton btnStartGame;

    /**
     * One row per item, in the server's order. In the single-item case the one row's check box is
     * never attached to any layout.
     */
    private final List<ProtocolRow> protocolRows = new ArrayList<>();
    private ProtocolResult protocolResult;

    public ProtocolNewDialog(Activity activity) {
        super(activity);
    }

    /**
     * Maps each item's type to 1 if its box is checked, else 0. For example, a checked "pushAgr"
     * row and an unchecked "pushDvAgr" row give {pushAgr=1, pushDvAgr=0}. Two items with the same
     * type share one key, so the later row wins.
     */
    private HashMap<String, Object> collectCheckStates() {
        HashMap<String, Object> map = new HashMap<>();
        for (ProtocolRow row : protocolRows) {
            map.put(row.protocolItem.getType(), row.checkBox.isChecked() ? 1 : 0);
        }
        return map;
    }

    /**
     * Returns true for an empty row list, because the loop never finds an unchecked box.
     */
    private boolean isAllChecked() {
        for (ProtocolRow row : protocolRows) {
            if (!row.checkBox.isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only items flagged as required matter here, and optional ones may stay unchecked. An empty
     * list also yields true.
     */
    private boolean isRequiredChecked() {
        for (ProtocolRow row : protocolRows) {
            if (row.protocolItem.isRequire() && !row.checkBox.isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the check states and the access token to the confirm-agreement endpoint. The token is
     * put after the states, so it replaces any item whose type is "accessToken". The states are
     * read synchronously here, before onAgreed calls finish.
     */
    private void submitAgreement() {
        HashMap<String, Object> body = collectCheckStates();
        body.put("accessToken", protocolResult.getAccessToken());
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.CONFIRM_AGREEMENT.getFullUrl(), body,
                new ResultCallback<Result>() {
                    @Override
                    public Result getResponseResultObject() {
                        return new Result();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        // On failure the user only sees the server's message; nothing is retried
                        // and the agreement was already reported to the listener.
                        CommonUtils.showCustomToast(activity, errorMessage);
                    }

                    @Override
                    public void onSuccess(Result result, boolean isCache) {
                        // Toasts and check-box reads are moved onto the main thread, since the
                        // response may arrive elsewhere.
                        CommonUtils.runOnMainThread(activity, () -> {
                            try {
                                String language = DeviceUtils.getLocaleName(activity);
                                // Korean users are shown a notice about their marketing consent choices
                                if (!TextUtils.isEmpty(language) && language.toUpperCase().startsWith("KO")) {
                                    String gameName = DeviceUtils.getAppName(activity);
                                    // Today's date is formatted in the device's default locale and
                                    // passed, with the app name, as format arguments to the notice
                                    // strings.
                                    String nowTime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                                    // Only "pushAgr" and "pushDvAgr" rows pick a notice, choosing
                                    // agree or refuse by their box. Other types leave tip null and
                                    // show nothing, so each matching row produces its own toast.
                                    for (ProtocolRow row : protocolRows) {
                                        String tip = null;
                                        if ("pushAgr".equals(row.protocolItem.getType())) {
                                            if (row.checkBox.isChecked()) {
                                                tip = ResourceHelper.getFormattedString(activity, "hg_str_protocol_email_agree", gameName, nowTime);
                                            } else {
                                                tip = ResourceHelper.getFormattedString(activity, "hg_str_protocol_email_refuse", gameName, nowTime);
                                            }
                                        } else if ("pushDvAgr".equals(row.protocolItem.getType())) {
                                            if (row.checkBox.isChecked()) {
                                                tip = ResourceHelper.getFormattedString(activity, "hg_str_protocol_push_agree", gameName, nowTime);
                                            } else {
                                                tip = ResourceHelper.getFormattedString(activity, "hg_str_protocol_push_refuse", gameName, nowTime);
                                            }
                                        }
                                        if (!TextUtils.isEmpty(tip)) {
                                            CommonUtils.showCustomToast(activity, tip);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while building the notices is printed and
                                // swallowed, so it cannot escape the main-thread task.
                                ErrorUtils.printExceptionInfo(e);
                            }
                        });
                    }
                });
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        this.callback = (IStatusListener) data.get("k_callback");
        this.protocolResult = (ProtocolResult) data.get("protocol_items");
    }

    @Override
    public void onClick(View view) {
        super.onClick(view); 
        if (view == btnAcceptAll) {
            setAllChecked(true);
            onAgreed();
        } else if (view == btnStartGame) {
            onAgreed();
        } else if (view == btnAccept) {
            setAllChecked(true);
            onAgreed();
        } else if (view == btnNotAgree) {
            showProtocolConfirm();
        } else if (view == layoutToolBarClose) {
            showProtocolConfirm();
        }
    }

    @Override
    public void setContentView(View view) {
        this.setContentView(view, new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Used by the "select all" listener to detach the per-row listener while it changes every row,
     * then reattach it. This stops each row change from recomputing the shared state.
     */
    private void setCheckListeners(CompoundButton.OnCheckedChangeListener listener) {
        for (ProtocolRow row : protocolRows) {
            row.checkBox.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * The order matters. The listener's onSuccess runs before the agreement is posted, so the
     * caller goes on without waiting for the server. submitAgreement then reads the boxes before
     * finish closes the dialog.
     */
    private void onAgreed() {
        com.ralsatec.global.loginstep.LoginStepRegistry.getInstance()
                .remove(com.ralsatec.global.loginstep.LoginStep.PAGE_PROTOCOL);
        // The stored time uses a fixed pattern with literal 年/月/日 separators and the default
        // locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);
        ProtocolPrefs.saveProtocolTime(activity, time + "");
        if (callback != null) {
            callback.onSuccess();
        }
        submitAgreement();
        finish();
    }

    /**
     * showLocked stays set while the confirmation is open. onFailed clears it, forwards the
     * message to this dialog's listener, and closes this dialog. onSuccess only clears it, leaving
     * this dialog up so the user can choose again.
     */
    private void showProtocolConfirm() {
        showLocked.set(true);
        DialogStack.showDialogWithData(activity, ProtocolConfirmDialog.class,
                DialogStack.createParams()
                        .add("key_overlay", Boolean.TRUE)
                        .add("k_callback", new IStatusListener() {
                            @Override
                            public void onFailed(String errorMessage) {
                                showLocked.set(false);
                                if (callback != null) {
                                    callback.onFailed(errorMessage);
                                }
                                finish();
                            }

                            @Override
                            public void onSuccess() {
                                showLocked.set(false);
                            }
                        })
        );
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        com.ralsatec.global.loginstep.LoginStepRegistry.getInstance()
                .add(com.ralsatec.global.loginstep.LoginStep.PAGE_PROTOCOL);
        layoutOne = (LinearLayout) findViewById(R.id.ll_layout_one);
        layoutMost = (LinearLayout) findViewById(R.id.ll_layout_most);
        layoutToolBarClose = (LinearLayout) findViewById(R.id.layoutToolBarClose);
        protocolResult.setShown(true);

        List<ProtocolResult.ProtocolItem> protocolItems = protocolResult.getProtocolItems();
        // A null list is treated as nothing to agree to: the step is removed, success is reported
        // and the dialog closes. An empty list is not caught here and takes the multi-item path
        // with no rows.
        if (protocolItems == null) {
            Log.d(LOG_TAG, "protocolItems == null");
            com.ralsatec.global.loginstep.LoginStepRegistry.getInstance()
                    .remove(com.ralsatec.global.loginstep.LoginStep.PAGE_PROTOCOL);
            if (callback != null) {
                callback.onSuccess();
            }
            finish();
            return;
        }
        int count = protocolItems.size();
        if (count == 1) {
            layoutOne.setVisibility(View.VISIBLE);
            layoutMost.setVisibility(View.GONE);
            TextView textView = (TextView) findViewById(R.id.tv_protocol_content);
            ProtocolResult.ProtocolItem itemNew = protocolItems.get(0);
            // Links in the item text open ProtocolsDialog with the tapped span's URL.
            UiTextUtils.setAgreementText(activity, textView,
                    itemNew.getText(), itemNew.getAgrUrls(), (clickedTextView, urlSpan) -> {
                        DialogStack.showDialogWithData(activity, ProtocolsDialog.class,
                                createParams().add("protocol_url", urlSpan.getURL()));
                    });
            // A single item has no visible check box; a hidden, pre-checked one stands for it
            CheckBox checkBox = new CheckBox(activity);
            checkBox.setChecked(true);
            protocolRows.add(new ProtocolRow(checkBox, textView, itemNew));
            // Only the single-item layout's buttons are bound here. With the close area hidden,
            // "Not agree" is the only way to decline.
            btnAccept = (FancyButton) findView(R.id.btn_accept);
            btnNotAgree = (FancyButton) findView(R.id.btn_not_agree);
            btnNotAgree.setOnClickListener(this);
            btnAccept.setOnClickListener(this);
            layoutToolBarClose.setVisibility(View.GONE);
        } else {
            layoutOne.setVisibility(View.GONE);
            layoutMost.setVisibility(View.VISIBLE);
            layoutToolBarClose.setVisibility(View.VISIBLE);

            CheckBox cbProtocolAll = (CheckBox) findView(R.id.cb_protocol_all);
            LinearLayout llProtocolContainer = (LinearLayout) findView(R.id.ll_protocol_container);
            ScrollView scrollView = (ScrollView) findView(R.id.scrollView);

            LinearLayout llProtocolAll = (LinearLayout) findView(R.id.ll_protocol_all);
            // Tapping the row area goes through performClick, so the box's listener runs just as
            // for a direct tap.
            llProtocolAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cbProtocolAll.performClick();
                }
            });

            for (int i = 0; i < count; i++) {
                ProtocolResult.ProtocolItem itemNew = protocolItems.get(i);
                // Inflated against the container for its layout params but not attached, then
                // added explicitly below.
                View view = LayoutInflater.from(activity).inflate(
                        ResUtils.id(activity, R.layout.hg_sdk_dialog_protocol_item),
                        llProtocolContainer, false);
                CheckBox cbProtocolNew = view.findViewById(ResUtils.id(activity, R.id.cb_protocol_new));
                TextView tvProtocolNew = view.findViewById(ResUtils.id(activity, R.id.tv_protocol_new));

                // Makes the whole item row toggle its check box through performClick, firing the
                // same listener as a direct tap.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cbProtocolNew.performClick();
                    }
                });

                llProtocolContainer.addView(view);

                UiTextUtils.setAgreementText(activity, tvProtocolNew, itemNew.getText(), itemNew.getAgrUrls(), (clickedTextView, urlSpan) -> {
                    DialogStack.showDialogWithData(activity, ProtocolsDialog.class,
                            createParams().add("protocol_url", urlSpan.getURL()));
                });
                protocolRows.add(new ProtocolRow(cbProtocolNew, tvProtocolNew, itemNew));
            }

            // Cap the scroll area at 150dp once the item list has been measured
            llProtocolContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes this run once. Later relayouts therefore
                    // keep the height set here.
                    llProtocolContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int h = llProtocolContainer.getMeasuredHeight();
                    // A zero height leaves the scroll view as laid out. Otherwise the height is
                    // capped: at density 3, max is 450px, so a 400px list stays 400 and a 600px
                    // list becomes 450.
                    if (h > 0) {
                        int max = dp2px(150);
                        scrollView.getLayoutParams().height = (h > max) ? max : h;
                        scrollView.requestLayout();
                    }
                }
            });

            // Keeps "select all" in step with the rows. When every row is checked it checks the
            // "select all" box too; its listener then reapplies true to all rows with row
            // listeners detached. When a row is unchecked while "select all" is on, the flag makes
            // the "select all" listener ignore its own uncheck instead of clearing every row.
            CompoundButton.OnCheckedChangeListener checkedChangeListener =
                    (buttonView, isChecked) -> {
                        if (isAllChecked()) {
                            cbProtocolAll.setChecked(true);
                        } else {
                            if (cbProtocolAll.isChecked()) {
                                suppressAllToggle = true;
                                cbProtocolAll.setChecked(false);
                            }
                        }
                        CommonUtils.setFancyButtonModelTwoEnable(activity, btnStartGame, isRequiredChecked());
                    };
            setCheckListeners(checkedChangeListener);

            // A user toggle of "select all" sets every row to the same state. It enables "Start
            // game" exactly when the box is checked.
            cbProtocolAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (suppressAllToggle) {
                    suppressAllToggle = false;
                    return;
                }
                CommonUtils.setFancyButtonModelTwoEnable(activity, btnStartGame, isChecked);
                setCheckListeners(null);
                setAllChecked(isChecked);
                setCheckListeners(checkedChangeListener);
            });

            btnAcceptAll = (FancyButton) findView(R.id.btn_accept_all);
            btnStartGame = (FancyButton) findView(R.id.btn_start_game);
            btnAcceptAll.setTextAllCaps(false);
            btnStartGame.setTextAllCaps(false);

            // "Start game" starts disabled and is only re-evaluated on a later check change.
            CommonUtils.setFancyButtonModelTwoEnable(activity, btnStartGame, false);

            btnAcceptAll.setOnClickListener(this);
            btnStartGame.setOnClickListener(this);
            layoutToolBarClose.setOnClickListener(this);
        }
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp2px(472),
                (protocolResult.getProtocolItems() != null) && (protocolResult.getProtocolItems().size() == 1) ? dp2px(167) : ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(layoutParams);
    }

    /**
     * Each state change fires whatever row listener is attached at that moment.
     */
    private void setAllChecked(boolean isChecked) {
        for (ProtocolRow row : protocolRows) {
            row.checkBox.setChecked(isChecked);
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_protocol_new;
    }

    /**
     * Ties a check box and its text view to the item it stands for, so states can be read back per
     * item type.
     */
    public static class ProtocolRow {
        public CheckBox checkBox;
        public TextView textView;
        public ProtocolResult.ProtocolItem protocolItem;

        public ProtocolRow(CheckBox checkBox, TextView textView, ProtocolResult.ProtocolItem protocolItem) {
            this.checkBox = checkBox;
            this.textView = textView;
            this.protocolItem = protocolItem;
        }
    }
}
