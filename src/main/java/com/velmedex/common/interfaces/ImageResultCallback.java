/*
 * Receives the picked image: onSuccess gets the copied file, and onFailure is called when the copy
 * fails.
 */
package com.velmedex.common.interfaces;

import java.io.File;

public interface ImageResultCallback {
    // 打开相机之前
    void beforeCamera();

    void onSuccess(File file);

    void onFailure();
}
