/*
 * Shows a customer-support screen listing a phone number, an email address and a fan page, all
 * read from Global, with a copy icon for each. Each of these rows is hidden when its value is
 * blank, although the text is still set first. Clicks are routed in onClick: back and close go to
 * the toolbar handlers, the agreement text opens ProtocolDialog, the copy icons pass the displayed
 * text to copyToClipboard, and the underlined upload-log text opens UploadLogcatDialog. Both child
 * dialogs are opened with key_overlay set to true.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.business.BusinessHelper;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;

import java.util.Map;

/**
 * <pre>
 *     desc   : 联系客服
 * </pre>
 */
public class HelpSupportDialog extends BaseDialog {

    private LinearLayout closeButton6;
    private LinearLayout backButton4;
    /**
     * userAgreementText and uploadLogText are compared against the clicked view in onClick. The
     * other three fields hold the values that the copy icons copy.
     */
    private TextView userAgreementText, phoneText,emailText,fansPageText,uploadLogText;
    private ImageView phoneCopyButton,emailCopyButton,fansCopyButton;
    private LinearLayout phoneLayout,emailLayout,fansLayout;

    public HelpSupportDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_help_support;
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        backButton4 = (LinearLayout) findView(R.id.img_back);
        backButton4.setOnClickListener(this);

        closeButton6 = (LinearLayout) findView(R.id.img_close);
        closeButton6.setOnClickListener(this);

        userAgreementText = (TextView) findView(R.id.txt_user_agreement);
        // The agreement text and its styling come from the shared helper used on the login
        // screens, not from this dialog.
        UiTextUtils.setLoginProtocolText(activity, userAgreementText);

        phoneText = (TextView) findView(R.id.txt_custom_phone);
        phoneText.setText(Global.getInstance().getHelpTell());

        emailText = (TextView) findView(R.id.txt_custom_email);
        emailText.setText(Global.getInstance().getHelpEmail());

        fansPageText = (TextView) findView(R.id.txt_fb_page);
        fansPageText.setText(Global.getInstance().getFbFansPage());

        phoneLayout = (LinearLayout) findView(R.id.layout_phone);
        emailLayout = (LinearLayout) findView(R.id.layout_email);
        fansLayout = (LinearLayout) findView(R.id.layout_fans);
        // Rows are hidden with GONE rather than INVISIBLE, so the remaining rows close up the gap
        // left by a missing contact value.
        if(UiTextUtils.isBlank(Global.getInstance().getHelpTell())){
            phoneLayout.setVisibility(View.GONE);
        }
        if(UiTextUtils.isBlank(Global.getInstance().getHelpEmail())){
            emailLayout.setVisibility(View.GONE);
        }
        if(UiTextUtils.isBlank(Global.getInstance().getFbFansPage())){
            fansLayout.setVisibility(View.GONE);
        }

        phoneCopyButton = (ImageView) findView(R.id.img_phone_copy);
        phoneCopyButton.setOnClickListener(this);

        emailCopyButton = (ImageView) findView(R.id.img_email_copy);
        emailCopyButton.setOnClickListener(this);

        fansCopyButton = (ImageView) findView(R.id.img_fans_copy);
        fansCopyButton.setOnClickListener(this);

        uploadLogText = (TextView) findView(R.id.txt_upload_log);
        // The underline marks the upload-log text as a link, since it is a plain TextView and not
        // a button.
        uploadLogText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        uploadLogText.setOnClickListener(this);
        // Whether the upload-log entry shows at all is decided by BusinessHelper, which receives
        // the view itself.
        BusinessHelper.getInstance().setLogcatButtonVisible(uploadLogText);
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( getLayoutWidth(),  getLayoutHeight());
        params.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(params);
    }

    @Override
    public void onBackPressed() {
        // Hardware back runs the same toolbar-back handling as the back button before the default
        // dismissal.
        this.onToolBarBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == backButton4) {
            onToolBarBack();
        }else if(view == closeButton6){
            onToolBarClose();
        }else if(view == userAgreementText){
            // protocol_type 0 selects which agreement ProtocolDialog shows, and key_overlay opens
            // it over this dialog.
            DialogStack.showDialogWithData(activity, ProtocolDialog.class, createParams().add("key_overlay", Boolean.TRUE).add("protocol_type", 0));
        }else if(view == phoneCopyButton){
            // The copy actions read from the TextViews, so they copy exactly what is displayed.
            copyToClipboard(phoneText.getText().toString());
        }else if(view == emailCopyButton){
            copyToClipboard(emailText.getText().toString());
        }else if(view == fansCopyButton){
            copyToClipboard(fansPageText.getText().toString());
        }else if(view == uploadLogText){
            DialogStack.showDialogWithData(activity,UploadLogcatDialog.class,createParams().add("key_overlay", Boolean.TRUE));
        }
    }

    @Override
    public void setContentView(View view) {
        // Fills the whole window, and onInitFinished then centres the sized root layout inside it.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.gravity = Gravity.CENTER;
        getWindow().setAttributes(wl);
    }
}
