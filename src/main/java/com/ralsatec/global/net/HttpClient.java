/*
 * Runs one HTTP request described by a Request, using connect and read timeouts taken from a
 * ClientBuilder. withRequest copies the timeouts into a new client bound to the request. execute
 * turns that request into an HttpRequest and runs it, and for a 301, 302 or 307 status it runs the
 * same builder once more against the Location header.
 */
package com.ralsatec.global.net;

import java.net.HttpURLConnection;

public class HttpClient {
    private int connectTimeout;
    private int readTimeout;

    private Request request;

    /**
     * Gets the builder's zero timeouts, which HttpRequest.Builder later replaces with 3000 ms
     * connect and 12000 ms read.
     */
    public HttpClient(){
        this(new ClientBuilder());
    }

    /**
     * Returns a new client instead of setting this one's request, so one configured client can
     * supply its timeouts to many requests.
     */
    public HttpClient withRequest(Request request){
        HttpClient client=new HttpClient();
        client.connectTimeout=this.connectTimeout;
        client.readTimeout=this.readTimeout;
        client.request=request;
        return client;
    }

    HttpClient(ClientBuilder builder){
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
    }

    public HttpResponse execute() throws Exception {

        HttpRequest.Builder builder=new HttpRequest.Builder().setConnectTimeout(this.connectTimeout).setReadTimeout(this.readTimeout).setMethod(request.getMethod()).setHeaders(request.getHeaders()).setBody(request.getBody()).setUrl(request.getUrl());
        HttpResponse response=builder.build().execute();
        if(response.getStatusCode()==HttpURLConnection.HTTP_MOVED_PERM||
                response.getStatusCode()==HttpURLConnection.HTTP_MOVED_TEMP||
                response.getStatusCode()==307){
            HttpHeaders headers=response.getHeaders();
            String redirectUrl=headers.getValue("Location");
            // Writes the redirect target back into the caller's Request. setUrl replaces the
            // builder's url, so a GET query appended by the first build is appended only once to
            // the new URL. The second response is returned whatever its status.
            request.setUrl(redirectUrl);
            HttpRequest httpRequest=builder.setUrl(redirectUrl).build();
            return httpRequest.execute();
        }else{
            return response;
        }
    }

    public static class ClientBuilder{
        int connectTimeout=0;
        int readTimeout=0;

        public ClientBuilder setConnectTimeout(int connectTimeout){
            this.connectTimeout=connectTimeout;
            return this;
        }

        public ClientBuilder setReadTimeout(int readTimeout){
            this.readTimeout=readTimeout;
            return this;
        }

        public HttpClient build(){
            return new HttpClient(this);
        }
    }
}
