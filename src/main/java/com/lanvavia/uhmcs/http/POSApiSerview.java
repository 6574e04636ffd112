package com.lanvavia.uhmcs.http;

/**
 * 后端地址。系统属性 pos.backend.url / pos.backend.url1 可改指其他主机，缺省指向本机。
 */
public class POSApiSerview {

    /** API base, ending in "/": paths are appended without a leading slash. */
    public static String POS_URL = System.getProperty("pos.backend.url", "http://127.0.0.1:8086/");

    /** Base for files the backend serves, such as the shop logo. */
    public static String POS_URL1 = System.getProperty("pos.backend.url1", POS_URL);
}
