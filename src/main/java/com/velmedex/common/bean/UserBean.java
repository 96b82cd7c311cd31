/*
 * Holds the signed-in user's invite code, avatar thumbnail and nickname, parsed by fastjson from
 * the userInfo JSON; the keys must match these property names, and any absent key leaves its field
 * null.
 */
package com.velmedex.common.bean;

public class UserBean {
    private String inviteCode;
    private String avatarThumb;
    private String userNiceName;

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public String getAvatarThumb() {
        return avatarThumb;
    }

    public void setAvatarThumb(String avatarThumb) {
        this.avatarThumb = avatarThumb;
    }

    public String getUserNiceName() {
        return userNiceName;
    }

    public void setUserNiceName(String userNiceName) {
        this.userNiceName = userNiceName;
    }
}
