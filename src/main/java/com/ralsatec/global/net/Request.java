/*
 * Describes an HTTP request built through Builder. The url, method, body and headers are taken
 * from the builder at construction, and only the url can change afterwards. Builder defaults to
 * GET with headers from a default HeadersBuilder, and post() switches to POST.
 */
package com.ralsatec.global.net;

public class Request {
    private String url;
    private String method;
    private RequestBody body;
    private HttpHeaders headers;
    /**
     * Package-private, so code outside this package must go through Builder.build, which has
     * already checked the url.
     */
    Request(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.body = builder.body;
        this.headers = builder.headers;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns this request's method.
     */
    public String getMethod() {
        return method;
    }

    public RequestBody getBody() {
        return body;
    }


    public String getUrl() {
        return url;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public static class Builder {
        String url;
        String method = "GET";
        HttpHeaders headers = new HttpHeaders.HeadersBuilder().build();
        RequestBody body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }


        public Builder post() {
            method = "POST";
            return this;
        }

        public Builder body(RequestBody body) {
            this.body = body;
            return this;
        }



        public Request build() {
            // Only the url is required; a null body is accepted, even for POST.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new Request(this);
        }
    }
}
