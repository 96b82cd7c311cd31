/*
 * Holds the advertiser report parsed by fastjson. The snake_case property names come from the
 * getter and setter names and must match the server's JSON keys. auth_info stays null when the
 * answer has none.
 */
package com.velmedex.main.bean;

/**
 * 广告主报备信息：has_auth 为 0 时没有 auth_info
 */
public class AdvertBean {
    private AuthInfo auth_info;

    public AuthInfo getAuth_info() {
        return auth_info;
    }

    public void setAuth_info(AuthInfo auth_info) {
        this.auth_info = auth_info;
    }

    /**
     * The submitted report: name, mobile, description, the two image fields as the server returns
     * them, and the review status, all kept as strings.
     */
    public static class AuthInfo {
        private String username;
        private String mobile;
        private String auth_desc;
        private String img1_format;
        private String img2_format;
        // 0 审核中, -1 审核失败, 1 已通过
        private String status;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getAuth_desc() {
            return auth_desc;
        }

        public void setAuth_desc(String auth_desc) {
            this.auth_desc = auth_desc;
        }

        public String getImg1_format() {
            return img1_format;
        }

        public void setImg1_format(String img1_format) {
            this.img1_format = img1_format;
        }

        public String getImg2_format() {
            return img2_format;
        }

        public void setImg2_format(String img2_format) {
            this.img2_format = img2_format;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
