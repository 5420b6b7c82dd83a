/*
 * Builds the row of alternative login buttons at the bottom of the email login screen, after the
 * base class has shown the content and wired up the logo. It takes the channels available for this
 * activity and drops email login. It inflates one tappable icon for each remaining channel and
 * tags the icon with its channel, so the inherited click handler can start that login. With more
 * than four icons, a custom scroll bar is shown and kept in step with the horizontal scroll view.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.widget.CustomHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEmailLoginDialog extends BaseLoginNewDialog {

    public BaseEmailLoginDialog(Activity activity) {
        super(activity);
    }

    public View bottomLayout;
    public View emailPageLayout;

    @Override
    public void createLoginList() {
        super.createLoginList();
        List<ThirdChannel> channels = ThirdChannel.availableLoginPlat(activity);

        bottomLayout = findViewById(R.id.bottom_layout);
        emailPageLayout = findViewById(R.id.linear_email_page);
        // In this page model no channel buttons are built at all: the bottom row is hidden and the
        // email page gets 30dp of bottom padding instead.
        if (CommonUtils.loginPageModelOne()) {
            bottomLayout.setVisibility(View.GONE);
            emailPageLayout.setPadding(0, 0, 0, dp2px(30));
            return;
        }

        List<ThirdChannel> otherChannels = new ArrayList<>();
        // Email login is left out of the bottom row; the remaining channels keep the order of the
        // list returned for the activity.
        for (ThirdChannel channel : channels) {
            if(channel == ThirdChannel.EMAIL_LOGIN) {
                continue;
            }
            otherChannels.add(channel);
        }

        // If email was the only available channel, nothing remains to show, so the row is hidden.
        if (otherChannels.isEmpty()) {
            bottomLayout.setVisibility(View.GONE);
            return;
        }

        bottomLayout.setVisibility(View.VISIBLE);
        FrameLayout frameLayout = findViewById(R.id.fl_scroll_bar);
        CustomHorizontalScrollView scrollView = findViewById(R.id.horizontal_scroll_login_way);
        LinearLayout layout = findViewById(R.id.ll_login_way);
        addLoginWayItems(layout, otherChannels);
        // The bar appears only for five or more channels. With exactly four, each item still gets
        // a quarter of 246dp, but the bar is INVISIBLE, which keeps its space in the layout,
        // unlike GONE.
        if (otherChannels.size() > 4) {
            frameLayout.setVisibility(View.VISIBLE);
        } else {
            frameLayout.setVisibility(View.INVISIBLE);
        }

        ImageView scrollBar = findViewById(R.id.img_scroll_bar);
        ImageView backView = findViewById(R.id.backView);

        scrollView.setScrollListener((scrollX, scrollRange) -> {
            if (frameLayout.getVisibility() == View.VISIBLE) {
                FrameLayout.LayoutParams scrollBarLayoutParams = (FrameLayout.LayoutParams) scrollBar.getLayoutParams();
                FrameLayout.LayoutParams backViewLayoutParams = (FrameLayout.LayoutParams) backView.getLayoutParams();
                // The bar can move at most the track width minus its own width.
                int scrollBarMaxMargin = backViewLayoutParams.width - scrollBarLayoutParams.width;
                // The start margin is mapped linearly from the scroll position. For example, a
                // 200px track, a 50px bar, scrollX 100 and scrollRange 400 give 100*150/400 = 37px
                // after integer division.
                int start = scrollX * scrollBarMaxMargin / scrollRange;
                scrollBarLayoutParams.setMarginStart(start);
                scrollBar.setLayoutParams(scrollBarLayoutParams);
            }
        });
    }

    /**
     * Inflates one item per channel into the given layout, with the icon looked up by the
     * channel's drawable name; the label text is set but hidden.
     */
    private void addLoginWayItems(LinearLayout layout, List<ThirdChannel> channelList) {
        DataAnalyzeUtils.track(activity, "g_l_view_createUI");
        for (int i = 0; i < channelList.size(); i++) {
            ThirdChannel platform = channelList.get(i);
            final View actionButton = LayoutInflater.from(activity).inflate(
                    ResourceHelper.getLayoutId(activity, "hg_sdk_login_model_two_bottom_item"), null);
            ImageView platformImg = actionButton.findViewById(
                    ResourceHelper.getIdId(activity, "item_img"));
            platformImg.setImageResource(
                    ResourceHelper.getDrawableId(activity, platform.getDrawableIdName()));
            TextView platformTxt = actionButton.findViewById(
                    ResourceHelper.getIdId(activity, "item_text"));
            platformTxt.setVisibility(View.GONE);
            platformTxt.setText(platform.getLoginName());
            LinearLayout.LayoutParams layoutParams;
            // With fewer than four channels, items take their natural width plus 19dp on each
            // side. With four or more, each item gets a fixed width of a quarter of 246dp, so
            // items beyond the fourth extend past that span.
            if (channelList.size() < 4) {
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(dp2px(19), 0, dp2px(19), 0);
            } else {
                int layoutWidth = dp2px(246) / 4;
                layoutParams = new LinearLayout.LayoutParams(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            actionButton.setLayoutParams(layoutParams);
            layout.addView(actionButton);
            // Clicks go to this dialog's onClick, which reads the ThirdChannel tag set on the next
            // line and starts that login.
            actionButton.setOnClickListener(this);
            actionButton.setTag(platform);
        }
    }

}
