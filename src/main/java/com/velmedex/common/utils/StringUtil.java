/*
 * Makes names such as android_<millis>_<32 hex digits>, which is the UUID with its dashes removed.
 */
package com.velmedex.common.utils;

import java.util.UUID;

public class StringUtil {
    /**
     * 生成唯一的文件名（不含扩展名）
     */
    public static String generateFileName() {
        return "android_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "");
    }
}
