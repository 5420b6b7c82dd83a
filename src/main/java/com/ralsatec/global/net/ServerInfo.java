/*
 * Serializable description of a server endpoint, holding a url, a JSONObject of headers and an
 * integer timeout, all fixed at construction.
 */
package com.ralsatec.global.net;

import java.io.Serializable;

import org.json.JSONObject;

public class ServerInfo implements Serializable {

    /** 请求地址*/
    private final String url;
    /** 请求头*/
    private final JSONObject headers;

    /** 超时时长*/
    private final int timeout;

    /**
     * Starts with a new empty header object and a timeout of 0.
     */
    public ServerInfo(String url) {
        this.url = url;
        this.headers = new JSONObject();
        this.timeout = 0;
    }

    public JSONObject getHeaders() {
        return headers;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "ServerInfo{" +
                "headerString='" + headers.toString()+ '\'' +
                ", urlString='" + url + '\'' +
                ", timeout=" + timeout +
                '}';
    }

    /**
     * Keeps the caller's header object itself, so later changes to it show through getHeaders. A
     * null headers argument makes toString throw.
     */
    public ServerInfo(String serverUrl, JSONObject headers, int time) {
        this.url = serverUrl;
        this.headers = headers;
        this.timeout = time;
    }
}
