/*
 * Holds the global logging switch that FixLog reads on every call.
 */
package com.ralvalor.hotfix.utils;

public class Constants {

    /**
     * 是否输出日志，由 FixBug.initFixSdk 设置
     */
    public static boolean isDebug = false;

}
