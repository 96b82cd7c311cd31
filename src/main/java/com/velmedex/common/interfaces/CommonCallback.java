/*
 * Callback for a single value; UploadUtil and ProcessFragment pass null when there is no result.
 */
package com.velmedex.common.interfaces;

public interface CommonCallback<T> {
    void callback(T bean);
}
