/*
 * Implemented by UploadCosImpl and UploadTxVodImpl; both report through UploadCallback on the main
 * thread.
 */
package com.velmedex.common.upload;

import java.util.List;

public interface UploadStrategy {
    /**
     * 依次上传每个文件，远程文件名写入各自的 UploadBean
     */
    void upload(List<UploadBean> list, boolean compress, UploadCallback callback);
}
