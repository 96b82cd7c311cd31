/*
 * Reports a video upload: progress in percent while it runs, then either onSuccess with the filled
 * bean or onFailure.
 */
package com.velmedex.video.upload;

public interface VideoUploadCallback {
    /**
     * 上传进度，0-100
     */
    void onProgress(int progress);

    /**
     * 全部上传完成，bean 中带有结果URL
     */
    void onSuccess(VideoUploadBean bean);

    void onFailure();
}
