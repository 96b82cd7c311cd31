/*
 * Receives the same list given to upload, with remote names filled in for the files sent before
 * any failure.
 */
package com.velmedex.common.upload;

import java.util.List;

public interface UploadCallback {
    /**
     * 全部上传完成或有一个失败时，在主线程回调
     */
    void onFinish(List<UploadBean> list, boolean success);
}
