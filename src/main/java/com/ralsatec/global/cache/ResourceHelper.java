/*
 * Resolves resource names to ids by type through the find helper. A null or empty name, an unknown
 * name or a lookup that throws all give 0 instead of failing. getStringValue and
 * getFormattedString build on getStringId. When a string is missing, they use the name itself as
 * the text, so a missing resource shows its key on screen rather than crashing.
 */
package com.ralsatec.global.cache;

import android.content.Context;

import com.ralsatec.global.utils.ResUtils;

/**
 * Looks resources up by name in the host package (over ResUtils). A name that is not there gives
 * 0, and getStringValue then gives the name itself.
 */
public class ResourceHelper {

    private static int find(Context context, String name, String type) {
        // Null or empty names skip the lookup and return 0, the same as "not found".
        if (name == null || name.isEmpty()) {
            return 0;
        }
        try {
            return ResUtils.id(context, name, type);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int getLayoutId(Context context, String name) {
        return find(context, name, "layout");
    }

    public static int getIdId(Context context, String name) {
        return find(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return find(context, name, "string");
    }

    public static int getColorId(Context context, String name) {
        return find(context, name, "color");
    }

    public static int getDrawableId(Context context, String name) {
        return find(context, name, "drawable");
    }

    public static int getAnimId(Context context, String name) {
        return find(context, name, "anim");
    }

    public static int getMipmapId(Context context, String name) {
        return find(context, name, "mipmap");
    }

    public static String getStringValue(Context context, String name) {
        int id = getStringId(context, name);
        // Fallback example: if "hu_missing" has no string resource, the id is 0 and the text
        // "hu_missing" is returned.
        return id == 0 ? name : context.getString(id);
    }

    public static String getFormattedString(Context context, String name, Object... args) {
        // A missing resource means the name itself is used as the format, so the args are usually
        // ignored. A name that contains a stray % could make String.format throw.
        return String.format(getStringValue(context, name), args);
    }
}
