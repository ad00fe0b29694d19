/*
 * Reads the app's versionCode from PackageManager; on NameNotFoundException it logs and returns 0,
 * so patch records are then stored and read under version 0.
 */
package com.ralvalor.hotfix.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * 当前应用的版本号，补丁按它分开保存
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            FixLog.e("getAppVersionCode failed: " + e.getLocalizedMessage());
            return 0;
        }
    }

}
