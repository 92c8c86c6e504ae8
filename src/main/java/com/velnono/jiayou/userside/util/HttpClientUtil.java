/*
 * Keeps one AsyncHttpClient for the whole app and exposes two POST helpers that forward to it. The
 * system proxy properties are read only when the single instance is first built, so a proxy set
 * after that first call has no effect.
 */
package com.velnono.jiayou.userside.util;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 网络请求：全局一个 loopj AsyncHttpClient。
 * 设置了系统代理（System 属性 http.proxyHost / http.proxyPort）就走该代理，请求地址本身不做改写。
 */
public class HttpClientUtil {

    private static HttpClientUtil instance;

    private AsyncHttpClient client;

    private HttpClientUtil() {
        client = new AsyncHttpClient();
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
            // A proxy is used only when both the host and the port are non-empty; the port is
            // parsed as an int.
            client.setProxy(host, Integer.parseInt(port));
        }
    }

    /**
     * Synchronized so two threads calling this together cannot build two clients; the context
     * argument is not used to build the client.
     */
    public static synchronized HttpClientUtil getInstance(Context context) {
        if (instance == null) {
            instance = new HttpClientUtil();
        }
        return instance;
    }

    public void post(Context context, String url, AsyncHttpResponseHandler handler) {
        // Sends the POST with null params, meaning no form body fields.
        client.post(context, url, null, handler);
    }

    public void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(context, url, params, handler);
    }
}
