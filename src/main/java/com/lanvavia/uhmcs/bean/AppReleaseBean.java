/*
 * Plain data holder for one published app release, with its download location, size, checksum and
 * release notes.
 */
package com.lanvavia.uhmcs.bean;

public class AppReleaseBean {
    public long id;
    public String version_name;
    public int version_code;
    public String download_url;
    public long file_size;
    public String sha256;
    public String changelog;
    public boolean is_recommended;
}
