/*
 * Receives a login redirect URI in onCreate or onNewIntent and passes its access_token query value
 * to ThirdX, but only when the scheme equals the app's package name and the host is "hgsdk". It
 * then decides whether to finish or start the app's launcher activity. whetherCoolBoot counts the
 * activities in each of the app's tasks, leaving out a top or base activity from another package.
 * If any task still has more than one, the app is taken as running and this activity just
 * finishes.
 */
package com.ralsatec.global;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralsatec.global.third.ThirdX;

import java.util.List;

public class ThirdOAuthLoginActivity extends BaseActivity {

    private void handleLoginUri(Uri uri) {
        Log.d("hgsdk", "ThirdOAuthLoginActivity startParseLoginData");
        // the query holds the access token, so it is left out of the log
        Log.d("hgsdk", "ThirdOAuthLoginActivity uriStr = " + uri.buildUpon().clearQuery().build().toString());
        String host = uri.getHost();
        String scheme = uri.getScheme();

        // Null when the parameter is absent; a matching URI still passes that null on to
        // deliverAccessToken.
        String accessToken = uri.getQueryParameter("access_token");

        // A URI with any other scheme or host is ignored, yet relaunchApp still runs afterwards.
        if (TextUtils.equals(scheme, getPackageName()) && TextUtils.equals(host, "hgsdk")) {
            Log.d("hgsdk", "accessToken received: " + !TextUtils.isEmpty(accessToken));
            ThirdX.deliverAccessToken(accessToken);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty transparent full-screen view is the only content.
        View view = new View(this);
        view.setBackgroundColor(Color.TRANSPARENT);
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Intent intent = getIntent();
        Log.d("hgsdk", "ThirdOAuthLoginActivity onCreate .");
        if (null != intent) {
            Log.d("hgsdk", "ThirdOAuthLoginActivity onCreate intent != null.");
            Uri data = intent.getData();
            if (null != data) {
                Log.d("hgsdk", "ThirdOAuthLoginActivity onCreate data != null.");
                handleLoginUri(data);
            }
        }

        // Runs whether or not a URI arrived or matched.
        relaunchApp();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d("hgsdk", "ThirdOAuthLoginActivity onNewIntent..start");
        if (null != intent) {
            Log.d("hgsdk", "ThirdOAuthLoginActivity onNewIntent intent != null.");
            Uri data = intent.getData();
            if (null != data) {
                handleLoginUri(data);
            }
        }

        relaunchApp();
    }

    /**
     * Returns true unless a task keeps more than one activity after the adjustments, so an empty
     * task list or any exception also gives true.
     */
    public boolean whetherCoolBoot() {
        try {
            // 获取ActivityManager
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                // 获取应用程序的任务列表
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                if (appTasks != null && !appTasks.isEmpty()) {
                    Log.d("hgsdk", "appTasks: " + appTasks.size());
                    for (ActivityManager.AppTask task : appTasks) {
                        // 获取AppTaskInfo
                        int activityCount = task.getTaskInfo().numActivities;
                        Log.d("hgsdk", "activityCount0: " + activityCount);

                        ComponentName baseActivityName = task.getTaskInfo().baseActivity;
                        ComponentName topActivityName = task.getTaskInfo().topActivity;
                        Log.d("hgsdk", "baseActivityName: " + baseActivityName);
                        Log.d("hgsdk", "topActivityName: " + topActivityName);

                        // 移除栈顶 Activity和base Activity 在其他 application 的数量
                        if (topActivityName != null) {
                            String topPackageName = topActivityName.getPackageName();//栈顶Activity包名
                            String topClassName = topActivityName.getClassName();//栈顶类名
                            Log.d("hgsdk", "topPackageName: " + topPackageName);
                            Log.d("hgsdk", "topClassName: " + topClassName);
                            boolean isSamePkg = topActivityName.getPackageName().equals(getPackageName());
                            if (!isSamePkg) { // 栈顶已经切换 application
                                activityCount--;
                            }
                        }

                        // base Activity 不属于当前 application 时，减去base activity
                        if (baseActivityName != null) {
                            String baseMainPkgName = baseActivityName.getPackageName();
                            Log.d("hgsdk", "basePackageName: " + baseMainPkgName);
                            if (!baseMainPkgName.equals(getPackageName())) {
                                activityCount--;
                            }
                        }
                        Log.d("hgsdk", "activityCount1: " + activityCount);
                        // Example: three activities with the top one from another package and the
                        // base one ours gives 2, so false; two activities with a foreign top gives
                        // 1, so the loop checks the next task.
                        if (activityCount > 1) {
                            return false;
                        }
                    }
                } else {
                    Log.d("hgsdk", "appTasks is null or empty");
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return true;
    }

    private void relaunchApp() {
        if (!whetherCoolBoot()) {
            Log.d("hgsdk", "finishDeepSActivity: ");
            finish();
            return;
        }
        // No launch intent means the activity only finishes and logs an error.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            Log.d("hgsdk", "start launch activity");
            // 启动主活动
            startActivity(launchIntent);
            // 结束当前的隐形 Activity。
            finish();
        } else {
            finish();
            Log.e("hgsdk", "Launch activity not found");
        }

    }
}
