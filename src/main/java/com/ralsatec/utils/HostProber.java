package com.ralsatec.utils;

import android.text.TextUtils;

import com.ralsatec.http.IDomainBatchCallback;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;

/**
 * Races connections to several hosts; each host reports onKey when its probe starts and onComplete
 * when it answers, so the first to complete is the fastest.
 */
public class HostProber {
    private static final HostProber instance = new HostProber();

    public static HostProber getInstance() {
        return instance;
    }

    /** Resolves the hosts' names ahead of the probe. */
    public void prepare(final List<String> hosts) {
        for (final String host : hosts) {
            if (TextUtils.isEmpty(host)) {
                continue;
            }
            TaskExecutor.getInstance().execute(() -> {
                try {
                    InetAddress.getByName(new URL(host).getHost());
                } catch (Exception ignored) {
                }
            });
        }
    }

    public void probe(List<String> hosts, final IDomainBatchCallback callback) {
        for (final String host : hosts) {
            if (TextUtils.isEmpty(host)) {
                continue;
            }
            TaskExecutor.getInstance().execute(() -> {
                try {
                    callback.onKey(host);
                    HttpURLConnection connection = (HttpURLConnection) new URL(host).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.getResponseCode();
                    connection.disconnect();
                    callback.onComplete(host);
                } catch (Exception e) {
                    callback.onError(host, e);
                }
            });
        }
    }
}
