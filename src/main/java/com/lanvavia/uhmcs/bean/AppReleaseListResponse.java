/*
 * Response envelope with a status code and message, plus a data block naming an app type and its
 * list of releases.
 */
package com.lanvavia.uhmcs.bean;

import java.util.List;

public class AppReleaseListResponse {
    public int code;
    public String message;
    public Data data;

    public static class Data {
        public String app_type;
        public List<AppReleaseBean> releases;
    }
}
