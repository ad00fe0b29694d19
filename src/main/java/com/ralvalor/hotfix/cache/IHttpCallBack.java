/*
 * Hides the HTTP client behind one asynchronous request method.
 */
package com.ralvalor.hotfix.cache;

import okhttp3.Callback;
import okhttp3.Request;

public interface IHttpCallBack {

    /**
     * 异步执行请求，结果交给 callback
     */
    void downloadFile(Request request, Callback callback);

}
