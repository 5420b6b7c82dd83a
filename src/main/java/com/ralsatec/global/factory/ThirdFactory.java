/*
 * Builds a third-party channel object from the class the ThirdChannel gives. It calls that class's
 * public Activity constructor by reflection, then init with the config. It returns null when the
 * channel has no class or construction fails; if only init throws, the constructed instance is
 * still returned.
 */
package com.ralsatec.global.factory;

import android.app.Activity;

import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.interfaces.IThird;
import com.ralsatec.global.utils.Logger;

import java.util.Map;

public class ThirdFactory {

    public static IThird createThird(Activity activity, ThirdChannel type, Map<String, Object> config) {
        BaseThird third = null;
        try {
            Class<? extends BaseThird> classz = type.getThirdClass();
            if (classz == null) {
                return null;
            }
            third = classz.getConstructor(Activity.class).newInstance(activity);
            third.init(config);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("ThirdFactory createThird exception " + e.toString());
        }
        return third;
    }
}
