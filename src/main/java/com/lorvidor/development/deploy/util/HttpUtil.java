package com.lorvidor.development.deploy.util;

import org.apache.commons.httpclient.HttpClient;

/**
 * Gives clients of Apache Commons HttpClient.
 */
public class HttpUtil {
    /**
     * A new client for every request, so each request has its own connection; callers release it
     * once the response is read.
     */
    public static HttpClient getClient() {
        // Nothing is pooled or shared between calls.
        return new HttpClient();
    }
}
