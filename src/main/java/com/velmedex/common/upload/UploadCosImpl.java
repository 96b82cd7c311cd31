/*
 * Sends the files in list order, one blocking PUT each, on a single new thread, and stores the key
 * the server answers as each file's remote name. The loop stops at the first answer without a key
 * or at any exception. The result goes to the callback on the main thread after the loop ends, and
 * compress is not used.
 */
package com.velmedex.common.upload;

import com.alibaba.fastjson.JSON;
import com.velmedex.common.CommonAppConfig;
import com.velmedex.common.http.HttpClient;
import com.velmedex.common.utils.L;

import java.io.File;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 通过COS上传：每个文件以其文件名为键存入COS，远程文件名即该键
 */
public class UploadCosImpl implements UploadStrategy {

    private static final String TAG = "UploadCosImpl";

    @Override
    public void upload(List<UploadBean> list, boolean compress, UploadCallback callback) {
        new Thread(() -> {
            boolean success = true;
            try {
                for (UploadBean bean : list) {
                    File file = bean.getOriginFile();
                    Request request = new Request.Builder()
                            .url(CommonAppConfig.HOST + "/cos/upload?key=" + file.getName())
                            .put(RequestBody.create(file, null))
                            .build();
                    try (Response response = HttpClient.CLIENT.newCall(request).execute()) {
                        bean.setRemoteFileName(JSON.parseObject(response.body().string()).getString("key"));
                    }
                    // A missing key counts as failure: later files are not sent and keep a null
                    // remote name.
                    if (bean.getRemoteFileName() == null) {
                        success = false;
                        break;
                    }
                }
            } catch (Exception e) {
                L.e(TAG, "COS上传失败: " + e.getMessage());
                success = false;
            }
            final boolean result = success;
            HttpClient.runOnMain(() -> callback.onFinish(list, result));
        }).start();
    }
}
