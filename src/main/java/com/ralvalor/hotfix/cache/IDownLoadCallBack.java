/*
 * Receives a download run's progress percentages and then its outcome: success with a directory
 * and percent, or a failure message.
 */
package com.ralvalor.hotfix.cache;

import java.io.File;

/**
 * 补丁下载的回调，由调用方实现
 */
public interface IDownLoadCallBack {

    /**
     * 全部下载并拷贝完成
     */
    void onSuccess(String msg, File dir, int percent);

    void onFailed(String msg);

    /**
     * 下载进度，百分比
     */
    void onPregress(int percent);

}
