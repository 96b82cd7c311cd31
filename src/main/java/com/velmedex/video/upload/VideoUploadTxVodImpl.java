/*
 * Uploads a main video, with an optional cover image, through a single TXUGCPublish publisher,
 * then uploads a watermark video when one exists. Results and weighted progress go to a caller's
 * callback on the main thread. Every publish reports to the one mPublishListener, which reads
 * mCurrentState to decide where to store the returned URLs and which stage runs next. upload must
 * set the bean, callback and file sizes before uploadMainVideo starts; the main stage then chains
 * into uploadWaterVideo, and that step ends the task. uploadImage, uploadAudio and
 * uploadVideoWithImage reuse the same publisher and listener with a fresh bean. cancel raises a
 * flag that every listener path and notify helper checks.
 */
package com.velmedex.video.upload;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.ugcupload.videoupload.TXUGCPublish;
import com.tencent.ugcupload.videoupload.TXUGCPublishTypeDef;
import com.velmedex.common.CommonAppContext;
import com.velmedex.common.utils.L;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 腾讯云VOD（点播系统）视频上传实现
 * 使用腾讯云Video VOD API进行视频上传
 * 支持同时上传视频和图片
 * <p>
 * 上传流程：
 * 1. 主上传：上传原始视频（有封面图片时一起上传）
 * 2. 水印上传：如果有水印视频文件，再单独上传
 * </p>
 */
public class VideoUploadTxVodImpl implements VideoUploadStrategy {

    private static final String TAG = "VideoUploadTxVodImpl";

    // 上传状态
    private static final int STATE_IDLE = 0;
    /**
     * mCurrentState holds one of these values, and the listener's completion switch reads it both
     * to pick the result field and to pick the next step.
     */
    private static final int STATE_UPLOADING_VIDEO = 1;      // 正在上传原始视频
    private static final int STATE_UPLOADING_WATER_VIDEO = 2; // 正在上传水印视频
    private static final int STATE_UPLOADING_IMAGE = 3;      // 正在上传图片
    private static final int STATE_COMPLETED = 4;             // 全部完成

    // 腾讯云相关配置
    private String mSignature;
    /**
     * Created once in the constructor with mPublishListener attached, so the events of every entry
     * point arrive at that one listener; starting a new upload replaces the bean, callback and
     * stage of any task still running.
     */
    private TXUGCPublish mVideoPublisher;

    // 上传状态管理
    private AtomicBoolean mIsCancelled = new AtomicBoolean(false);  // 线程安全的取消标记
    /**
     * Replaced by each entry point; the listener writes result URLs into this object and onSuccess
     * hands back the same instance.
     */
    private VideoUploadBean mUploadBean;                            // 上传任务数据
    /**
     * cancel sets this to null; the notify helpers check it before posting and again inside the
     * posted Runnable, because cancel can run between the two checks.
     */
    private VideoUploadCallback mUploadCallback;                    // 上传回调

    // 文件大小跟踪，用于计算总进度
    private long mTotalSize = 0;              // 总大小 = 视频 + 水印视频 + 图片
    /**
     * calculateFileSizes captures these once per task and they act only as weights in
     * calculateTotalProgress; a missing file counts as zero.
     */
    private long mVideoSize = 0;              // 原始视频大小
    private long mWaterVideoSize = 0;         // 水印视频大小
    private long mImageSize = 0;              // 图片大小
    private long mCurrentUploadedSize = 0;    // 已上传大小
    /**
     * Each method that starts a publish sets this before calling publishVideo, so the events of
     * that publish are read as belonging to its stage.
     */
    private int mCurrentState = STATE_IDLE;   // 当前上传阶段

