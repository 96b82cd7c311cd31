package com.velmedex.common;

/**
 * H5 pages of the app's server.
 */
public class HtmlConfig {
    // 邀请赚钱的分享页，后接 uid
    public static final String MAKE_MONEY_SHARE = CommonAppConfig.HOST + "/appapi/agent/share?uid=";
    // 提现页，WebViewActivity.forward 在其后接 &uid=…&token=…
    public static final String CASH = CommonAppConfig.HOST + "/appapi/cash/index?";
}
