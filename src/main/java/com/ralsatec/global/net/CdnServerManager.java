/*
 * Keeps an ordered list of API servers and picks one for each request. refreshServers fills the
 * list only while it is empty. It first adds the default server, chosen from the business mode or
 * the config's first urlServer. Outside business mode it then fetches a CDN document from the
 * direct addresses, base64-decodes it, parses it with parseCdnConfig and merges the result so the
 * default host stays first. selectServer refreshes and then tries the servers in turn, starting
 * from the last one that worked. A lock serializes refreshes.
 */
package com.ralsatec.global.net;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.business.BusinessHelper;
import com.ralsatec.global.cache.StringDecoder;
import com.ralsatec.global.model.KeyCodePair;
import com.ralsatec.global.global.Global;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdnServerManager {

    /**
     * A copy-on-write list, so loops over it in mergeServers see a snapshot and do not throw if
     * another thread adds entries.
     */
    private final List<ServerInfo> servers = new CopyOnWriteArrayList<>();

    /**
     * Index of the server whose selector last returned a response; the next selectServer call
     * starts from here.
     */
    private int currentIndex = 0;

    private final Lock lock=new ReentrantLock();

    private void addServer(ServerInfo info) {
        servers.add(info);
    }




    /**
     * Parses the decoded CDN JSON. An entry under "otherlist" keyed by this package's gameId wins,
     * and its "list" is returned; otherwise the top-level "list" is used. Empty input, no usable
     * list or non-JSON text gives an empty result. If an exception hits midway through a list, the
     * entries parsed before it are still returned.
     */
    private static List<ServerInfo> parseCdnConfig(String content) {
        List<ServerInfo> domains = new ArrayList<>();
        if (TextUtils.isEmpty(content))return domains;
        try {
            Log.d("hgsdk", "cdn文件解密:" + content);
            JSONObject root = new JSONObject(content);
            if (root.has("otherlist")){
                JSONObject otherList = root.optJSONObject("otherlist");
                if (otherList.length() != 0){
                    String gameId = Global.getInstance().getConfig().getGameId();
                    Log.d("hgsdk", "当前包体的gameId-->" + gameId);
                    if (otherList.has(gameId)){
                        Log.d("hgsdk", "找到projectId的域名配置");
                        JSONObject currentUrlList = otherList.optJSONObject(gameId);
                        // Once the gameId key exists, an empty entry or one without "list" ends
                        // parsing with an empty result; the top-level list is not used as a
                        // fallback then.
                        if (currentUrlList.length() == 0 || !currentUrlList.has("list"))return domains;
                        JSONArray array = currentUrlList.optJSONArray("list");
                        if (array.length() == 0)return domains;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String url = obj.getString("url");

                            // An entry with only "url" becomes a ServerInfo with an empty header
                            // object and a timeout of 0.
                            int timeout = (obj.has("timeout") ? obj.getInt("timeout") : 0);
                            JSONObject header = new JSONObject();
                            if (obj.has("header")){
                                header = obj.optJSONObject("header");
                            }
                            domains.add(new ServerInfo(url,header,timeout));

                        }
                        return domains;
                    }
                }
            }
            if (root.has("list")){
                JSONArray array = root.optJSONArray("list");
                if (array.length() == 0)return domains;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String url = obj.getString("url");

                    int timeout = (obj.has("timeout") ? obj.getInt("timeout") : 0);
                    JSONObject header = new JSONObject();
                    if (obj.has("header")){
                        header = obj.optJSONObject("header");
                    }
                    domains.add(new ServerInfo(url,header,timeout));

                }
            }


        } catch (JSONException e) {
            Log.d("frameLib", "解析cdn域名异常，文件内容不是json");
        }
        return domains;
    }

    /**
     * Sends a GET through openConnection and returns the body as UTF-8 text only for HTTP 200. Any
     * other status or any exception gives null. The finally block disconnects whether or not the
     * read succeeded.
     */
    private String fetchCdnContent(String url) {
        Log.d("hgsdk", "request cdn content url:" + url);
        HttpsURLConnection conn = null;
        try {
            URL host = new URL(url);
            conn = openConnection(host);
            conn.setRequestProperty("Content-Type","application/json");
            conn.addRequestProperty("Connection","Keep-Alive");
            conn.connect();
            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream inputStream = conn.getInputStream();
                try {
                    String response = StreamUtils.readUtf8(inputStream);
                    Log.d("hgsdk", "cdn content:" + response);
                    return response;
                } finally {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            Log.d("hgsdk", "请求cdn失败:" + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    public List<ServerInfo> getServers() {
        return servers;
    }
    /**
     * Returns the URL's scheme, or "" for null, empty or malformed input.
     */
    public static String getProtocol2(String url){
        if (url == null || url.isEmpty())return "";
        try {
            return new URL(url).getProtocol();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Appends each entry of servers2 except those on the default server's host, then moves the
     * entry already present on that host to index 0. For example, servers [B, D] with D on the
     * default host and servers2 [X, D2] become [B, D, X] and then [D, B, X]. Other duplicates are
     * not filtered, so merging the same list twice adds its entries twice.
     */
    public void mergeServers(List<ServerInfo> servers2){
        ServerInfo usaServer = null;
        // the server on the default host is moved to the front
        if (!servers.isEmpty()){
            for (ServerInfo server : servers) {
                if (TextUtils.equals(getHost2(server.getUrl()),getHost2(UrlConfig.defaultServer))){
                    usaServer = server;
                    break;
                }
            }
        }
        //如果cdn域名配置了
        if(servers2 != null && !servers2.isEmpty()){
            for (ServerInfo server2 : servers2) {
                if (TextUtils.equals(getHost2(server2.getUrl()),getHost2(UrlConfig.defaultServer))){
                    continue;
                }
                servers.add(server2);
            }
        }
        if (usaServer != null){
            this.servers.remove(usaServer);
            this.servers.add(0,usaServer);
        }
        Log.d("hgsdk", "all server info:" + Arrays.toString(servers.toArray()));
    }

    /**
     * Does its work only while the list is empty, so the CDN is fetched at most until the list has
     * entries, and later calls return at once. The whole body runs under the lock, so concurrent
     * selectServer callers wait for the first refresh instead of each fetching.
     */
    public void refreshServers() {
        try {
            lock.lock();
            if (!servers.isEmpty())return;
            // The default is globalServerUrl in business mode and cdnServerUrl otherwise. A
            // non-empty first urlServer entry in the config replaces it, and direct addressing is
            // switched off when that entry's host differs from the chosen default.
            UrlConfig.defaultServer = BusinessHelper.getInstance().isBusinessMode() ? UrlConfig.globalServerUrl : UrlConfig.cdnServerUrl;
            String serverUrl = "";
            if (Global.getInstance().getConfig().getUrlServer() != null && Global.getInstance().getConfig().getUrlServer().length !=0){
                serverUrl = Global.getInstance().getConfig().getUrlServer()[0];
            }
            if (!TextUtils.isEmpty(serverUrl)) {
                if (!TextUtils.equals(getHost2(UrlConfig.defaultServer),getHost2(serverUrl))){
                    UrlConfig.directEnabled = false;
                }
                UrlConfig.defaultServer = serverUrl;
            }
            // The default server is added before anything that can fail or return early. Because
            // of that, the list is never empty after this point, and later calls will not retry
            // the CDN fetch.
            addServer(new ServerInfo(UrlConfig.defaultServer));
            UrlConfig.applyConfig(Global.getInstance().getConfig());

            // The string comparison is true exactly when business mode is on, so business mode
            // ends here with only the default server in the list.
            if (TextUtils.equals(BusinessHelper.getInstance().isBusinessMode() ? "1" : "2","1")) {
                Log.d("hgsdk", "ultra do not use cdn address and ip direct");
                return;
            }
            if (UrlConfig.directEnabled){
                List<KeyCodePair> directList = UrlConfig.getDirectAddresses();
                if (directList.isEmpty()){
                    directList.add(KeyCodePair.create(UrlConfig.defaultServer,UrlConfig.directIp));
                }
            }

            // A non-empty comma-separated cdnAddress in the config replaces directAddresses
            // entirely. For example, "u1,u2" gives two addresses, tried in that order.
            String cdnDomains = Global.getInstance().getConfig().getCdnAddress();
            if (!TextUtils.isEmpty(cdnDomains)){
                UrlConfig.directAddresses.clear();
                String[] directArray = new String[cdnDomains.split(",").length];
                for (int i = 0; i < cdnDomains.split(",").length; i++) {
                    directArray[i]= cdnDomains.split(",")[i];
                    UrlConfig.directAddresses.add(directArray[i]);
                }
            }
            if (UrlConfig.directAddresses.isEmpty())return;
            String content = "";
            // Addresses are tried in order and the first non-empty response wins. If all of them
            // fail, the list keeps only the default server.
            for (String address : UrlConfig.directAddresses) {
                 content = fetchCdnContent(address);
                 if (!TextUtils.isEmpty(content))break;
            }

            if (TextUtils.isEmpty(content))return;
            // Drops everything up to and including the first '&'. When there is no '&', indexOf
            // returns -1 and the +1 makes the substring start at 0, keeping the whole text.
            content = content.substring(content.indexOf("&") + 1).trim();
            String result = StringDecoder.decodeBase64(content);
            List<ServerInfo> cdnDomains2 = parseCdnConfig(result);
            // An empty parse result leaves the list unchanged.
            if (!cdnDomains2.isEmpty()){
                mergeServers(cdnDomains2);
            }
        } catch (Exception e) {
            Log.d("hgsdk", "ensure init v2:" + e);
        }finally {
            lock.unlock();
        }

    }

    /**
     * Returns only the host of a URL, or "" for null, empty or malformed input. Comparing servers
     * through it ignores scheme, port and path, so two URLs that differ only in path count as the
     * same server.
     */
    public static String getHost2(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        try {
            URL url2 = new URL(url);
            String host = url2.getHost();
            return host;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The cast means only https URLs open successfully. For another scheme it throws
     * ClassCastException, which fetchCdnContent catches and turns into null. The hostname check
     * delegates to the platform's default verifier; connect and read time out after 3 and 12
     * seconds.
     */
    private static HttpsURLConnection openConnection(URL url) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        });
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(12000);
        conn.setUseCaches(true);
        conn.setRequestMethod("GET");
        return conn;
    }

    /**
     * An implementation returns a non-null response to accept the given server, or null to move on
     * to the next one.
     */
    interface ServerSelector{
        HttpResponse select(ServerInfo serverUrl);
    }

    /**
     * Starts at currentIndex and wraps modulo the size. For example, with 3 servers and
     * currentIndex 2 it tries 2, 0, 1. The size is read once, so servers added during the loop are
     * not tried in this call. It returns null when the list is empty or no server gives a
     * response.
     */
    public Pair<String,HttpResponse> selectServer(ServerSelector selector){
        refreshServers();
        int size = servers.size();
        for (int i = 0; i < size; i++) {
            int index = (currentIndex + i) % size;
            ServerInfo serverInfo = servers.get(index);
            HttpResponse response = selector.select(serverInfo);
            if (response != null){
                currentIndex = index;
                return Pair.create(serverInfo.getUrl(), response);
            }
        }
        return null;
    }
}
