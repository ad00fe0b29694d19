/*
 * Static holder for the application context, set at startup and read later by code that has no
 * context argument.
 */
package com.ralvalor.hotfix.utils;

import android.content.Context;

/**
 * 保存应用的 Context，供下载等工具方法使用
 */
public class c {

    private static Context sContext;

    public static void a(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context a() {
        return sContext;
    }

}
