package com.velnono.jiayou.userside.util;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 网络请求：全局一个 loopj AsyncHttpClient。
 * 系统代理（System 属性 http.proxyHost / http.proxyPort）设置了就交给 client.setProxy，
 * 请求地址本身不做任何改写。
 */
public class HttpClientUtil {

    private static HttpClientUtil instance;

    private AsyncHttpClient client;
    /** 创建 client 时所用的代理（"host:port"，无代理为 ""） */
    private String proxy;

    private HttpClientUtil(String proxy) {
        this.proxy = proxy;
        client = new AsyncHttpClient();
        if (!TextUtils.isEmpty(proxy)) {
            int index = proxy.lastIndexOf(':');
            client.setProxy(proxy.substring(0, index), Integer.parseInt(proxy.substring(index + 1)));
        }
    }

    public static synchronized HttpClientUtil getInstance(Context context) {
        String proxy = currentProxy();
        // 系统代理变了（或第一次）才新建 client
        if (instance == null || !TextUtils.equals(instance.proxy, proxy)) {
            instance = new HttpClientUtil(proxy);
        }
        return instance;
    }

    private static String currentProxy() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port) || !TextUtils.isDigitsOnly(port)) {
            return "";
        }
        return host + ":" + port;
    }

    public void post(Context context, String url, AsyncHttpResponseHandler handler) {
        client.post(context, url, null, handler);
    }

    public void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(context, url, params, handler);
    }
}
