/*
 * Receives patch results; FixLoader passes onFixResult 1 when every injection succeeds and 0
 * otherwise.
 */
package com.ralvalor.hotfix;

import android.support.annotation.Keep;

@Keep
public interface IFixCallBack {

    /**
     * 加载补丁结果的回调
     */
    void onFixResult(int result);

    /**
     * 下载成功并拷贝成功
     */
    void onCopyResult();

}
