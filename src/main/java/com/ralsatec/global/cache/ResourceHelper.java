package com.ralsatec.global.cache;

import android.content.Context;

import com.ralsatec.global.utils.ResUtils;

/** Resource ids and strings looked up by name. */
public final class ResourceHelper {
    private ResourceHelper() {
    }

    public static int getDrawableId(Context context, String name) {
        return ResUtils.id(context, name, "drawable");
    }

    public static int getLayoutId(Context context, String name) {
        return ResUtils.id(context, name, "layout");
    }

    public static int getIdId(Context context, String name) {
        return ResUtils.id(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return ResUtils.id(context, name, "string");
    }

    public static int getColorId(Context context, String name) {
        return ResUtils.id(context, name, "color");
    }

    public static int getAnimId(Context context, String name) {
        return ResUtils.id(context, name, "anim");
    }

    public static int getMipmapId(Context context, String name) {
        return ResUtils.id(context, name, "mipmap");
    }

    /** The string named, or the name itself when there is no such string. */
    public static String getStringValue(Context context, String name) {
        int id = getStringId(context, name);
        return id == 0 ? name : context.getString(id);
    }

    public static String getFormattedString(Context context, String name, Object... args) {
        return String.format(getStringValue(context, name), args);
    }
}
