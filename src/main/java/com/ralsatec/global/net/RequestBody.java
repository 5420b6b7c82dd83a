/*
 * Builds form text from the builder's LinkedHashMap, so parameters are written in the order they
 * were inserted.
 */
package com.ralsatec.global.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Form parameters of a request, written as "k=v&…" (URL-encoded). */
public class RequestBody {
    public final Map<String, String> params;

    /**
     * Keeps the builder's own map, not a copy, so the builder and every body it built share one
     * map.
     */
    private RequestBody(Builder builder) {
        params = builder.params;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Puts '&' only between pairs; an empty map gives "".
                if (out.length() > 0) {
                    out.append('&');
                }
                // Encodes both key and value, so a space becomes '+' and '&' becomes %26: {"a
                // b":"x&y"} gives "a+b=x%26y".
                out.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this exception is only rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    public static class Builder {
        private final Map<String, String> params = new LinkedHashMap<>();

        public RequestBody build() {
            return new RequestBody(this);
        }
    }
}
