/*
 * The three input files are fixed at construction, and nothing here checks them for null. The
 * three result URLs start null and are set on this same instance, so the bean handed to
 * VideoUploadCallback.onSuccess carries them.
 */
package com.velmedex.video.upload;

import java.io.File;

/**
 * 一次视频上传：要上传的视频、封面和水印视频，以及上传后的URL
 */
public class VideoUploadBean {
    private final File mVideoFile;
    private final File mImageFile;
    private final File mVideoWaterFile;
    /**
     * Null until the matching file has been uploaded and its URL set.
     */
    private String mResultVideoUrl;
    private String mResultImageUrl;
    private String mResultWaterVideoUrl;

    public VideoUploadBean(File videoFile, File imageFile, File videoWaterFile) {
        mVideoFile = videoFile;
        mImageFile = imageFile;
        mVideoWaterFile = videoWaterFile;
    }

    public File getVideoFile() {
        return mVideoFile;
    }

    public File getImageFile() {
        return mImageFile;
    }

    public File getVideoWaterFile() {
        return mVideoWaterFile;
    }

    public String getResultVideoUrl() {
        return mResultVideoUrl;
    }

    public void setResultVideoUrl(String resultVideoUrl) {
        mResultVideoUrl = resultVideoUrl;
    }

    public String getResultImageUrl() {
        return mResultImageUrl;
    }

    public void setResultImageUrl(String resultImageUrl) {
        mResultImageUrl = resultImageUrl;
    }

    public String getResultWaterVideoUrl() {
        return mResultWaterVideoUrl;
    }

    public void setResultWaterVideoUrl(String resultWaterVideoUrl) {
        mResultWaterVideoUrl = resultWaterVideoUrl;
    }
}
