/*
 * Each post builds a form with uid and token first, then the caller's name and value pairs, and
 * queues it on the shared OkHttp client. The answer is read on OkHttp's thread, then parsed and
 * delivered on the main thread through runOnMain, with onFinish after onSuccess in every case. A
 * transport failure skips onSuccess. CLIENT is also used by the upload and download code.
 */
package com.velmedex.common.http;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velmedex.common.CommonAppConfig;
import com.velmedex.common.utils.L;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a form to the app's server, with the uid and token of the signed-in user, and hands its
 * {"code", "msg", "info"} answer to the callback on the main thread.
 */
public class HttpClient {

    private static final String TAG = "HttpClient";
    public static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * @param params 参数名和值依次排列
     */
    public static void post(String path, final HttpCallback callback, String... params) {
        FormBody.Builder form = new FormBody.Builder()
                .add("uid", CommonAppConfig.getInstance().getUid())
                .add("token", CommonAppConfig.getInstance().getToken());
        // Pairs are read two at a time: an odd trailing name is dropped and a null value is sent
        // as empty text, so ("a", "1", "b") sends only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.add(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        Request request = new Request.Builder().url(CommonAppConfig.HOST + path).post(form.build()).build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, path + " 请求失败: " + e.getMessage());
                runOnMain(callback::onFinish);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread, because reading it is network I/O.
                // The HTTP status is not checked, so any body goes to the parser.
                final String body = response.body().string();
                runOnMain(() -> {
                    try {
                        JSONObject obj = JSON.parseObject(body);
                        JSONArray info = obj.getJSONArray("info");
                        // A missing info gives an empty array. Each element is turned back into
                        // JSON text, so "info":[{"a":1}] yields one item, {"a":1}. The finally
                        // block runs onFinish even when parsing or onSuccess throws.
                        String[] items = new String[info == null ? 0 : info.size()];
                        for (int i = 0; i < items.length; i++) {
                            items[i] = JSON.toJSONString(info.get(i));
                        }
                        callback.onSuccess(obj.getIntValue("code"), obj.getString("msg"), items);
                    } finally {
                        callback.onFinish();
                    }
                });
            }
        });
    }

    /**
     * Always posts, even when called on the main thread, so the runnable runs on a later pass of
     * the main looper and never inline.
     */
    public static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
