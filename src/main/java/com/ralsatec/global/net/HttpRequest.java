/*
 * Performs one blocking HTTP or HTTPS exchange over HttpURLConnection and captures the status,
 * headers and body bytes into an HttpResponse. Builder checks the URL, picks the scheme, appends a
 * GET query from the body and fills in default timeouts. execute then runs the plain or the TLS
 * path, which differ only in socket setup and host checking. In both paths the whole body is read
 * before the connection and streams are closed in finally.
 */
package com.ralsatec.global.net;

import android.text.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpRequest {
    private String url;
    private String method;
    private HttpHeaders headers;
    private RequestBody requestBody;
    private int connectTimeout;
    private int readTimeout;
    private boolean useHttps;

    /**
     * Filled by requestHttp or requestHttps, then copied into the HttpResponse by execute.
     */
    private byte[] responseBody;
    private int statusCode;
    private HttpHeaders responseHeaders;
    private InputStream responseStream;

    HttpRequest(Builder builder){
        this.url=builder.url;
        this.method=builder.method;
        this.requestBody=builder.requestBody;
        this.connectTimeout=builder.connectTimeout;
        this.readTimeout=builder.readTimeout;
        this.useHttps=builder.useHttps;
        this.headers=builder.headers;
    }

    /**
     * The scheme was already fixed by Builder.build, so this only dispatches to the matching path.
     */
    public HttpResponse execute() throws Exception{
        if(useHttps){
            requestHttps();
        }else{
            requestHttp();
        }

        return new HttpResponse.ResponseBuilder().setStatusCode(statusCode).setBody(responseBody).setHeaders(responseHeaders).build();
    }

    private void requestHttp() throws Exception {
        HttpURLConnection conn=null;
        OutputStream os=null;
        try {
            URL url=new URL(this.url);
            conn= (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(this.connectTimeout);
            conn.setReadTimeout(this.readTimeout);

            // A header with several values is sent as one value joined with ";" by
            // HttpHeaders.getValue.
            if(this.headers!=null&&this.headers.getHeaders()!=null){
                HashMap<String, List<String>> hashHeaders=this.headers.getHeaders();
                for(String key:hashHeaders.keySet()){
                    conn.setRequestProperty(key,headers.getValue(key));
                }
            }

            // The method is matched case-insensitively. POST always sends a form-urlencoded
            // Content-Type and writes a body, with its byte length, only when the body has
            // parameters. For GET, Builder.build has already put the parameters into the URL. Any
            // other method throws before the request is sent.
            if(this.method.equalsIgnoreCase("POST")){
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // 输出数据
                if(this.requestBody!=null&&this.requestBody.params!=null&&this.requestBody.params.size()>0){
                    // The length counts UTF-8 bytes, not characters, so it matches what is written
                    // even for non-ASCII values.
                    byte[] data=this.requestBody.toString().getBytes("UTF-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(data.length));

                    os=conn.getOutputStream();
                    os.write(data);
                    os.flush();
                }
            }else if(this.method.equalsIgnoreCase("GET")){
                conn.setRequestMethod("GET");
            }else{
                throw new IllegalArgumentException("unsupported http method:"+this.method);
            }
            // 获取响应数据
            statusCode=conn.getResponseCode();
            // A status of 400 or above carries its body on the error stream, which may be null; in
            // that case the body is an empty array.
            responseStream=statusCode>=400?conn.getErrorStream():conn.getInputStream();
            responseHeaders=new HttpHeaders.HeadersBuilder().addAll(conn.getHeaderFields()).build();
            // Only an exact "gzip" Content-Encoding is unwrapped; any other encoding keeps the
            // bytes as received.
            if (responseStream != null && "gzip".equals(conn.getContentEncoding())) {
                responseStream = new GZIPInputStream(responseStream);
            }
            responseBody=responseStream!=null?StreamUtils.readBytes(responseStream):new byte[0];

        }catch (Exception e){
            // Rethrown unchanged, so the caller sees the original exception once the cleanup below
            // has run.
            throw e;
        }finally {
            // Each close has its own try, so one failure does not skip the others, and cleanup
            // errors never replace the result or the rethrown exception.
            if(conn!=null){
                try{
                    conn.disconnect();
                }catch (Exception e){
                }
            }

            if(os!=null){
                try{
                    os.close();
                }catch (Exception e){
                }
            }

            if(responseStream!=null){
                try{
                    responseStream.close();
                }catch (Exception e){
                }
            }
        }
    }

    private void requestHttps() throws Exception{
        HttpsURLConnection conn=null;
        OutputStream os=null;
        try {
            // Null arguments make the SSLContext use the default key managers, trust managers and
            // random source.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, null);

            URL url=new URL(this.url);
            conn= (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            // 只接受服务器列表中的主机
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String h, SSLSession s) {
                    if (TextUtils.isEmpty(h)) {
                        return false;
                    }

                    // Reads the HttpManager singleton at handshake time, so the accepted hosts
                    // follow the current server list.
                    List<ServerInfo> serverInfoList = HttpManager.getInstance().getHosts();
                    if (serverInfoList == null || serverInfoList.isEmpty()) {
                        return false;
                    }

                    for (ServerInfo serverInfo : serverInfoList) {
                        if (isServerHost(serverInfo.getUrl(), h)) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(h, s);
                        }
                    }
                    return false;
                }
            });
            conn.setConnectTimeout(this.connectTimeout);
            conn.setReadTimeout(this.readTimeout);

            if(this.headers!=null&&this.headers.getHeaders()!=null){
                HashMap<String, List<String>> hashHeaders=this.headers.getHeaders();
                for(String key:hashHeaders.keySet()){
                    conn.setRequestProperty(key,headers.getValue(key));
                }
            }

            if(this.method.equalsIgnoreCase("POST")){
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // 输出数据
                if(this.requestBody!=null&&this.requestBody.params!=null&&this.requestBody.params.size()>0){
                    byte[] data=this.requestBody.toString().getBytes("UTF-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(data.length));

                    os=conn.getOutputStream();
                    os.write(data);
                    os.flush();
                }
            }else if(this.method.equalsIgnoreCase("GET")){
                conn.setRequestMethod("GET");
            }else{
                throw new IllegalArgumentException("unsupported http method:"+this.method);
            }

            // 获取响应数据
            statusCode=conn.getResponseCode();
            responseStream=statusCode>=400?conn.getErrorStream():conn.getInputStream();
            responseHeaders=new HttpHeaders.HeadersBuilder().addAll(conn.getHeaderFields()).build();
            if (responseStream != null && "gzip".equals(conn.getContentEncoding())) {
                responseStream = new GZIPInputStream(responseStream);
            }
            responseBody=responseStream!=null?StreamUtils.readBytes(responseStream):new byte[0];

        }catch (Exception e){
            throw e;
        }finally {
            if(conn!=null){
                try{
                    conn.disconnect();
                }catch (Exception e){
                }
            }

            if(os!=null){
                try{
                    os.close();
                }catch (Exception e){
                }
            }

            if(responseStream!=null){
                try{
                    responseStream.close();
                }catch (Exception e){
                }
            }
        }

    }

    private static boolean isServerHost(String serverUrl, String host) {
        if (TextUtils.isEmpty(serverUrl)) {
            return false;
        }
        try {
            return host.equalsIgnoreCase(new URL(serverUrl).getHost());
        } catch (Exception e) {
            return false;
        }
    }

    public static class Builder{
        String url;
        String method;
        HttpHeaders headers;
        RequestBody requestBody;
        int connectTimeout;
        int readTimeout;
        boolean useHttps;

        private void appendQuery(){
            if(requestBody!=null){
                if(requestBody.getParams().size()>0){
                    if(url.contains("?"))
                        url+="&";
                    else
                        url+="?";
                    url+=requestBody.toString();
                }
            }
        }

        public Builder setMethod(String method){
            this.method=method;
            return this;
        }

        public Builder setUrl(String url){
            this.url=url;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout){
            this.connectTimeout=connectTimeout;
            return this;
        }

        public Builder setReadTimeout(int readTimeout){
            this.readTimeout=readTimeout;
            return this;
        }

        private boolean parseScheme(){
            if(url.regionMatches(true,0,"http:",0,5)){
                useHttps=false;
            }else if(url.regionMatches(true,0,"https:",0,6)){
                useHttps=true;
            }else {
                return false;
            }
            return true;
        }

        public Builder setBody(RequestBody body){
            this.requestBody=body;
            return this;
        }

        public Builder setHeaders(HttpHeaders headers){
            this.headers=headers;
            return this;
        }

        /**
         * An empty URL or an unknown scheme throws before anything is appended. GET writes the
         * query into this builder's url field, so building twice without setUrl appends it twice.
         */
        public HttpRequest build(){
            if(TextUtils.isEmpty(url)){
                throw new IllegalArgumentException("url不能为空");
            }

            if(!parseScheme()){
                throw new IllegalArgumentException("url不合法:"+url);
            }

            if(this.method.equalsIgnoreCase("GET")){
                appendQuery();
            }

            // Non-positive timeouts, including the zeros of an unset builder, become 3000 ms
            // connect and 12000 ms read.
            if(this.connectTimeout<=0){
                this.connectTimeout=3000;// 默认连接超时3s
            }

            if(this.readTimeout<=0){
                this.readTimeout=12000;//默认响应超时12s
            }

            HttpRequest request=new HttpRequest(this);
            return request;
        }
    }
}
