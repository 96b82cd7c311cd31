/*
 * Uploads one file at a time through TXUGCPublish. uploadNext starts the file at mIndex;
 * onPublishComplete stores its cover URL, advances the index and starts the next file, so the
 * chain runs until the list ends or a step fails. The list, callback and index live in fields, so
 * an instance handles one upload at a time, and a new upload call restarts from the first item.
 */
package com.velmedex.common.upload;

import com.tencent.ugcupload.videoupload.TXUGCPublish;
import com.tencent.ugcupload.videoupload.TXUGCPublishTypeDef;
import com.velmedex.common.CommonAppContext;
import com.velmedex.common.http.HttpClient;
import com.velmedex.common.utils.L;

import java.util.List;

/**
 * 通过腾讯云VOD上传图片：每张图片作为封面（coverPath）上传，远程文件名为封面URL
 */
public class UploadTxVodImpl implements UploadStrategy, TXUGCPublishTypeDef.ITXVideoPublishListener {

    private static final String TAG = "UploadTxVodImpl";
    private final TXUGCPublish mPublisher;
    private final String mSignature;
    private List<UploadBean> mList;
    private UploadCallback mCallback;
    private int mIndex;

    public UploadTxVodImpl(int appId, String signature) {
        mSignature = signature;
        mPublisher = new TXUGCPublish(CommonAppContext.getInstance(), "independence_android");
        mPublisher.setListener(this);
        mPublisher.setAppId(appId);
    }

    @Override
    public void upload(List<UploadBean> list, boolean compress, UploadCallback callback) {
        mList = list;
        mCallback = callback;
        mIndex = 0;
        uploadNext();
    }

    private void uploadNext() {
        // This is also where the chain ends: an empty list reports success at once, through the
        // main thread.
        if (mIndex >= mList.size()) {
            finish(true);
            return;
        }
        TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
        param.coverPath = mList.get(mIndex).getOriginFile().getAbsolutePath();
        param.signature = mSignature;
        int result = mPublisher.publishVideo(param);
        // A non-zero result means the upload never started and no completion will come, so failure
        // is reported here instead.
        if (result != 0) {
            L.e(TAG, "VOD上传启动失败，错误码: " + result);
            finish(false);
        }
    }

    private void finish(boolean success) {
        HttpClient.runOnMain(() -> mCallback.onFinish(mList, success));
    }

    @Override
    public void onPublishProgress(long uploadBytes, long totalBytes) {
    }

    @Override
    public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
        // On failure mIndex is not advanced, and every item from this one on keeps a null remote
        // name.
        if (result.retCode != 0) {
            L.e(TAG, "VOD上传失败: " + result.descMsg);
            finish(false);
            return;
        }
        mList.get(mIndex++).setRemoteFileName(result.coverURL);
        uploadNext();
    }
}
