/*
 * Holds the context, headers, cache directory and timeout for the HTTP cache layer.
 * HttpCacheConfigBuilder collects these values, build fills in defaults, and the private
 * constructor copies the builder's state. The fields are final and package-visible, so code in
 * this package reads them directly.
 */
package com.ralsatec.global.net;

import android.content.Context;

import com.ralsatec.global.cache.Preconditions;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.cache.utils;
import com.ralsatec.global.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class HttpCacheConfig {

    final Context context;

    final Map<String, String> headers = new HashMap<String, String>();

    final String cachePath;

    final int timeout;


    /**
     * Headers are copied into the config's own map, so later changes to the builder's map do not
     * reach it. A failure while copying is only logged, which can leave the headers empty or
     * partial.
     */
    private HttpCacheConfig(HttpCacheConfigBuilder builder) {
        this.context = builder.context;
        this.timeout = builder.timeout;
        try {
            this.headers.putAll(builder.headers);
        } catch (Throwable e) {
            Logger.d("put header ex:" + e.toString());
        }

        this.cachePath = builder.cachePath;
    }

    public static class HttpCacheConfigBuilder {

        Context context;

        String cachePath;

        int timeout;

        final Map<String, String> headers = new HashMap<String, String>();

        public HttpCacheConfigBuilder(Context mContext) {
            this.context = Preconditions.checkNotNull(mContext, "mContext");
        }


        /**
         * Always sets timeout to 10000, replacing any value already on the builder. cachePath is
         * filled only when empty, using the cache directory path plus a trailing separator.
         */
        private void applyDefaults() {
            timeout= 10000;
            if (UiTextUtils.isEmpty(cachePath)) {
                this.cachePath = utils.getCacheDirPath(context)+ File.separator;
            }
        }

        /**
         * Defaults must be applied before construction, because the constructor copies the
         * builder's fields as they are.
         */
        public HttpCacheConfig build() {
            applyDefaults();
            return new HttpCacheConfig(this);
        }
    }

}
