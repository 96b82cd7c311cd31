/*
 * Hands an UploadStrategy to a callback: vodStartUpload first asks the server for an app id and a
 * signature, while startUpload gives the COS strategy at once, synchronously.
 */
package com.velmedex.common.upload;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velmedex.common.http.HttpCallback;
import com.velmedex.common.http.HttpClient;
import com.velmedex.common.interfaces.CommonCallback;

public class UploadUtil {

    /**
     * 从服务器获取VOD签名，得到VOD上传图片的策略；没有签名时回调 null
     */
    public static void vodStartUpload(final CommonCallback<UploadStrategy> commonCallback) {
        HttpClient.post("/appapi/upload/getVodSign", new HttpCallback() {
            // onSuccess fills this and onFinish reads it; HttpCallback always runs onFinish last.
            // A transport failure, a non-zero code or an empty signature leaves it null, so the
            // caller gets null. For example, code 0 with info [{"appid":5,"signature":""}] gives
            // null.
            UploadStrategy strategy;

            @Override
            public void onSuccess(int code, String msg, String[] info) {
                if (code == 0 && info.length > 0) {
                    JSONObject obj = JSON.parseObject(info[0]);
                    if (!TextUtils.isEmpty(obj.getString("signature"))) {
                        strategy = new UploadTxVodImpl(obj.getIntValue("appid"), obj.getString("signature"));
                    }
                }
            }

            @Override
            public void onFinish() {
                commonCallback.callback(strategy);
            }
        });
    }

    /**
     * COS上传策略
     */
    public static void startUpload(CommonCallback<UploadStrategy> commonCallback) {
        commonCallback.callback(new UploadCosImpl());
    }
}
