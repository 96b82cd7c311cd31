/*
 * Queues a GET on the shared OkHttp client and streams the body into dirPath/fileName on OkHttp's
 * thread. Progress, the finished file or the error are each posted to the main thread. Transport
 * failures, a non-2xx status and write errors all end in onError.
 */
package com.velmedex.common.utils;

import com.velmedex.common.http.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载文件到指定目录，回调在主线程
 */
public class DownloadUtil {

    public void download(String tag, String dirPath, String fileName, String url, final Callback callback) {
        // The tag is attached to the request, so the caller can find its calls on the shared
        // client later.
        Request request = new Request.Builder().url(url).tag(tag).build();
        HttpClient.CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpClient.runOnMain(() -> callback.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                File dir = new File(dirPath);
                dir.mkdirs();
                File file = new File(dir, fileName);
                try (Response r = response; InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    long total = r.body().contentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // contentLength is -1 when the size is unknown, so progress is sent only
                        // when the size is known: 4096 of 16384 bytes gives 25. Each chunk read
                        // posts once, so the same percent can repeat.
                        if (total > 0) {
                            final int progress = (int) (done * 100 / total);
                            HttpClient.runOnMain(() -> callback.onProgress(progress));
                        }
                    }
                } catch (IOException e) {
                    HttpClient.runOnMain(() -> callback.onError(e));
                    return;
                }
                // Reached only when the try block ended without an IOException, after the streams
                // are closed, so the file is complete.
                HttpClient.runOnMain(() -> callback.onSuccess(file));
            }
        });
    }

    public interface Callback {
        void onSuccess(File file);

        void onProgress(int progress);

        void onError(Throwable e);
    }
}