    // 主线程Handler，用于在UI线程回调
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * 腾讯云VOD上传监听器
     */
    private TXUGCPublishTypeDef.ITXVideoPublishListener mPublishListener = new TXUGCPublishTypeDef.ITXVideoPublishListener() {
        /**
         * 上传进度回调
         * @param uploadBytes 已上传字节数
         * @param totalBytes 总字节数
         */
        @Override
        public void onPublishProgress(long uploadBytes, long totalBytes) {
            // Events that arrive after cancel are dropped, so no progress reaches a caller that
            // has already cancelled.
            if (mIsCancelled.get()) {
                return;
            }

            // 计算当前文件上传进度百分比
            int currentProgress = 0;
            // Guards against a zero total; for example, 30 of 120 bytes gives 3000 / 120 = 25
            // percent for the current file.
            if (totalBytes > 0) {
                currentProgress = (int) ((uploadBytes * 100) / totalBytes);
            }

            // 根据当前上传阶段计算总进度
            int totalProgress = calculateTotalProgress(currentProgress);

            L.e(TAG, String.format("上传进度: %d%% (当前阶段: %d%%, 总进度: %d%%)",
                    currentProgress, currentProgress, totalProgress));

            // The percentage is posted to the main thread rather than delivered on the thread that
            // raised the event.
            notifyProgress(totalProgress);
        }

        /**
         * 上传完成回调，根据当前阶段处理后续逻辑
         */
        @Override
        public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
            // After cancel a result is ignored entirely: no URL is written and no next stage
            // starts.
            if (mIsCancelled.get()) {
                return;
            }

            // Only retCode 0 counts as success; any other code goes to the failure branch and the
            // stage does not advance.
            if (result.retCode == 0) {
                // 上传成功
                switch (mCurrentState) {
                    // This first switch only logs; the URL storage and the next step are decided
                    // further down.
                    case STATE_UPLOADING_VIDEO:
                        // 原始视频上传完成
                        boolean hasImage = mUploadBean != null && mUploadBean.getImageFile() != null && mUploadBean.getImageFile().exists();
                        if (hasImage) {
                            L.e(TAG, "VOD高级接口上传成功！（视频+封面图片一起上传）");
                        } else {
                            L.e(TAG, "VOD高级接口上传成功！（仅视频）");
                        }
                        break;
                    case STATE_UPLOADING_WATER_VIDEO:
                        L.e(TAG, "水印视频上传成功！");
                        break;
                    case STATE_UPLOADING_IMAGE:
                        L.e(TAG, "单独图片上传成功！");
                        break;
                    default:
                        L.e(TAG, "上传成功！");
                        break;
                }

                // 打印上传结果
                L.e(TAG, "视频ID: " + result.videoId);
                L.e(TAG, "视频URL: " + result.videoURL);
                L.e(TAG, "封面URL: " + result.coverURL);

                // 更新bean中的结果URL
                if (mUploadBean != null) {
                    // 根据当前状态更新对应的URL
                    if (!TextUtils.isEmpty(result.videoURL)) {
                        // The video URL goes to the field that matches the stage; in the
                        // image-only stage a returned video URL is not stored.
                        if (mCurrentState == STATE_UPLOADING_VIDEO) {
                            mUploadBean.setResultVideoUrl(result.videoURL);
                        } else if (mCurrentState == STATE_UPLOADING_WATER_VIDEO) {
                            mUploadBean.setResultWaterVideoUrl(result.videoURL);
                        }
                    }
                    // The cover URL is stored in every stage, so in uploadImage this is where the
                    // image's result lands.
                    if (!TextUtils.isEmpty(result.coverURL)) {
                        mUploadBean.setResultImageUrl(result.coverURL);
                    }
                }

                // 根据当前阶段决定下一步操作
                switch (mCurrentState) {
                    // The main stage never finishes the task by itself: uploadWaterVideo either
                    // starts the second publish or, with no watermark file, completes at once.
                    case STATE_UPLOADING_VIDEO:
                        // 原始视频上传成功，检查是否有水印视频需要上传
                        uploadWaterVideo();
                        break;
                    case STATE_UPLOADING_WATER_VIDEO:
                        // 水印视频上传成功，全部完成
                        onAllUploadsCompleted();
                        break;
                    case STATE_UPLOADING_IMAGE:
                        // 图片上传成功
                        onAllUploadsCompleted();
                        break;
                    // Covers the idle and completed values, which finish the task as a success.
                    default:
                        onAllUploadsCompleted();
                        break;
                }
            } else {
                // 上传失败
                L.e(TAG, "上传失败，错误码: " + result.retCode);
                L.e(TAG, "错误信息: " + result.descMsg);
                // A failure in any stage ends the task, so a failed main upload never starts the
                // watermark upload.
                notifyUploadFailure();
            }
        }
    };

    /**
     * 构造函数
     *
     * @param appId     腾讯云AppId
     * @param signature 签名
     */
    public VideoUploadTxVodImpl(String appId, String signature) {
        // The signature is copied into every publish parameter built later.
        this.mSignature = signature;

        // 创建TXUGCPublish对象（用于VOD点播）
        mVideoPublisher = new TXUGCPublish(CommonAppContext.getInstance(), "independence_android");
        // The listener is attached here, once; the next step parses appId as an int, so
        // non-numeric text makes the constructor throw NumberFormatException.
        mVideoPublisher.setListener(mPublishListener);

        // 设置AppId
        mVideoPublisher.setAppId(Integer.parseInt(appId));
    }

    /**
     * 上传视频任务
     * 上传流程：视频（可能包含封面图片） → 水印视频（如果有） → 完成
     *
     * @param bean     上传任务数据
     * @param callback 上传回调
     */
    @Override
    public void upload(VideoUploadBean bean, VideoUploadCallback callback) {
        // With no callback there is nothing to notify, so invalid arguments return silently.
        if (bean == null || callback == null) {
            L.e(TAG, "上传参数错误: bean或callback为null");
            return;
        }

        File videoFile = bean.getVideoFile();
        // A missing video fails synchronously on the caller's thread, unlike later failures, which
        // are posted to the main thread.
        if (videoFile == null || !videoFile.exists()) {
            L.e(TAG, "视频文件不存在");
            callback.onFailure();
            return;
        }

        // The bean must be set before calculateFileSizes reads it, and the cancel flag is reset so
        // that an earlier cancel does not silence this task.
        this.mUploadBean = bean;
        this.mUploadCallback = callback;
        this.mIsCancelled.set(false);  // 重置取消标记

        // 初始化文件大小信息
        calculateFileSizes();

        L.e(TAG, "==================== 开始VOD上传 ====================");
        L.e(TAG, "视频文件: " + videoFile.getAbsolutePath());
        L.e(TAG, "视频大小: " + formatFileSize(mVideoSize));
        
        // 检查是否有封面图片
        boolean hasImage = bean.getImageFile() != null && bean.getImageFile().exists();
        // 检查是否有水印视频
        boolean hasWaterVideo = bean.getVideoWaterFile() != null && bean.getVideoWaterFile().exists();
        
        if (hasImage) {
            L.e(TAG, "封面图片: " + bean.getImageFile().getAbsolutePath());
            L.e(TAG, "封面图片大小: " + formatFileSize(mImageSize));
            L.e(TAG, "→ 将使用VOD高级接口同时上传视频和封面图片");
        }
        if (hasWaterVideo) {
            L.e(TAG, "水印视频: " + bean.getVideoWaterFile().getAbsolutePath());
            L.e(TAG, "水印视频大小: " + formatFileSize(mWaterVideoSize));
            L.e(TAG, "→ 水印视频将在主上传完成后单独上传");
        }
        L.e(TAG, "总大小: " + formatFileSize(mTotalSize));

        // 开始上传原始视频（同时上传封面图片）
        uploadMainVideo();
    }

    /**
     * 计算所有文件的大小
     * 用于总进度计算，不同阶段的进度需要按文件大小加权计算
     */
    private void calculateFileSizes() {
        // Runs after mUploadBean is assigned, and relies on its caller having checked that the
        // video file exists.
        mVideoSize = mUploadBean.getVideoFile().length();
        // Reset so that sizes from a previous task do not carry over when this task has no
        // watermark or image.
        mWaterVideoSize = 0;
        mImageSize = 0;

        // 计算水印视频大小
        if (mUploadBean.getVideoWaterFile() != null && mUploadBean.getVideoWaterFile().exists()) {
            mWaterVideoSize = mUploadBean.getVideoWaterFile().length();
        }

        // 计算图片大小
        if (mUploadBean.getImageFile() != null && mUploadBean.getImageFile().exists()) {
            mImageSize = mUploadBean.getImageFile().length();
        }

        // 总大小 = 原始视频 + 水印视频 + 图片
        mTotalSize = mVideoSize + mWaterVideoSize + mImageSize;
        mCurrentUploadedSize = 0;
    }

    /**
     * 上传原始视频（主文件，可同时上传封面图片）
     * 调用腾讯云VOD API进行上传，如果有图片则一起上传
     */
    private void uploadMainVideo() {
        // If cancel came first, nothing is published and no callback fires.
        if (mIsCancelled.get()) {
            return;
        }

        // The stage is set before publishVideo so that the first progress event is weighted as the
        // main stage.
        mCurrentState = STATE_UPLOADING_VIDEO;
        boolean hasImage = mUploadBean.getImageFile() != null && mUploadBean.getImageFile().exists();
        
        // The cover path is set only when the image exists, so a missing image yields a video-only
        // publish.
        if (hasImage) {
            L.e(TAG, "开始使用VOD高级接口同时上传视频和封面图片...");
        } else {
            L.e(TAG, "开始使用VOD高级接口上传视频文件...");
        }

        // 创建上传参数
        TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
        param.videoPath = mUploadBean.getVideoFile().getAbsolutePath();
        param.signature = mSignature;
        
        // 如果有图片，设置封面路径
        if (hasImage) {
            param.coverPath = mUploadBean.getImageFile().getAbsolutePath();
            L.e(TAG, "设置封面图片路径: " + param.coverPath);
        }
        
        L.e(TAG, "设置视频文件路径: " + param.videoPath);

        // 调用VOD上传
        int result = mVideoPublisher.publishVideo(param);

        // 检查启动结果
        if (result != 0) {
            // 返回非0值表示启动失败，直接通知失败
            L.e(TAG, "VOD上传启动失败，错误码: " + result);
            // A non-zero return means the publish never started; failure is reported through the
            // posted callback.
            notifyUploadFailure();
        } else {
            // 返回0表示启动成功，等待回调
            L.e(TAG, "VOD上传任务已启动，等待上传完成...");
        }
    }

    /**
     * 上传水印视频（如果存在）
     * 单独上传带水印的视频文件
     */
    private void uploadWaterVideo() {
        // Reached from the listener after the main stage succeeds, and stops there if cancel
        // arrived in between.
        if (mIsCancelled.get()) {
            return;
        }

        // The file is checked again here instead of relying on mWaterVideoSize, so its state at
        // this moment decides the stage.
        File waterVideoFile = mUploadBean.getVideoWaterFile();
        if (waterVideoFile == null || !waterVideoFile.exists()) {
            // 没有水印视频，直接完成
            onAllUploadsCompleted();
            return;
        }

        // From here on, progress events are weighted as the second stage and completion stores the
        // watermark URL.
        mCurrentState = STATE_UPLOADING_WATER_VIDEO;
        L.e(TAG, "开始上传水印视频文件...");

        TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
        param.videoPath = waterVideoFile.getAbsolutePath();
        param.signature = mSignature;

        int result = mVideoPublisher.publishVideo(param);

        // On a zero return nothing else happens; the listener's completion ends the task.
        if (result != 0) {
            // 启动失败
            L.e(TAG, "水印视频上传启动失败，错误码: " + result);
            notifyUploadFailure();
        }
    }

    /**
     * 单独上传图片
     * 通过coverPath参数上传图片文件
     *
     * @param imageFile 图片文件
     * @param callback 上传回调
     */
    public void uploadImage(File imageFile, VideoUploadCallback callback) {
        // A null callback leaves no one to notify, so only the log records the rejection.
        if (imageFile == null || !imageFile.exists() || callback == null) {
            L.e(TAG, "图片上传参数错误");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        this.mUploadCallback = callback;
        // Resetting the flag lets this upload report even after an earlier cancel.
        this.mIsCancelled.set(false);
        // Completion goes through the STATE_UPLOADING_IMAGE branch, which writes the cover URL
        // into this image's own bean, and onSuccess receives that bean.
        this.mUploadBean = new VideoUploadBean(null, imageFile, null);
        // This stage routes progress through the default branch of calculateTotalProgress, so the
        // image's own percentage is reported unchanged.
        mCurrentState = STATE_UPLOADING_IMAGE;

        L.e(TAG, "开始单独上传图片: " + imageFile.getAbsolutePath());

        // 图片单独上传使用coverPath参数
        TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
        // Only coverPath is set and videoPath is left unset, so this publish carries just the
        // image.
        param.coverPath = imageFile.getAbsolutePath();
        param.signature = mSignature;

        int result = mVideoPublisher.publishVideo(param);
        // Launch failure here calls onFailure directly on the caller's thread instead of posting
        // to the main thread.
        if (result != 0) {
            L.e(TAG, "图片上传启动失败，错误码: " + result);
            callback.onFailure();
        }
    }

    
    /**
     * 上传音频文件
     * 使用腾讯云VOD API上传音频
     * 
     * @param audioFile 音频文件
     * @param callback 上传回调
     */
    public void uploadAudio(File audioFile, VideoUploadCallback callback) {
        // Same argument rule as uploadImage: a null callback gets no notice.
        if (audioFile == null || !audioFile.exists() || callback == null) {
            L.e(TAG, "音频上传参数错误");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        
        // The audio is a task of its own: a new bean takes its URL, and the main-video stage ends
        // it, as no watermark file follows.
        this.mUploadCallback = callback;
        this.mIsCancelled.set(false);
        this.mUploadBean = new VideoUploadBean(audioFile, null, null);
        // The sizes come from a bean with no watermark, so mWaterVideoSize is zero and
        // calculateTotalProgress passes the stage percentage through unchanged.
        calculateFileSizes();
        // Set before publishVideo so that completion follows the main-stage branch.
        mCurrentState = STATE_UPLOADING_VIDEO;
        
        L.e(TAG, "开始单独上传音频: " + audioFile.getAbsolutePath());
        
        // 使用TXUGCPublish上传音频文件
        TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
        param.videoPath = audioFile.getAbsolutePath();
        param.signature = mSignature;

        int result = mVideoPublisher.publishVideo(param);
        if (result != 0) {
            L.e(TAG, "音频上传启动失败，错误码: " + result);
            // Launch failure is reported directly on the caller's thread, as in uploadImage.
            callback.onFailure();
        }
    }
    
    /**
     * 上传视频（包含封面图片）
     * 腾讯云VOD支持同时上传视频和封面图片
     * 
     * @param videoFile 视频文件
     * @param coverFile 封面图片文件
     * @param callback 上传回调
     */
    public void uploadVideoWithImage(File videoFile, File coverFile, VideoUploadCallback callback) {
        // Only the video is required; coverFile may be null or missing.
        if (videoFile == null || !videoFile.exists() || callback == null) {
            L.e(TAG, "视频+图片上传参数错误");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        
        // Like uploadAudio: a task of its own, ended by the main-video stage.
        this.mUploadCallback = callback;
        this.mIsCancelled.set(false);
        this.mUploadBean = new VideoUploadBean(videoFile, coverFile, null);
        // A null or missing cover counts as zero size here, and with no watermark the progress
        // equals the stage percentage.
        calculateFileSizes();
        mCurrentState = STATE_UPLOADING_VIDEO;
        
        L.e(TAG, "开始上传视频+图片组合");
        L.e(TAG, "视频文件: " + videoFile.getAbsolutePath());
        if (coverFile != null && coverFile.exists()) {
            L.e(TAG, "封面图片: " + coverFile.getAbsolutePath());
        }
        
        // 创建上传参数
        TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
        param.videoPath = videoFile.getAbsolutePath();
        
        // 如果有封面图片，设置coverPath
        if (coverFile != null && coverFile.exists()) {
            param.coverPath = coverFile.getAbsolutePath();
        }
        
        param.signature = mSignature;

        int result = mVideoPublisher.publishVideo(param);
        if (result != 0) {
            L.e(TAG, "视频+图片上传启动失败，错误码: " + result);
            // Launch failure is reported directly on the caller's thread, as in the other
            // standalone entry points.
            callback.onFailure();
        }
    }

    /**
     * 取消上传
     * 中断当前上传任务，清理资源
     */
    @Override
    public void cancel() {
        L.e(TAG, "==================== 取消VOD上传 ====================");
        // The flag is set first so that listener events raised while the publish is being stopped
        // are dropped.
        mIsCancelled.set(true);
        mCurrentState = STATE_IDLE;

        // 停止腾讯云VOD上传任务
        if (mVideoPublisher != null) {
            // Called whatever the stage, including when nothing is uploading.
            mVideoPublisher.canclePublish();
        }

        // 清理回调
        mUploadCallback = null;
        L.e(TAG, "VOD上传已取消");
    }

    /**
     * 处理所有上传完成
     * 回调成功回调
     */
    private void onAllUploadsCompleted() {
        // The stage becomes completed, so a later progress event would fall to the default branch
        // of calculateTotalProgress.
        mCurrentState = STATE_COMPLETED;
        L.e(TAG, "==================== VOD上传完成 ====================");

        // 回调成功并传递bean（包含所有上传结果URL）
        if (mUploadCallback != null && !mIsCancelled.get()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mUploadCallback != null) {
                        mUploadCallback.onSuccess(mUploadBean);
                    }
                }
            });
        }
    }

    /**
     * 通知上传失败
     * 回调失败回调通知用户
     */
    private void notifyUploadFailure() {
        L.e(TAG, "VOD上传失败");
        // Failure is posted to the main thread only while a callback exists and no cancel has
        // happened.
        if (mUploadCallback != null && !mIsCancelled.get()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mUploadCallback != null) {
                        mUploadCallback.onFailure();
                    }
                }
            });
        }
    }

    /**
     * 通知上传进度
     * 实时回调上传进度百分比
     */
    private void notifyProgress(final int progress) {
        // Each progress event posts its own Runnable, so the callback receives every percentage in
        // order on the main thread.
        if (mUploadCallback != null && !mIsCancelled.get()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mUploadCallback != null) {
                        mUploadCallback.onProgress(progress);
                    }
                }
            });
        }
    }

    /**
     * 计算总进度
     * 根据当前所在的上传阶段和该阶段的进度，计算整体上传进度
     * 
     * 计算公式：
     * - STATE_UPLOADING_VIDEO: 有水印视频时，总进度 = 当前进度 × (视频+封面大小 / 总大小)，否则为当前进度
     * - STATE_UPLOADING_WATER_VIDEO: 总进度 = (视频+封面大小 / 总大小) × 100 + 当前进度 × (水印视频大小 / 总大小)
     * 
     * @param currentStageProgress 当前阶段内的上传进度(0-100)
     * @return 总体上传进度(0-100)
     */
    private int calculateTotalProgress(int currentStageProgress) {
        // Example: video 80 MB, cover 20 MB, watermark 100 MB, total 200 MB; halfway through the
        // main stage gives 50 × 100 / 200 = 25, and halfway through the watermark gives 50 + 50 ×
        // 100 / 200 = 75.
        switch (mCurrentState) {
            case STATE_UPLOADING_VIDEO:
                // 上传原始视频（包含封面图片）
                if (mWaterVideoSize > 0) {
                    // 还有水印视频要上传
                    return (int) ((currentStageProgress * (mVideoSize + mImageSize)) / mTotalSize);
                } else {
                    // 只上传原始视频和封面，进度直接返回
                    return currentStageProgress;
                }

            case STATE_UPLOADING_WATER_VIDEO:
                // 上传水印视频
                // 原始视频+封面已完成，从其占比开始，再加上水印视频部分的进度
                int mainVideoProgress = (int) ((100L * (mVideoSize + mImageSize)) / mTotalSize);
                // Integer division truncates each part, so the sum can fall a point short of 100
                // until the main-thread success arrives.
                int waterVideoProgress = (int) ((currentStageProgress * mWaterVideoSize) / mTotalSize);
                return mainVideoProgress + waterVideoProgress;

            // Covers the image-only stage, idle and completed, which report the current file's
            // percentage directly.
            default:
                return currentStageProgress;
        }
    }

    /**
     * 格式化文件大小
     * 将字节数转换为易读的格式（如 "10.50 MB"）
     */
    private String formatFileSize(long size) {
        // Each unit is 1024 times the previous one; for example, 1536 bytes gives "1.50 KB" and
        // 5242880 bytes gives "5.00 MB".
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", size / (1024.0 * 1024.0));
        } else {
            return String.format("%.2f GB", size / (1024.0 * 1024.0 * 1024.0));
        }
    }
}
