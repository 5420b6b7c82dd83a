/*
 * A transparent entry activity for deep links. The data URI of each incoming intent, from onCreate
 * or onNewIntent, is handed to BSchemeHelper. The activity then either finishes at once or first
 * starts the app's launch activity. whetherCoolBoot makes that choice by adjusting each task's
 * activity count for activities from other packages. A count above one in any task means the app
 * is already running, so the activity only finishes.
 */
package com.ralsatec.global.deep;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralsatec.global.BaseActivity;

import java.util.List;

public class DeepSActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("hgsdk.DeepSActivity", "onCreate..start");
        // 创建一个 View 并设置为内容视图
        View emptyView = new View(this);
        // A blank, transparent, full-size view keeps the activity from showing anything while it
        // forwards the link.
        emptyView.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        setContentView(emptyView, params);

        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            // Null data is passed on as well, and putDeepLinkData ignores it.
            BSchemeHelper.getInstance().putDeepLinkData(data);
        }

        launchMainOrFinish();
    }

    /**
     * Handles a running instance that receives a new link, using the same handoff and launch
     * decision as onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d("hgsdk.DeepSActivity", "onNewIntent..start");

        if (intent != null) {
            Uri data = intent.getData();
            BSchemeHelper.getInstance().putDeepLinkData(data);
        }

        launchMainOrFinish();
    }

    private void launchMainOrFinish() {
        // When the app already has more than one of its own activities in a task, this activity
        // just finishes without starting anything.
        if (!whetherCoolBoot()) {
            Log.d("hgsdk.DeepSActivity", "finishDeepSActivity: ");
            finish();
            return;
        }

        // 获取当前应用的启动 Activity
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        // The launch intent comes from the package manager for this app's own package. This
        // activity finishes itself whether or not that intent was found.
        if (launchIntent != null) {
            Log.d("hgsdk.DeepSActivity", "start launch activity");
            startActivity(launchIntent);
            finish();
        } else {
            finish();
            Log.e("hgsdk.DeepSActivity", "Launch activity not found");
        }
    }


    /**
     * Starts from numActivities and subtracts one if the top activity belongs to another package,
     * and one if the base activity does. Example: a task of 3 activities whose base belongs to
     * another app gives 2, which is above 1, so the method returns false. A task holding only this
     * activity gives 1, and the loop moves on. No tasks, or any error, gives true.
     */
    public boolean whetherCoolBoot() {
        try {
            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.AppTask> appTasks = am.getAppTasks();
                if (appTasks == null || appTasks.isEmpty()) {
                    Log.d("hgsdk.DeepSActivity", "appTasks is null or empty");
                } else {
                    Log.d("hgsdk.DeepSActivity", "appTasks: " + appTasks.size());
                    for (ActivityManager.AppTask task : appTasks) {
                        // 总页面数
                        int activityCount = task.getTaskInfo().numActivities;
                        Log.d("hgsdk.DeepSActivity", "activityCount0: " + activityCount);
                        ComponentName baseActivityName = task.getTaskInfo().baseActivity;
                        ComponentName topActivityName = task.getTaskInfo().topActivity;
                        Log.d("hgsdk.DeepSActivity", "baseActivityName: " + baseActivityName);
                        Log.d("hgsdk.DeepSActivity", "topActivityName: " + topActivityName);

                        if (topActivityName != null) {
                            Log.d("hgsdk.DeepSActivity", "topPackageName: " + topActivityName.getPackageName());
                            Log.d("hgsdk.DeepSActivity", "topClassName: " + topActivityName.getClassName());
                            // 任务栈栈顶packageName是否与当前App的packageName一致，不一致则页面数-1
                            if (!topActivityName.getPackageName().equals(this.getPackageName())) {
                                activityCount--;
                            }
                        }

                        if (baseActivityName != null) {
                            // 任务栈栈底packageName是否与当前App的packageName一致，不一致则页面数-1
                            String bottomPackageName = baseActivityName.getPackageName();
                            Log.d("hgsdk.DeepSActivity", "basePackageName: " + bottomPackageName);
                            if (!bottomPackageName.equals(this.getPackageName())) {
                                activityCount--;
                            }
                        }

                        Log.d("hgsdk.DeepSActivity", "activityCount1: " + activityCount);
                        // 当有效activity数量大于1时，表示不是冷启动
                        if (activityCount > 1) {
                            return false;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // 默认认为是冷启动
        return true;
    }

}
