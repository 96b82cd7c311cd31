/*
 * Opens the system image picker through ProcessFragment. When a picture comes back, its content is
 * copied with okio into a new, uniquely named file under IMAGE_PATH, and that file goes to the
 * callback. setImageResultCallback must be called before picking, and crop is not used.
 */
package com.velmedex.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.velmedex.common.CommonAppConfig;
import com.velmedex.common.interfaces.ImageResultCallback;

import java.io.File;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;

/**
 * 从相册选择图片，复制到 IMAGE_PATH 后交给回调
 */
public class ProcessImageUtil {

    private final Activity mActivity;
    private ImageResultCallback mResultCallback;

    public ProcessImageUtil(Activity activity) {
        mActivity = activity;
    }

    public void setImageResultCallback(ImageResultCallback resultCallback) {
        mResultCallback = resultCallback;
    }

    /**
     * @param crop 是否裁剪：本项目只用 false，不裁剪
     */
    public void getImageByAlbum(boolean crop) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ProcessFragment.of(mActivity).startActivityForResult(intent, data -> {
            // Cancelling the picker gives null, and then no callback runs at all.
            if (data == null || data.getData() == null) {
                return;
            }
            File dir = new File(CommonAppConfig.IMAGE_PATH);
            dir.mkdirs();
            // The name always ends in .png, whatever the picked image's format; the bytes are
            // copied unchanged.
            File file = new File(dir, StringUtil.generateFileName() + ".png");
            try (InputStream in = mActivity.getContentResolver().openInputStream(data.getData());
                 BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(Okio.source(in));
            } catch (Exception e) {
                L.e("ProcessImageUtil", "复制图片失败: " + e.getMessage());
                mResultCallback.onFailure();
                return;
            }
            mResultCallback.onSuccess(file);
        });
    }
}
