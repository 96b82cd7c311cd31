package com.velmedex.common.mob;

/**
 * Only the type of a field in WebViewActivity: sharing there goes through the system's share.
 */
public class MobShareUtil {
}
