/*
 * Wraps the advertiser endpoints in HttpClient.post, which adds uid and token, so callers pass
 * only the report fields.
 */
package com.velmedex.main.http;

import com.velmedex.common.http.HttpCallback;
import com.velmedex.common.http.HttpClient;

public class MainHttpUtil {

    /**
     * 获取广告主报备信息
     */
    public static void getAdvertiserInfo(HttpCallback callback) {
        HttpClient.post("/appapi/advert/getAdvertiserInfo", callback);
    }

    /**
     * 提交广告主报备信息，img1 和 img2 为上传后的文件名
     */
    public static void setAdvertiser(String username, String mobile, String authDesc, String img1, String img2, HttpCallback callback) {
        // Sent as five name and value pairs in this order; a null value goes out as empty text.
        HttpClient.post("/appapi/advert/setAdvertiser", callback,
                "username", username, "mobile", mobile, "auth_desc", authDesc, "img1", img1, "img2", img2);
    }
}
