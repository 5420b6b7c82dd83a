/*
 * Builds a new JSONObject from every key of the first object and then every key of the second, so
 * the second value wins on a shared key. Neither input is changed.
 */
package com.ralsatec.global.cache;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json相关操作
 */

public class JsonUtils {


    /*
	将两个JSonObject合并成一个
	如果有重名的key，则第二个会覆盖第一个
	 */
    public static JSONObject merge(JSONObject firstJSonObject, JSONObject secondJSonObject) {
        JSONObject mergedJSonObject = new JSONObject();
        copy(firstJSonObject, mergedJSonObject);
        copy(secondJSonObject, mergedJSonObject);
        return mergedJSonObject;
    }

    private static void copy(JSONObject source, JSONObject target) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.opt(key);
            try {
                target.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
