package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.ProtocolPrefs;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.PushProtocolResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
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
import java.util.Map;

/**
 * Settings dialog for changing push consents. It shows at most three items, each pre-checked from
 * the item's enabled flag. On accept it notifies the caller and posts the choices; it closes only
 * after a successful post.
 */
public class ProtocolSettingDialog extends BaseDialog {
    private static final String LOG_TAG = "hgsdk." + ProtocolSettingDialog.class.getName();
    private PushProtocolResult pushProtocolResult;

    private final List<ProtocolSettingRow> protocolRows = new ArrayList<>();

    private FancyButton btnAccept;
    private LinearLayout btnBack;
    private IStatusListener callback;

    public ProtocolSettingDialog(Activity activity) {
        super(activity);
    }

    /**
     * The caller is notified before the post. On a failed post the dialog stays open and shows a
     * toast.
     */
    private void onAccept() {
        if (callback != null) {
            callback.onSuccess();
        }
        submitAgreement();
    }

    /**
     * Covers only the displayed rows, so items beyond the third are never sent.
     */
    private HashMap<String, Object> collectCheckStates() {
        HashMap<String, Object> map = new HashMap<>();
        for (ProtocolSettingRow row : protocolRows) {
            map.put(row.protocolItem.getType(), row.checkBox.isChecked() ? 1 : 0);
        }
        return map;
    }

    private void submitAgreement() {
        HashMap<String, Object> body = collectCheckStates();
        body.put("accessToken", pushProtocolResult.getAccessToken());
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.CONFIRM_AGREEMENT.getFullUrl(), body,
                new ResultCallback<Result>() {
                    @Override
                    public Result getResponseResultObject() {
                        return new Result();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        CommonUtils.showCustomToast(activity, errorMessage);
                    }

                    @Override
                    public void onSuccess(Result result, boolean isCache) {
                        CommonUtils.runOnMainThread(activity, () -> {
                            try {
                                // Mirror the saved choices into the cached login result
                                LoginResult loginResult = Global.getInstance().getLoginResult();
                                if (loginResult != null) {
                                    // Rows and cached items are matched by position, so the cached
                                    // list must be in the order shown. Any exception here still
                                    // closes the dialog through the catch.
                                    List<PushProtocolResult.ProtocolItem> protocolItems = loginResult.getPushProtocolResult().getProtocolItems();
                                    for (int i = 0; i < protocolItems.size(); i++) {
                                        PushProtocolResult.ProtocolItem item = protocolItems.get(i);
                                        item.setEnable(protocolRows.get(i).checkBox.isChecked());
                                    }
                                }
                                DialogStack.dismissTopAndShowNext(activity);
                            } catch (Exception e) {
                                ErrorUtils.printExceptionInfo(e);
                                DialogStack.dismissTopAndShowNext(activity);
                            }
                        });
                    }
                });
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        callback = (IStatusListener) data.get("k_callback");
        pushProtocolResult = (PushProtocolResult) data.get("protocol_items");
    }

    @Override
    public void onClick(View view) {
        super.onClick(view); 
        if (view == btnAccept) {
            // The time is stored on tap, before the server has confirmed.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            String time = formatter.format(curDate);
            ProtocolPrefs.saveProtocolTime(activity, time + "");
            onAccept();
        } else if (view == btnBack) {
            // Back closes without posting anything.
            onToolBarBack();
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

    @Override
    protected void initContent(Map<String, Object> data) {
        btnBack = (LinearLayout) findView(R.id.img_back);
        btnBack.setOnClickListener(this);
        btnAccept = (FancyButton) findView(R.id.btn_accept);
        btnAccept.setOnClickListener(this);

        LinearLayout llProtocolContainer = (LinearLayout) findView(R.id.ll_protocol_container);

        List<PushProtocolResult.ProtocolItem> protocolItems = pushProtocolResult.getProtocolItems();
        // No item list counts as success: the caller is notified and the dialog closes.
        if (protocolItems == null) {
            Log.d(LOG_TAG, "protocolItems == null");
            if (callback != null) {
                callback.onSuccess();
            }
            finish();
            return;
        }
        // Never more than three rows.
        int count = Math.min(protocolItems.size(), 3);
        for (int i = 0; i < count; i++) {
            PushProtocolResult.ProtocolItem itemNew = protocolItems.get(i);
            View view = LayoutInflater.from(activity).inflate(
                    ResUtils.id(activity, R.layout.hg_sdk_dialog_protocol_item),
                    llProtocolContainer, false);
            CheckBox cbProtocolNew = (CheckBox) view.findViewById(ResUtils.id(activity, R.id.cb_protocol_new));
            TextView tvProtocolNew = (TextView) view.findViewById(ResUtils.id(activity, R.id.tv_protocol_new));

            llProtocolContainer.addView(view);
            UiTextUtils.setAgreementText(activity, tvProtocolNew, itemNew.getText(), itemNew.getAgrUrls(), (clickedTextView, urlSpan) -> {
                DialogStack.showDialogWithData(activity, ProtocolsDialog.class,
                        createParams().add("protocol_url", urlSpan.getURL()));
            });
            // Set before the listener is attached, so the initial state cannot open the tip
            // dialog.
            cbProtocolNew.setChecked(itemNew.isEnable());
            cbProtocolNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only unchecking device push consent under a Korean locale asks for
                    // confirmation. Cancelling re-checks the box; that fires this listener with
                    // true, which does nothing.
                    if (!isChecked) {
                        String language = DeviceUtils.getLocaleName(activity);
                        // Korean users confirm turning off device push consent; cancelling re-checks the box
                        if (!TextUtils.isEmpty(language) && language.toUpperCase().startsWith("KO")) {
                            if ("pushDvAgr".equals(itemNew.getType())) {
                                DialogStack.showDialogWithData(activity, ProtocolSettingTipDialog.class,
                                        DialogStack.createParams()
                                                .add("key_overlay", Boolean.TRUE)
                                                .add("k_callback", new IStatusListener() {
                                                    @Override
                                                    public void onFailed(String errorMessage) {
                                                        cbProtocolNew.setChecked(true);
                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                    }
                                                })
                                );
                            }
                        }
                    }
                }
            });

            protocolRows.add(new ProtocolSettingRow(cbProtocolNew, tvProtocolNew, itemNew));
        }
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        // Fixed 389 x 189 dp panel, centred.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp2px(389), dp2px(195));
        layoutParams.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(layoutParams);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_protocol_setting;
    }

    public static class ProtocolSettingRow {
        public CheckBox checkBox;
        public TextView textView;
        public PushProtocolResult.ProtocolItem protocolItem;

        public ProtocolSettingRow(CheckBox checkBox, TextView textView, PushProtocolResult.ProtocolItem protocolItem) {
            this.checkBox = checkBox;
            this.textView = textView;
            this.protocolItem = protocolItem;
        }
    }
}
