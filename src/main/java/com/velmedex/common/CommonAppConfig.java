/*
 * Reads what a login left in the "user" preferences file: uid and token as plain strings, the
 * user's info and the app's config as JSON that fastjson parses into beans. Every getter reads the
 * preferences again, with no caching here, so a later login is seen at once.
 */
package com.velmedex.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.velmedex.common.bean.ConfigBean;
import com.velmedex.common.bean.UserBean;

/**
 * The server's address and what a login leaves in the shared preferences: the uid, the token,
 * the user's info and the app's config, the last two as JSON. Sign-in itself is not part of
 * this slice.
 */
public class CommonAppConfig {

    /**
     * The app's server: the stand-in in stubs/server on this machine.
     */
    public static final String HOST = "http://127.0.0.1:8899";
    public static final String PREFS = "user";
    /**
     * Computed once, when this class is first loaded, from the application's cache directory, so
     * CommonAppContext must already be created by then or this initializer throws.
     */
    public static final String IMAGE_PATH = CommonAppContext.getInstance().getCacheDir().getAbsolutePath() + "/image";

    private static final CommonAppConfig sInstance = new CommonAppConfig();

    public static CommonAppConfig getInstance() {
        return sInstance;
    }

    private SharedPreferences prefs() {
        return CommonAppContext.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getUid() {
        return prefs().getString("uid", "");
    }

    public String getToken() {
        return prefs().getString("token", "");
    }

    /**
     * With no saved info, the default "{}" gives a UserBean whose fields are all null, not a null
     * bean.
     */
    public UserBean getUserBean() {
        return JSON.parseObject(prefs().getString("userInfo", "{}"), UserBean.class);
    }

    /**
     * Unlike getUserBean there is no default text here, so a missing config goes to the parser as
     * null.
     */
    public ConfigBean getConfig() {
        return JSON.parseObject(prefs().getString("config", null), ConfigBean.class);
    }
}
