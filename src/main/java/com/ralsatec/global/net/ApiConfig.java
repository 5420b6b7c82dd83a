/*
 * Holds request settings: public retry, debug and timeout fields that callers set directly, plus a
 * RequestOptions instance. Each setter writes only to that instance, never to the public fields.
 */
package com.ralsatec.global.net;

import java.util.HashMap;
import java.util.Map;

public class ApiConfig {
    public int retryCount = 1;
    public boolean debug = false;
    public boolean retryEnabled = true;
    private RequestOptions options = RequestOptions.create();
    public long timeout = -1;
    private Map<String, String> headers = new HashMap<>();


    public void setTag(String tag) {
        this.options.setName(tag);
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.options.setCancelable(cacheEnabled);
    }

    public void setRetryEnabled(boolean recycleRequestEnbled) {
        this.options.setVisible(recycleRequestEnbled);
    }

    public void setLogging(boolean logging) {
        this.options.setEnabled(logging);
    }
}
