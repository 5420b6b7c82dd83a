/*
 * Builds the shared SDK Config from RalsaTec custom parameters and hands it to SDKManager. It also
 * answers two build questions: whether the pure version is active and whether the app is the
 * sample demo. setConfiguration reads each parameter and turns flags into booleans by exact string
 * match. It fills game, product, server, CDN, third-party and login UI settings, and calls
 * SDKManager.initConfiguration last, so every setter has run before the config is passed on.
 */
package com.ralsatec.channel.ultraglobal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.RalsaTec;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.global.Config;
import com.ralsatec.global.SDKManager;

public class ConfigUtils {
    /**
     * Log tag used when the pure-version check fails.
     */
    public static final String TAG = "ConfigUtils.sdk";

    /**
     * set SDKSettings
     */
    public static void setConfiguration(Context context) {
        // The server value is a comma-separated list: "a.com,b.com" becomes {"a.com", "b.com"},
        // while an empty or null value leaves a zero-length array.
        String server = RalsaTec.getInstance().getCustomParams("global_server_address");
        String[] urlServer = new String[0];
        if (!TextUtils.isEmpty(server)) {
            urlServer = new String[server.split(",").length];
            for (int i = 0; i < server.split(",").length; i++) {
                urlServer[i] = server.split(",")[i];
            }
        }

        // The config object comes from SDKManager and is filled in place before initConfiguration
        // receives it.
        Config config = SDKManager.getConfig();
        // 设置gameId
        config.setGameId(RalsaTec.getInstance().getCustomParams("global_game_id"));
        config.setProductCode(RalsaTec.getInstance().getCustomParams("global_product_code"));
        config.setProductKey(RalsaTec.getInstance().getCustomParams("global_product_key"));
        config.setProjectId(RalsaTec.getInstance().getCustomParams("global_project_id"));
        // 是否使用金色主题
        config.setGoldTheme(RalsaTec.getInstance().getCustomParams("_global_ultra_gold_theme_").equals("true"));
        // sdk的log开关
        config.setLog(false);

        //  游戏服务器地址
        config.setUrlServer(urlServer);
        // cdn地址
        config.setCdnAddress(RalsaTec.getInstance().getCustomParams("global_cdn_subscribe_address"));
        config.setDirectAddress(RalsaTec.getInstance().getCustomParams("global_direct_address"));
        // 是否支持静默登陆
        config.setSilentLogin(RalsaTec.getInstance().getCustomParams("global_is_silent_login").equals("yes"));

        // third-party config
        config.putThirdExtra("FB_APP_ID", RalsaTec.getInstance().getCustomParams("global_fb_app_id"));
        config.putThirdExtra("FB_CLIENT_TOKEN", RalsaTec.getInstance().getCustomParams("global_fb_client_token"));
        config.putThirdExtra("TWITTER_KEY", RalsaTec.getInstance().getCustomParams("global_twitter_key"));
        config.putThirdExtra("TWITTER_SECRET", RalsaTec.getInstance().getCustomParams("global_twitter_secret"));
        config.putThirdExtra("LINE_CHANNEL_ID", RalsaTec.getInstance().getCustomParams("global_line_channel_id"));
        config.putThirdExtra("ONE_STORE_PUBLIC_KEY", RalsaTec.getInstance().getCustomParams("global_onestore_public_key"));
        config.putThirdExtra("TAPTAP_CLIENT_ID", RalsaTec.getInstance().getCustomParams("global_taptap_client_id"));
        config.putThirdExtra("TAPTAP_CLIENT_TOKEN", RalsaTec.getInstance().getCustomParams("global_taptap_client_token"));
        config.putThirdExtra("RUSTORE_APPLICATION_ID", RalsaTec.getInstance().getCustomParams("global_rustore_app_id"));
        config.putThirdExtra("APTOIDE_PUBLIC_KEY", RalsaTec.getInstance().getCustomParams("global_aptoide_public_key"));

        config.putThirdExtra("TIKTOK_CLIENT_KEY", RalsaTec.getInstance().getCustomParams("global_tiktok_client_key"));
        // the issue upload's address; FullBuryUtil's own when the game gives none
        config.putThirdExtra("FULL_BURY_URL", RalsaTec.getInstance().getCustomParams("global_full_bury_address"));

        // login ui
        config.setEnableRectangleLoginUI(RalsaTec.getInstance().getCustomParams("global_login_rectangle_ui").equals("2"));
        // ui
        config.setEnableLoginModelOneUi(!RalsaTec.getInstance().getCustomParams("global_login_rectangle_ui").equals("2"));
        // demo app flag
        String isDemoApp = RalsaTec.getInstance().getCustomParams("isDemoApp");
        // The demo flag is only ever set to true here; any value other than exactly "true" leaves
        // the config's existing setting.
        if (!TextUtils.isEmpty(isDemoApp) && isDemoApp.equals("true")) {
            config.setDemoApp(true);
        }
        // 业务包
        String isDemoBusiness = RalsaTec.getInstance().getCustomParams("isBusiness");
        if (!TextUtils.isEmpty(isDemoBusiness) && isDemoBusiness.equals("true")) {
            config.setDemoBusiness(true);
        }

        // 设置分包的渠道id
        config.setChannelId(String.valueOf(RalsaTec.getInstance().getChannelId()));
        // 图标id
        config.setChannelImageId(String.valueOf(RalsaTec.getInstance().getCii()));

        // Uses the Throwable-guarded check, so this is false whenever RalsaTec's own check fails.
        config.setPureUSDKVersion(isPureVersion());
        // 将渠道应该配置的内容传递给config
        SDKManager.initConfiguration(context, config);

    }

    /**
     * 是否纯净版
     */
    public static boolean isPureVersion() {
        // Throwable rather than Exception is caught, so errors such as a missing method also fall
        // back to false.
        boolean isPureVersion = false;
        try {
            isPureVersion = RalsaTec.getInstance().isPureVersion();
        } catch (Throwable throwable) {
            Log.d(TAG, "u not support pure version");
        }
        return isPureVersion;
    }

    /**
     * only for demo
     * true:  "com.hero.sample.demo"
     * false: not
     */
    public static boolean isSampleDemo(Context context) {
        try {
            // Reads the app's own manifest meta-data; the key must hold a boolean for the cast to
            // succeed.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle.containsKey("com.hero.sample.demo")) {
                return (Boolean) bundle.get("com.hero.sample.demo");
            }
        } catch (Exception e) {
            // Any exception, including a missing meta-data bundle or a non-boolean value, is
            // logged and the method returns false.
            ErrorUtils.printExceptionInfo(e);
        }
        return false;
    }

}
