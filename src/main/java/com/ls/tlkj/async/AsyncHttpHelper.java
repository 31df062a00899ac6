package com.ls.tlkj.async;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * Every call to the server goes through one AsyncHttpClient, on paths relative to the server's
 * base address. Its host and port are settings, the system properties "tlkj.host" and
 * "tlkj.port", which tests and tries point at 127.0.0.1; the defaults are the server's own.
 */
public class AsyncHttpHelper {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static String getHost() {
        return System.getProperty("tlkj.host", "203.0.113.10");
    }

    public static String getAbsoluteUrl(String relativeUrl) {
        return "http://" + getHost() + ":" + System.getProperty("tlkj.port", "9912") + "/" + relativeUrl;
    }

    public static void get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(Context context, String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.post(context, getAbsoluteUrl(url), params, responseHandler);
    }
}
