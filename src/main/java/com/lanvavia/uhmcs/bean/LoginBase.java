/*
 * Mirrors the sign-in reply as data, then userinfo, then a nested regional block. Each level may
 * be null, so callers check data, userinfo and token in turn, as OkHttpUtil.enqueue does before it
 * sends the token header. Only user_id and three regional keys carry @SerializedName, because
 * their keys differ from the camelCase fields; the rest are read under their field names.
 */
package com.lanvavia.uhmcs.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Sign-in reply: the cashier's token, name and the shop's regional settings.
 */
public class LoginBase {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private UserinfoBean userinfo;

        public UserinfoBean getUserinfo() {
            return userinfo;
        }

        public static class UserinfoBean {
            private String token;
            private String nickname;
            @SerializedName("user_id")
            private String userId;
            private RegionalBean regional;

            public String getToken() {
                return token;
            }

            public String getNickname() {
                return nickname;
            }

            public String getUserId() {
                return userId;
            }

            public RegionalBean getRegional() {
                return regional;
            }
        }

        public static class RegionalBean {
            @SerializedName("decimal_places")
            private Integer decimalPlaces;
            @SerializedName("tax_rate_default")
            private String taxRateDefault;
            @SerializedName("tax_mode")
            private String taxMode;
            /**
             * No annotation here, so the key read is dayCutoff exactly as written, unlike the
             * snake_case keys beside it.
             */
            private String dayCutoff;
            private String timezone;
            private String currency;

            public Integer getDecimalPlaces() {
                return decimalPlaces;
            }

            public String getTaxRateDefault() {
                return taxRateDefault;
            }

            public String getTaxMode() {
                return taxMode;
            }

            public String getDayCutoff() {
                return dayCutoff;
            }

            public String getTimezone() {
                return timezone;
            }

            public String getCurrency() {
                return currency;
            }
        }
    }
}
