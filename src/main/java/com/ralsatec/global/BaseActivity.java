/*
 * Base activity that applies the stored locale to its context on Android 7.0 and later. It keeps
 * the window full screen and immersive, and re-applies immersion whenever focus returns.
 */
package com.ralsatec.global;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.ralsatec.global.cache.LanguageHelper;
import com.ralsatec.global.cache.WindowUtils;
import com.ralsatec.global.callback.ActivityCallback;

public class BaseActivity extends Activity implements ActivityCallback{

    public Context attachBase(Context newBase) {
        // 在 Android 7.0+ 上处理语言
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LanguageHelper.wrapContextWithLocale(newBase);
        }
        return newBase;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(attachBase(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Full screen is set before super.onCreate, while immersive mode is applied after it.
        WindowUtils.setFullScreen(getWindow());
        super.onCreate(savedInstanceState);
        WindowUtils.setImmersiveMode(getWindow());
    }

    // 安卓沉浸式
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only on gaining focus; losing focus leaves the window flags alone.
        if (hasFocus) {
            WindowUtils.setImmersiveMode(getWindow());
        }
    }
}
