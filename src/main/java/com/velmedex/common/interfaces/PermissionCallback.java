/*
 * Called only when every requested permission is granted; a denial calls nothing.
 */
package com.velmedex.common.interfaces;

public interface PermissionCallback {
    void onAllGranted();
}
