/*
 * Starts a video upload that reports through VideoUploadCallback; cancel stops it.
 */
package com.velmedex.video.upload;

public interface VideoUploadStrategy {

    void upload(VideoUploadBean bean, VideoUploadCallback callback);

    void cancel();
}
