/*
 * Each Activity gets one instance, found by tag. It stores the latest result callback and the
 * latest permission callback and calls them from the framework's result methods. Only one callback
 * of each kind is held, so a second request made before the first answer replaces the first
 * callback.
 */
package com.velmedex.common.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velmedex.common.interfaces.CommonCallback;
import com.velmedex.common.interfaces.PermissionCallback;

/**
 * 无界面的Fragment：替所在的Activity打开页面或申请权限，结果直接交给回调，Activity无需转发
 */
public class ProcessFragment extends Fragment {

    private static final String TAG = "ProcessFragment";
    private CommonCallback<Intent> mResultCallback;
    private PermissionCallback mPermissionCallback;

    public static ProcessFragment of(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        ProcessFragment fragment = (ProcessFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ProcessFragment();
            manager.beginTransaction().add(fragment, TAG).commit();
            // Runs the add at once so the fragment is already attached when the caller uses it;
            // startActivityForResult and requestPermissions need an attached fragment.
            manager.executePendingTransactions();
        }
        return fragment;
    }

    /**
     * 回调得到返回的Intent，取消时为 null
     */
    public void startActivityForResult(Intent intent, CommonCallback<Intent> callback) {
        mResultCallback = callback;
        startActivityForResult(intent, 1);
    }

    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        mPermissionCallback = callback;
        requestPermissions(permissions, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked. The stored callback gets the Intent only for RESULT_OK and
        // null otherwise, and it stays stored for later results.
        if (mResultCallback != null) {
            mResultCallback.callback(resultCode == Activity.RESULT_OK ? data : null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denial returns without a call. An empty result, as when the request is interrupted,
        // also calls nothing because of the length check below.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (mPermissionCallback != null && grantResults.length > 0) {
            mPermissionCallback.onAllGranted();
        }
    }
}
