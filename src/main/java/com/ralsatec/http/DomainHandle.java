/*
 * Keeps the ordered list of API server URLs, and the extra HTTP headers, used by requests, and
 * fills the list on first use. ensureInit, guarded by a lock, picks the source: a fixed server
 * from config, a business host, or for the default path hop URLs, stored hosts, a signed
 * server-list download from the hop URL, or timed probing of three hosts, with backup hosts
 * appended. addServer keeps the list free of duplicates through a companion set. loopServerList is
 * the entry point for callers: it initializes, then tries servers in turn through a callback and
 * remembers which one worked. The server list, set, header map, index and probing flag are shared
 * by all of these methods.
 */
package com.ralsatec.http;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ralsatec.compat.CompatConstants;
import com.ralsatec.compat.CompatHelper;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.utils.CryptoUtils;
import com.ralsatec.utils.HostProber;
import com.ralsatec.utils.SdkConfig;
import com.ralsatec.utils.SdkConstants;
import com.ralsatec.utils.SdkManager;
import com.ralsatec.utils.StreamUtils;
import com.ralsatec.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainHandle {
    private static final String TAG = "frameLib.dm";

    /**
     * Position in serverList where the next loopServerList pass starts. It is stored without a
     * modulo, so it is reduced by the list size on use.
     */
    private int serverIndex = 0;
    /**
     * Set while a probe run is active so probeServers does not start another. It is reset only in
     * pickFastestHost.
     */
    private boolean requesting = false;
    /**
     * Header name to a list of values, so one name can carry several values appended over time.
     */
    private final Map<String, List<String>> httpHeaders = new ConcurrentHashMap();
    /**
     * Candidate servers in priority order. Callers and getFirstUrl read index 0 as the current
     * server.
     */
    private final List<String> serverList = new CopyOnWriteArrayList();
    /**
     * Mirrors serverList for duplicate checks in addServer. Every clear of the list also clears
     * this set.
     */
    private final Set<String> serverSet = new CopyOnWriteArraySet();
    private final Lock lock = new ReentrantLock();

    /**
     * Ignores empty strings and servers already in the set, so adding the same URL twice keeps one
     * entry in its first position.
     */
    private void addServer(String server) {
        if (!(TextUtils.isEmpty(server) || this.serverSet.contains(server))) {
            this.serverList.add(server);
            this.serverSet.add(server);
        }
    }

    /**
     * Fetches servers from one of two hop URLs. The backup mode reads Base64 lines, with flag 2
     * being no line wrap, and returns the lines not already in tempServerList. The main mode
     * replaces serverList in place and returns an empty list. Network or parse failures are logged
     * and leave the list as it was.
     */
    private ArrayList<String> requestServerList(ArrayList<String> tempServerList, boolean useBackup) {
        ArrayList<String> hop = new ArrayList();
        try {
            URL url;
            if (useBackup) {
                url = new URL(SdkConstants.backupHopUrl);
            } else {
                // The current time is appended so each main hop request uses a distinct URL.
                url = new URL(SdkConstants.hopUrl + System.currentTimeMillis());
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.addRequestProperty("Connection", "Keep-Alive");
            connection.connect();
            if (connection.getResponseCode() == 200) {
                Log.d(TAG, "ias success");
                boolean isIn;
                if (useBackup) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while (true) {
                        String inputLine = in.readLine();
                        if (inputLine == null) {
                            break;
                        }
                        // Each input line may decode to several newline-separated servers. Each
                        // one is checked by linear search against tempServerList, so the returned
                        // list holds only new entries.
                        for (String line : new String(Base64.decode(inputLine, 2)).split("\n")) {

                            isIn = false;
                            Iterator it = tempServerList.iterator();
                            while (it.hasNext()) {
                                if (((String) it.next()).equals(line)) {
                                    isIn = true;
                                    break;
                                }
                            }
                            if (!isIn) {
                                hop.add(line);
                            }
                        }
                    }
                } else {
                    // response is "sign&data"
                    String temp = StreamUtils.readString(connection.getInputStream());
                    if (!TextUtils.isEmpty(temp)) {
                        // The body is split at the first '&' into signature and data. A body
                        // without '&' makes substring throw, and the generic catch below logs it.
                        String sign = temp.substring(0, temp.indexOf("&")).trim();
                        String data = temp.substring(temp.indexOf("&") + 1).trim();
                        // The list is replaced only when the signature computed over the data
                        // matches, so a reply with a mismatched signature leaves the current
                        // servers unchanged.
                        if (sign.equals(HttpParamUtils.markSign(CryptoUtils.decrypt("", CryptoUtils.getKey()), "data", data))) {
                            JSONArray domainList = new JSONObject(HttpParamUtils.decryptBase64(data)).optJSONArray("list");
                            if (domainList != null) {
                                // The old servers are dropped only after the signature and the
                                // "list" array have been accepted, so a partial reply never
                                // empties the list early.
                                this.serverList.clear();
                                this.serverSet.clear();
                                int i = 0;
                                while (i < domainList.length()) {
                                    JSONObject item = (JSONObject) domainList.get(i);
                                    String itemUrl = item.optString("url");
                                    JSONObject hamap = item.optJSONObject("header");
                                    // Per-server headers are merged into the shared header map.
                                    // Values accumulate, so the same header from two servers ends
                                    // up with two values.
                                    if (hamap != null) {
                                        Map<String, String> map = new HashMap();
                                        Iterator<String> keys = hamap.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            map.put(key, hamap.optString(key));
                                        }
                                        appendHeaders(map);
                                    }
                                    // URL conversion is applied before addServer, so duplicate
                                    // checks compare the converted form.
                                    if (SdkManager.getInstance().isUrlConvertEnabled()) {
                                        itemUrl = UiUtils.convertUrl(itemUrl);
                                    }
                                    addServer(itemUrl);
                                    i++;
                                }
                            }
                        } else {
                            Log.d(TAG, "ias failed");
                        }
                    }
                }
            }
            connection.disconnect();
        } catch (UnknownHostException e2) {
            Log.d(TAG, "ias...continue");
        } catch (Exception e22) {
            ErrorUtils.printExceptionInfo(e22);
        }
        return hop;
    }

    /**
     * Copies only entries with a non-empty key and value. Any exception clears every stored
     * header, not only the ones from this map.
     */
    private void appendHeaders(Map<String, String> header) {
        try {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!(TextUtils.isEmpty(key) || TextUtils.isEmpty(value))) {
                    appendHttpHeader(key, value);
                }
            }
        } catch (Exception e) {
            this.httpHeaders.clear();
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * The map holds the time each probed host reported. Sorting ascending puts the earliest
     * reporter first, and only that one host is kept. For example, {a=1000, b=1200} leaves
     * serverList as [a]. An empty map leaves the list untouched, but the probing flag is still
     * reset.
     */
    private void pickFastestHost(final Map<String, Long> map) {
        if (map.size() > 0) {
            this.serverList.clear();
            this.serverSet.clear();
            List<Map.Entry<String, Long>> entries = new ArrayList(map.entrySet());
            Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
                @Override
                public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                    return ((Long) o1.getValue()).compareTo((Long) o2.getValue());
                }
            });
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> entry = (Map.Entry) it.next();
                Log.d(TAG, "key=>" + ((String) entry.getKey()) + ", value=>" + entry.getValue());
            }
            addServer((String) ((Map.Entry) entries.get(0)).getKey());
        }
        this.requesting = false;
    }

    /**
     * Adds hosts that serve as later entries after the primary ones. In the mode equal to
     * retryCount it adds one default host. In other modes it adds up to two hosts from config,
     * skipping empty or already-listed ones. If anything throws, two fallback hosts are added
     * instead.
     */
    public void addBackupHost() {
        try {
            Log.d(TAG, "abh");
            if (SdkConfig.getInstance().getMode() == SdkConstants.retryCount) {
                addServer(CryptoUtils.decrypt(SdkConstants.encDefaultHost, CryptoUtils.getKey()));
            } else {
                String h1 = SdkConfig.getInstance().getHost(CryptoUtils.decrypt("", CryptoUtils.getKey()));
                if (!(TextUtils.isEmpty(h1) || this.serverList.contains(h1))) {
                    Log.d(TAG, "");
                    addServer(h1);
                }
                String h2 = SdkConfig.getInstance().getHost(CryptoUtils.decrypt("", CryptoUtils.getKey()));
                if (!(TextUtils.isEmpty(h2) || this.serverList.contains(h2))) {
                    Log.d(TAG, "abh...a h2");
                    addServer(h2);
                }
            }
        } catch (Exception e) {
            addServer(CryptoUtils.decrypt(SdkConstants.encFallbackHost1, CryptoUtils.getKey()));
            addServer(CryptoUtils.decrypt(SdkConstants.encFallbackHost2, CryptoUtils.getKey()));
        }
    }

    /**
     * Appends rather than replaces, so calling it twice with the same key sends both values. The
     * list is created on first use for a key and stored back in the map.
     */
    public void appendHttpHeader(String key, String val) {
        try {
            List<String> values = (List) this.httpHeaders.get(key);
            if (values == null) {
                values = new ArrayList();
            }
            values.add(val);
            this.httpHeaders.put(key, values);
        } catch (Exception e) {
            this.httpHeaders.clear();
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * Probes three fixed hosts with HostProber and records when each reports. The onComplete
     * callback picks the fastest recorded host. Calls made while a run is active are ignored, and
     * onError only logs, so the flag stays set until an onComplete arrives.
     */
    public void probeServers() {
        if (!this.requesting) {
            this.requesting = true;
            final HashMap<String, Long> map = new HashMap();
            ArrayList<String> list = new ArrayList();
            list.add(CryptoUtils.decrypt(SdkConstants.encProbeHost1, CryptoUtils.getKey()));
            list.add(CryptoUtils.decrypt(SdkConstants.encProbeHost2, CryptoUtils.getKey()));
            list.add(CryptoUtils.decrypt(SdkConstants.encProbeHost3, CryptoUtils.getKey()));
            HostProber.getInstance().prepare(list);
            HostProber.getInstance().probe(list, new IDomainBatchCallback() {
                @Override
                public void onKey(String key) {
                    map.put(key, Long.valueOf(System.currentTimeMillis()));
                }

                @Override
                public void onComplete(String key) {
                    map.put(key, Long.valueOf(System.currentTimeMillis()));
                    pickFastestHost(map);
                }

                @Override
                public void onError(String key, Throwable throwable) {
                    Log.d(DomainHandle.TAG, "ps...error, " + key);
                }
            });
        }
    }

    /**
     * Runs its setup only when serverList is empty, holding the lock so concurrent first requests
     * do not fill the list twice. The lock is released in finally, including on the early return.
     */
    public void ensureInit() {
        try {
            this.lock.lock();
            if (this.serverList.isEmpty()) {
                // A fixed server from config takes priority and becomes the only entry added here.
                String tempServer = SdkConfig.getInstance().getFixedServer();
                if (TextUtils.isEmpty(tempServer)) {
                    if (CompatHelper.getInstance().isBusiness()) {
                        tempServer = CryptoUtils.decrypt(CompatConstants.encBusinessHost, CryptoUtils.getKey());
                    } else {
                        tempServer = CryptoUtils.decrypt(SdkConstants.encHopUrl, CryptoUtils.getKey());
                        // Both hop URLs are stored in SdkConstants before initApiServer runs,
                        // because requestServerList reads them from there. A backup hop URL from
                        // config overrides the built-in one.
                        SdkConstants.hopUrl = SdkManager.getInstance().isUrlConvertEnabled() ? UiUtils.convertUrl(tempServer) : tempServer;
                        if (!TextUtils.isEmpty(SdkConfig.getInstance().getBackupHopUrl())) {
                            tempServer = SdkConfig.getInstance().getBackupHopUrl();
                        } else {
                            tempServer = CryptoUtils.decrypt(SdkConstants.encBackupHopUrl, CryptoUtils.getKey());
                        }
                        SdkConstants.backupHopUrl = SdkManager.getInstance().isUrlConvertEnabled() ? UiUtils.convertUrl(tempServer) : tempServer;
                        initApiServer();
                        addBackupHost();
                        return;
                    }
                }
                addServer(tempServer);
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Returns the current primary server. It throws IndexOutOfBoundsException if the list is still
     * empty.
     */
    public String getFirstUrl() {
        return (String) this.serverList.get(0);
    }

    /**
     * Returns the live map, so later header appends are seen by holders of this reference.
     */
    public Map<String, List<String>> getHttpHeaders() {
        return this.httpHeaders;
    }

    /**
     * Returns the live list, not a copy, so changes made by probing or refreshing are visible to
     * callers.
     */
    public List<String> getHuServerList() {
        return this.serverList;
    }

    /**
     * Reloads config, then fills servers by mode. In the timeoutCount mode it uses the configured
     * list, or one probe host if none is configured, and may start probing. Otherwise it adds up
     * to two stored hosts, and downloads the list from the main hop URL only when neither is
     * present.
     */
    public void initApiServer() {
        try {
            Log.d(TAG, "ias");
            SdkConfig.getInstance().reload();
            if (SdkConfig.getInstance().getMode() == SdkConstants.timeoutCount) {
                if (SdkConfig.getInstance().getServerList() == null || SdkConfig.getInstance().getServerList().size() <= 0) {
                    addServer(CryptoUtils.decrypt(SdkConstants.encProbeHost1, CryptoUtils.getKey()));
                } else {
                    // Configured servers are added directly, without the empty and duplicate
                    // checks of addServer, and are not recorded in serverSet.
                    this.serverList.addAll(SdkConfig.getInstance().getServerList());
                }
                if (SdkConfig.getInstance().isProbeEnabled()) {
                    probeServers();
                    return;
                }
                return;
            }
            boolean hop = false;
            String h1 = SdkManager.getInstance().getString(CryptoUtils.decrypt("", CryptoUtils.getKey()));
            if (!TextUtils.isEmpty(h1)) {
                addServer(SdkManager.getInstance().isUrlConvertEnabled() ? UiUtils.convertUrl(h1) : h1);
                hop = true;
            }
            String h2 = SdkManager.getInstance().getString(CryptoUtils.decrypt("", CryptoUtils.getKey()));
            if (!TextUtils.isEmpty(h2)) {
                addServer(SdkManager.getInstance().isUrlConvertEnabled() ? UiUtils.convertUrl(h2) : h2);
                hop = true;
            }
            if (hop) {
                Log.d(TAG, "ias...add hop, return");
            } else {
                // The returned list is not used here. The main hop mode updates serverList itself.
                requestServerList(null, false);
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * Makes sure servers exist, then offers URLs to the callback until one call returns true. In
     * keepTrying mode it retries the first server without limit, starting a probe between
     * attempts. Otherwise each server is tried once, and the result is false if every one fails or
     * the list is empty.
     */
    public boolean loopServerList(IDomainCallback callback, boolean keepTrying) {
        ensureInit();
        String url;
        if (keepTrying) {
            while (true) {
                if (callback != null && callback.request(getFirstUrl(), getHttpHeaders())) {
                    return true;
                }
                probeServers();
            }
        }
        // Starting at the remembered index with a modulo wraps around the list. With 3 servers and
        // serverIndex 2, the URLs tried are at positions 2, 0 and 1 (tempIndex 2, 3, 4).
        int tempIndex = this.serverIndex;
        int i = 0;
        while (i < this.serverList.size()) {
            url = this.serverList.get(tempIndex % this.serverList.size());
            if (callback == null || !callback.request(url, getHttpHeaders())) {
                tempIndex++;
                i++;
            } else {
                // The unreduced index is stored. For example, success at tempIndex 3 with 3
                // servers makes the next call start at 3 % 3 = 0, the server that just worked.
                this.serverIndex = tempIndex;
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a request to the given server; returns true on success.
     */
    public interface IDomainCallback {
        /**
         * Receives each candidate URL in turn with the shared live header map. A false return
         * makes loopServerList move on to the next server.
         */
        boolean request(String url, Map<String, List<String>> headers);
    }
}
