/*
 * Sends patch downloads through one OkHttp client held for the life of each proxy; instances come
 * only from createHttpClient, typed as the interface.
 */
package com.ralvalor.hotfix.cache;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 基于 OkHttp 的下载客户端
 */
public class HttpClientProxy implements IHttpCallBack {

    private final OkHttpClient client = new OkHttpClient();

    private HttpClientProxy() {
    }

    public static IHttpCallBack createHttpClient() {
        return new HttpClientProxy();
    }

    @Override
    public void downloadFile(Request request, Callback callback) {
        // enqueue returns at once, and OkHttp calls the callback later on its own worker thread,
        // not the caller's.
        client.newCall(request).enqueue(callback);
    }

}
