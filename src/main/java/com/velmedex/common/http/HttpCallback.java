/*
 * Base for answers from HttpClient.post: subclasses must handle onSuccess, and may override
 * onFinish, which does nothing by default and always runs last.
 */
package com.velmedex.common.http;

/**
 * The answer of the app's server, on the main thread: code, msg and info, each item of info as
 * JSON text. onFinish comes after it, and alone when the request failed.
 */
public abstract class HttpCallback {

    public abstract void onSuccess(int code, String msg, String[] info);

    public void onFinish() {
    }
}
