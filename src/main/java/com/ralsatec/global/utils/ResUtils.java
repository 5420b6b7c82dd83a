/*
 * Translates resource ids compiled into this library's R class into the ids the running app
 * assigns to the same type and name. The constructor reflects over R's nested classes and records
 * each int field's id, type and name. getId looks an id up in that table and resolves it with
 * Resources.getIdentifier in the app's package, caching results at two levels. Ids not found in
 * the table are returned unchanged.
 */
package com.ralsatec.global.utils;

import android.content.Context;
import android.content.res.Resources;

import com.ralsatec.global.R;

import java.lang.reflect.Field;
import java.util.HashMap;

public class ResUtils {

    /**
     * Static cache keyed as package_type_name, for example com.example.app_string_title, and
     * shared by all lookups.
     */
    private static HashMap<String, Integer> idTypeCache = new HashMap<>();
    private String mPackageName;
    private static volatile ResUtils instance;
    /**
     * Maps each compiled id to its type and field name; a later field with the same id overwrites
     * the earlier entry.
     */
    private HashMap<Integer, ResEntry> map = new HashMap<>();
    /**
     * Per-instance cache from compiled id to resolved app id, filled on first lookup by getId.
     */
    private HashMap<Integer, Integer> idCache = new HashMap<>();
    private Context mContext;

    private ResUtils(Context mContext, Class rClass, Class... classes) {
        this.mContext = mContext;
        mPackageName = mContext.getPackageName();
        if (classes != null) {
            genFiled(classes);
        }
        // getClasses returns R's public nested classes, so the explicitly listed classes are
        // scanned again here; re-adding an id stores an equal entry.
        Class[] innerClass = rClass.getClasses();
        genFiled(innerClass);
    }

    public static synchronized ResUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (ResUtils.class) {
                if (instance == null) {
                    // The first caller's application context fixes the package name used by every
                    // later getId call.
                    instance = new ResUtils(context.getApplicationContext(), R.class,
                            R.id.class,
                            R.string.class, R.drawable.class, R.layout.class,
                            R.color.class, R.style.class, R.attr.class, R.styleable.class,
                            R.dimen.class);
                }
            }
        }
        return instance;
    }

    public static int id(Context context, int id) {
        return getInstance(context).getId(id);
    }

    /**
     * For example, on a first call for the library's R.string.title, the id is missing from
     * idCache but found in map. It is resolved as name "title", type "string" in the app package,
     * then cached. An id absent from map passes through as is.
     */
    public synchronized int getId(int id) {
        Integer resId = idCache.get(id);
        if (resId == null) {
            ResEntry entry = map.get(id);
            if (entry != null) {
                resId = id(mContext, entry.resName, entry.type, mPackageName);
                idCache.put(id, resId);
                return resId;
            } else {
                return id;
            }
        } else {
            return resId;
        }
    }

    public static int id(Context context, String name, String type) {
        return id(context, name, type, context.getPackageName());
    }

    public static int id(Context context, String name, String type, String packageName) {
        Resources resources = context.getResources();
        String cacheKey = packageName + "_" + type + "_" + name;
        Integer resId = idTypeCache.get(cacheKey);
        if (resId != null) {
            return resId;
        }

        int id2 = resources.getIdentifier(name, type, packageName);
        // A name missing from the package throws rather than returning 0, so callers get a
        // RuntimeException.
        if (id2 <= 0) {
            throw new RuntimeException("获取资源ID失败:(packageName=" + packageName
                    + " type=" + type + " name=" + name);
        }
        idTypeCache.put(cacheKey, id2);
        return id2;
    }

    private void genFiled(Class... clazzs) {
        for (Class clazz : clazzs) {
            String realType = clazz.getSimpleName();
            // The type is the simple class name, such as "string"; a leading "R$" is removed when
            // present.
            if (realType.contains("R$")) {
                realType = realType.substring(2);
            }
            Field[] f = clazz.getDeclaredFields();
            for (Field field : f) {
                // Only plain int fields are recorded; int[] fields such as styleable arrays are
                // skipped.
                if (field.getType() == int.class) {
                    field.setAccessible(true);
                    try {
                        Integer id = (Integer)field.get(clazz);
                        ResEntry entry = new ResEntry(realType, id, field.getName());
                        map.put(id, entry);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    static final class ResEntry {
        private ResEntry(String type, int resId, String resName) {
            this.type = type;
            this.resId = resId;
            this.resName = resName;
        }

        String resName;
        String type;
        int resId;

    }
    
}
