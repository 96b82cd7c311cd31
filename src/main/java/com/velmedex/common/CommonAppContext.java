/*
 * Keeps the running Application in a static field so code without a Context can reach it;
 * getInstance returns null until onCreate has run.
 */
package com.velmedex.common;

import android.app.Application;

public class CommonAppContext extends Application {

    private static CommonAppContext sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static CommonAppContext getInstance() {
        return sInstance;
    }
}
