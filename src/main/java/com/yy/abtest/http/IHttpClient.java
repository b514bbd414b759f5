package com.yy.abtest.http;

/**
 * Fetches a URL and returns the response body; an app may hand in its own.
 */
public interface IHttpClient {
    /**
     * Blocks until the body is read; throws on any failure, a status other than 2xx included.
     */
    String get(String url) throws Exception;
}
