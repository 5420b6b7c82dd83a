/*
 * Keeps the app's display locale in line with a language code stored in preferences, where 0
 * follows the device and 1 to 6 pick fixed locales. The lifecycle callback checks each newly
 * created activity. If that activity's current locale differs from the stored choice, it applies
 * the choice and saves it again; applyLanguage is also the public entry for changing the choice.
 * wrapContextWithLocale instead returns a new context built from the stored code. A separate
 * public flag lets a language change trigger a cached re-initialisation at the next
 * applyPendingLanguage call.
 */
package com.ralsatec.global.cache;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.login.InitManager;

import java.util.Locale;

/**
 * 切换语言
 */
public class LanguageHelper {
    private static final String logTag = "hgsdk.s";

    // 语言变化，下次第一次初始化时生效
    public static boolean pendingLanguageSync;

    public static void applyPendingLanguage(Context context) {
        //  切换语言时，重新init

        if (pendingLanguageSync) {
            InitManager.initFromCache(context);
            // The flag is cleared only after initFromCache returns, so an exception there leaves
            // it set for the next call.
            pendingLanguageSync = false;
        }

    }

    /**
     * 获取当前的locale
     */
    public static Locale getCurrentLocale(Context context) {
        // From API 24 the configuration holds a locale list, and its first entry is the one
        // resources resolve against; older versions expose a single locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);

        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * 注册生命周期接口
     *
     * @param context application
     */
    public static void registerLifecycleCallbacks(Context context) {
        ((Application) context)
                .registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * 应用生命周期管理实现
     */
    public static Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Only creation triggers a check, so an activity that is already running keeps
                    // its locale until it is recreated.
                    checkLanguageOnCreate(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };

    private static boolean isLocaleSameAsSetting(Context context) {

        // Compares the language and country parts, so zh-CN and zh-TW are told apart.
        Locale currentLocale = getCurrentLocale(context);
        // Example: stored code 3 maps to Locale.ENGLISH, whose country is empty, giving "en_"; on
        // a device set to en-US this side is "en_US", so the strings differ and the check reports
        // a mismatch.
        String local = currentLocale.getLanguage() + "_" + currentLocale.getCountry();
        Log.d("MultiLanguageUtils", "getAppLocale..language:" + local);

        // A missing preference reads as 0, which resolves to the device's first system locale.
        int settingLan = LastPayTypePrefs.getIntPref(context, ParamKeys.LANGUAGE_KEY, 0);
        Locale settingLocale = getLocaleByCode(settingLan);
        String settingLocal = settingLocale.getLanguage() + "_" + settingLocale.getCountry();
        return local.equals(settingLocal);
    }

    /**
     * 按照设置的语言来设置
     */
    private static void checkLanguageOnCreate(Context context) {
        int language = LastPayTypePrefs.getIntPref(context, ParamKeys.LANGUAGE_KEY, 0);
        String logTag = LanguageHelper.logTag;
        Log.d(logTag, "onActivityCreated..language:" + language);

        // applyLanguage also writes the same code back to preferences, so the stored value does
        // not change here.
        if (!isLocaleSameAsSetting(context)) {
            Log.d(logTag, "onActivityCreated..is not SameWithSetting:" + language);
            applyLanguage(context, language);
        }
    }

    public static Context wrapContextWithLocale(Context context) {
        Resources resources = context.getResources();
        // Code 0, or any code outside 1 to 6, resolves to the device's first system locale.
        int language = LastPayTypePrefs.getIntPref(context, ParamKeys.LANGUAGE_KEY, 0);
        Locale locale;
        locale = getLocaleByCode(language);

        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        }

        // createConfigurationContext returns a new context whose resources use this configuration;
        // the passed-in context is not replaced, so callers must use the return value.
        return context.createConfigurationContext(configuration);
    }

    private static void setAppLanguage(Context context, Locale locale) {
        Log.d(logTag, "setAppLanguage..context.:" + context.getClass().getSimpleName());

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);

        // updateConfiguration changes the given context's Resources in place, so strings loaded
        // through it afterwards use the new locale.
        resources.updateConfiguration(configuration, displayMetrics);
        Log.d(logTag, "setAppLanguage...:" + getCurrentLocale(context).getLanguage());

    }

    /**
     * Applies first and saves second. The saved code is what checkLanguageOnCreate and
     * wrapContextWithLocale read later, so an out-of-range code is stored as given even though it
     * displays as the system locale.
     */
    public static void applyLanguage(Context context, int language) {
        /** Apply the desired locale settings. */
        setAppLanguage(context, getLocaleByCode(language));

        /** Save these locale settings. */
        saveLanguageSetting(context, language);
    }

    /**
     * 保存语言配置
     *
     * @param language 语言索引
     */
    private static void saveLanguageSetting(Context context, int language) {
        LastPayTypePrefs.putIntPref(context, ParamKeys.LANGUAGE_KEY, language);
    }


    /**
     * 获取系统当前语言列表
     */
    private static LocaleListCompat getSystemLocales() {
        // Resources.getSystem() reflects the device configuration, not a locale pushed into app
        // resources, so code 0 keeps tracking the device setting.
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
    }

    private static Locale getLocaleByCode(int language) {
        Locale locale;
        switch (language) {
            // default sits above case 0 and falls into it, so codes such as -1 or 7 get the system
            // locale.
            default:
            case 0:
                locale = getSystemLocales().get(0);
                break;
            case 1:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 2:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case 3:
                locale = Locale.ENGLISH;
                break;
            case 4:
                locale = Locale.JAPANESE;
                break;
            case 5:
                locale = Locale.KOREAN;
                break;
            case 6:
                locale = Locale.FRENCH;
                break;
        }

        return locale;
    }
}
