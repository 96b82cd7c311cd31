/*
 * Loads a network URL or a local file path into the view through Glide, which scopes the request
 * to the given context.
 */
package com.velmedex.common.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImgLoader {
    /**
     * 显示网络图片或本地文件路径的图片
     */
    public static void display(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }
}
