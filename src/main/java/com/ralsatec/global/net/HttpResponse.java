/*
 * Holds the status code, headers and raw body of a finished exchange, built by HttpRequest through
 * ResponseBuilder, and decodes the body to text when asked.
 */
package com.ralsatec.global.net;

import android.util.Log;

public class HttpResponse {
    private HttpHeaders headers;
    private int statusCode;
    private byte[] body;

    HttpResponse(ResponseBuilder builder){
        this.statusCode=builder.statusCode;
        this.body=builder.body;
        this.headers=builder.headers;
    }

    public HttpHeaders getHeaders(){
        return headers;
    }

    public int getStatusCode(){
        return this.statusCode;
    }

    /**
     * Only exactly 200 counts, so 204 or any redirect returns false, which handleResponse treats
     * as a failure.
     */
    public boolean isSuccess(){
        if(this.statusCode==200){
            return true;
        }
        return false;
    }

    /**
     * A decoding failure gives "". The body is decoded twice: once for the debug log and once for
     * the returned text.
     */
    public String getText(){
        String content="";
        try{
            Log.d("http","HttpResponse:"+StreamUtils.bytesToString(body));
            content=StreamUtils.bytesToString(body);
        }catch (Exception e){
        }
        return content;
    }

    public static class ResponseBuilder{
        HttpHeaders headers;
        /**
         * Stays -1 unless setStatusCode is called.
         */
        int statusCode=-1;
        byte[]  body;
        public ResponseBuilder setStatusCode(int statusCode){
            this.statusCode=statusCode;
            return this;
        }

        public ResponseBuilder setBody(byte[] body){
            this.body=body;
            return this;
        }

        public ResponseBuilder setHeaders(HttpHeaders headers){
            this.headers=headers;
            return this;
        }

        public HttpResponse build(){
            return new HttpResponse(this);
        }
    }
}
