/*
 * Adds slide animations to a layout that has no content or toolbar of its own. Detaching plays a
 * slide-in-up animation. isActive plays a slide-out-down animation and defers the base isActive
 * handling until that animation ends.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.ui.layout.manager.BaseLayout;

/**
 * 支持动画处理
 */
public class BasePayViewLayout extends BaseLayout {

    public BasePayViewLayout(Activity context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        // Zero here and in getToolbarLayoutId means no content layout and no toolbar layout of its
        // own.
        return 0;
    }

    @Override
    protected int getToolbarLayoutId() {
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Animation animation = AnimationUtils.loadAnimation(activity,
                ResourceHelper.getAnimId(activity, "hg_sdk_slide_in_up"));
        startAnimation(animation);
    }

    @Override
    public boolean isActive() {
        // Returns true at once, before the animation has run, so the caller treats the call as
        // handled while the base behaviour waits for onAnimationEnd.
        Animation animation = AnimationUtils.loadAnimation(activity,
                ResourceHelper.getAnimId(activity, "hg_sdk_slide_out_down"));
        startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The qualified super call reaches the base implementation from inside the
                // anonymous listener; its return value is ignored.
                BasePayViewLayout.super.isActive();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return true;
    }
}
