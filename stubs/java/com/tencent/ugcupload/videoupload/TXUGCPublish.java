/*
 * Stand-in for the Tencent VOD upload SDK, which no registry serves: only the members that this
 * project calls. publishVideo sends the video and cover files to the VOD of the server stand-in
 * (stubs/server, at CommonAppConfig.HOST) on a worker thread, reports the bytes sent, then the
 * result; canclePublish stops it with no further callback.
 */
package com.tencent.ugcupload.videoupload;

import android.content.Context;
import android.text.TextUtils;

import com.velmedex.common.CommonAppConfig;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

public class TXUGCPublish {

    private TXUGCPublishTypeDef.ITXVideoPublishListener mListener;
    private int mAppId;
    private AtomicBoolean mCancelled = new AtomicBoolean();

    public TXUGCPublish(Context context, String customKey) {
    }

    public void setListener(TXUGCPublishTypeDef.ITXVideoPublishListener listener) {
        mListener = listener;
    }

    public void setAppId(int appId) {
        mAppId = appId;
    }

    /**
     * @return 0 when the upload started; 1 without a signature, 2 when a named file is missing
     * or none is named
     */
    public int publishVideo(TXUGCPublishTypeDef.TXPublishParam param) {
        if (TextUtils.isEmpty(param.signature)) {
            return 1;
        }
        File video = TextUtils.isEmpty(param.videoPath) ? null : new File(param.videoPath);
        File cover = TextUtils.isEmpty(param.coverPath) ? null : new File(param.coverPath);
        if ((video == null && cover == null) || (video != null && !video.isFile()) || (cover != null && !cover.isFile())) {
            return 2;
        }
        AtomicBoolean cancelled = new AtomicBoolean();
        mCancelled = cancelled;
        new Thread(() -> {
            TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
            long total = (video == null ? 0 : video.length()) + (cover == null ? 0 : cover.length());
            long[] sent = {0};
            try {
                for (File file : new File[]{video, cover}) {
                    if (file == null) {
                        continue;
                    }
                    JSONObject answer = send(file, param.signature, total, sent, cancelled);
                    if (cancelled.get()) {
                        return;
                    }
                    result.retCode = answer.getInt("code");
                    if (result.retCode != 0) {
                        result.descMsg = answer.optString("msg");
                        break;
                    }
                    if (file == video) {
                        result.videoId = answer.getString("fileId");
                        result.videoURL = answer.getString("url");
                    } else {
                        result.coverURL = answer.getString("url");
                    }
                }
            } catch (Exception e) {
                result.retCode = -1;
                result.descMsg = e.toString();
            }
            if (!cancelled.get()) {
                mListener.onPublishComplete(result);
            }
        }).start();
        return 0;
    }

    private JSONObject send(File file, String signature, long total, long[] sent, AtomicBoolean cancelled) throws Exception {
        URL url = new URL(CommonAppConfig.HOST + "/vod/upload?appid=" + mAppId
                + "&signature=" + URLEncoder.encode(signature, "UTF-8")
                + "&name=" + URLEncoder.encode(file.getName(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) != -1 && !cancelled.get(); ) {
                out.write(buffer, 0, n);
                sent[0] += n;
                mListener.onPublishProgress(sent[0], total);
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    public void canclePublish() {
        mCancelled.set(true);
    }
}
