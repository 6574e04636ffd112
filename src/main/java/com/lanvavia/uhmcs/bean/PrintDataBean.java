/*
 * Read-only receipt settings with four string fields and getters only, so only parsing fills them.
 */
package com.lanvavia.uhmcs.bean;

/**
 * 后台的小票设置：logo、二维码图片地址、备注与底部致谢语。
 */
public class PrintDataBean {
    private String logo;
    private String image;
    private String describe;
    private String bottom_remarks;

    public String getLogo() {
        return logo;
    }

    public String getImage() {
        return image;
    }

    public String getDescribe() {
        return describe;
    }

    public String getBottom_remarks() {
        return bottom_remarks;
    }
}
