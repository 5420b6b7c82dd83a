/*
 * Wraps DataAnalyzeUtils tracking so callers can pass event properties as alternating key/value
 * arguments. Each method builds a JSONObject through buildParams, always with null values skipped,
 * and forwards it to DataAnalyzeUtils. The named variants join two name parts with a double
 * underscore. The error variants add the throwable under the key exception, where it is stored as
 * stack-trace text.
 */
package com.ralsatec.global.support;

import android.content.Context;
import android.view.View;

import com.ralsatec.global.analyze.DataAnalyzeUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
    public EventTracker() {
        super();
        return;
    }

    /**
     * Writes the throwable's trace and then follows getCause until it returns null, appending each
     * cause's own trace to the same string.
     */
    static String stackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        while (cause != null) {
            throwable = cause;
            throwable.printStackTrace(printWriter);
            cause = throwable.getCause();
        }
        printWriter.close();
        return stringWriter.toString();
    }

    public static void trackDialog(Context context, String eventName, String dialogName) {
        DataAnalyzeUtils.track(context, eventName, EventTracker.buildParams(true, new Object[]{"dialog_name", dialogName}));
        return;
    }

    /**
     * Builds a JSON object from alternating key/value pairs; throwables are stored as stack traces.
     */
    public static JSONObject buildParams(boolean skipNullValues, Object... pairs) {
        // Keys must be non-empty Strings; a pair whose key is any other type, null or empty is
        // skipped, and an odd trailing element is ignored. Example: ("a", 1, 2, "x", "b", null)
        // gives {"a":1}, because 2 is not a String and b's null value is skipped.
        JSONObject params = new JSONObject();
        if ((pairs != null) && (pairs.length > 0)) {
            int length = pairs.length;
            int i = 1;
            while (i < length) {
                Object keyObject = pairs[(i - 1)];
                String key;
                if ((keyObject instanceof String)) {
                    key = (String) keyObject;
                } else {
                    key = null;
                }
                if ((key != null) && (key.length() != 0)) {
                    Object value = pairs[i];
                    if ((value instanceof Throwable)) {
                        value = EventTracker.stackTraceToString(((Throwable) value));
                    }
                    if ((!skipNullValues) || (value != null)) {
                        // A JSONException from put, such as one for a NaN number, is swallowed, so
                        // only that pair is lost.
                        try {
                            params.put(key, value);
                        } catch (JSONException e) {
                        }
                    }
                }
                i += 2;
            }
        }
        return params;
    }

    public static void track(Context context, String eventName, Object... pairs) {
        DataAnalyzeUtils.track(context, eventName, EventTracker.buildParams(true, pairs));
        return;
    }

    public static void trackNamed(Context context, String eventName, String subName, Object... pairs) {
        StringBuilder nameBuilder = new StringBuilder();
        // The event name becomes eventName__subName; for example, login and fail give login__fail.
        DataAnalyzeUtils.track(context, nameBuilder.append(eventName).append("__").append(subName).toString(), EventTracker.buildParams(true, pairs));
        return;
    }

    public static void trackNamedError(Context context, String eventName, String subName, Throwable error, Object... pairs) {
        // pairs must be non-null because its length is read. The error is appended as the last
        // pair, so it replaces any exception key the caller passed. A null error is dropped by the
        // null skip, which leaves the caller's own exception value in place.
        Object[] allPairs = Arrays.copyOf(pairs, (pairs.length + 2));
        allPairs[pairs.length] = "exception";
        allPairs[(pairs.length + 1)] = error;
        StringBuilder nameBuilder = new StringBuilder();
        DataAnalyzeUtils.track(context, nameBuilder.append(eventName).append("__").append(subName).toString(), EventTracker.buildParams(true, allPairs));
        return;
    }

    public static void trackError(Context context, String eventName, Throwable error, Object... pairs) {
        // Same appending rule as trackNamedError, but the event name is used unchanged.
        Object[] allPairs = Arrays.copyOf(pairs, (pairs.length + 2));
        allPairs[pairs.length] = "exception";
        allPairs[(pairs.length + 1)] = error;
        DataAnalyzeUtils.track(context, eventName, EventTracker.buildParams(true, allPairs));
        return;
    }

    public static void trackActivity(Context context, String eventName, String activityName) {
        DataAnalyzeUtils.track(context, eventName, EventTracker.buildParams(true, new Object[]{"activity_name", activityName}));
        return;
    }

    public static void trackViewClick(Context context, View view, String dialogName) {
        // Sends a view click rather than a named event, with the dialog name attached as its only
        // property.
        DataAnalyzeUtils.trackViewAppClick(context, view, EventTracker.buildParams(true, new Object[]{"dialog_name", dialogName}));
        return;
    }
}
