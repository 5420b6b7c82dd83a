package com.ralsatec;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.base.IFactoryBase;
import com.ralsatec.compat.CompatHelper;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.utils.SdkConfig;
import com.ralsatec.utils.SdkManager;

import java.lang.reflect.Method;

/**
 * The framework's start, for a game whose Application is taken (by a hotfix framework, say): the
 * Application calls onAttachBaseContext and onCreate. SdkApplication runs the same steps.
 * Attach loads the framework config, creates the channel factory and the channel's Application
 * (config keys factory_class and channel_application); onCreate runs that Application and the
 * channel's onApplicationInit.
 */
public class HotfixSdk {
    private static final String TAG = "frameLib.start";

    private Application channelApplication;

    public void onAttachBaseContext(Application application, Context base) {
        SdkConfig.getInstance().load(base);
        CompatHelper.getInstance().init(base);
        try {
            SdkManager.getInstance().setFactory(Class.forName(SdkConfig.getInstance().getProperty("factory_class"))
                    .getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            Log.e(TAG, "no channel factory");
            ErrorUtils.printExceptionInfo(e);
        }
        adapterChannelApi();
        String channelApplicationName = SdkConfig.getInstance().getProperty("channel_application");
        if (!TextUtils.isEmpty(channelApplicationName)) {
            try {
                channelApplication = (Application) Class.forName(channelApplicationName).getDeclaredConstructor().newInstance();
                Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                attach.setAccessible(true);
                attach.invoke(channelApplication, base);
            } catch (Exception e) {
                channelApplication = null;
                ErrorUtils.printExceptionInfo(e);
            }
        }
    }

    public void onCreate(Application application) {
        if (channelApplication != null) {
            channelApplication.onCreate();
        }
        IFactoryBase factoryBase = SdkManager.getInstance().getFactoryBase();
        if (factoryBase != null) {
            factoryBase.getLifecycle().onApplicationInit(application);
        }
    }

    /** Installs the factory as the channel API when it is one already; brands install an adapter. */
    public void adapterChannelApi() {
        if (SdkManager.getInstance().getChannelApi() == null && SdkManager.getInstance().getFactory() instanceof IFactoryBase) {
            SdkManager.getInstance().setChannelApi((IFactoryBase) SdkManager.getInstance().getFactory());
        }
    }
}
