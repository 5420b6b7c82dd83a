package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.view.View;

import com.ralsatec.global.ui.layout.manager.ActivityPageStack;
import com.ralsatec.global.utils.Logger;

import java.util.Map;

public class PayFailedHelpWebDialog extends BaseWebDialog {

    public PayFailedHelpWebDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        // Must be a String under "helpUrl"; any other type fails the cast.
        url = (String) getDataParam("helpUrl");
        Logger.d("" + "helpUrl:" + url);
    }

    @Override
    protected void onUltraUrl(String url) {

    }

    @Override
    protected void onOrderNumUrl(String url) {

    }

    @Override
    protected void onExitUrl(String url) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying this dialog also clears the activity's page stack.
        ActivityPageStack.clearActivity(activity);
    }

    @Override
    protected void initContent(Map<String, Object> params) {
        super.initContent(params);
        // Only the text back button is offered as a way out.
        closeButton3.setVisibility(View.GONE);
        textBackButton.setVisibility(View.VISIBLE);
    }
}
