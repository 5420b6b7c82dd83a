package com.ralsatec.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ralsatec.error.ErrorUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The framework config that the game ships as the asset {@link #FILE_NAME}: a properties file with the
 * channel code name (ccn), channel_id, cii (icon id), factory_class, channel_application, the server
 * settings read here, and the channel's custom params (every other key, such as global_server_address).
 */
public class SdkConfig {
    public static final String FILE_NAME = "frame_config.properties";

    private static volatile SdkConfig instance;

    private Context context;
    private volatile Properties properties = new Properties();

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        if (instance == null) {
            synchronized (SdkConfig.class) {
                if (instance == null) {
                    instance = new SdkConfig();
                }
            }
        }
        return instance;
    }

    /** Reads the config asset of the given context's app. */
    public void load(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        reload();
    }

    public void reload() {
        if (context == null) {
            return;
        }
        try (InputStream in = context.getAssets().open(FILE_NAME)) {
            load(in);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }

    public void load(InputStream in) throws java.io.IOException {
        Properties loaded = new Properties();
        loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        properties = loaded;
    }

    /** The value of a key, "" when it is absent. */
    public String getProperty(String key) {
        return properties.getProperty(key, "").trim();
    }

    public int getMode() {
        try {
            return Integer.parseInt(getProperty("mode"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getHost(String key) {
        return getProperty(key);
    }

    /** When set, the framework talks to this server only. */
    public String getFixedServer() {
        return getProperty("fixed_server");
    }

    public String getBackupHopUrl() {
        return getProperty("backup_hop_url");
    }

    public List<String> getServerList() {
        List<String> list = new ArrayList<>();
        for (String server : getProperty("server_list").split(",")) {
            if (!TextUtils.isEmpty(server.trim())) {
                list.add(server.trim());
            }
        }
        return list;
    }

    public boolean isProbeEnabled() {
        return "true".equals(getProperty("probe"));
    }

    public String getDataServerUrl() {
        return getProperty("data_server_url");
    }
}
