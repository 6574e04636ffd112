/*
 * Stand-in for the dialogui library (not served here): the handle of a dialog made by DialogUIUtils;
 * show() puts it on screen.
 */
package com.dou361.dialogui.bean;

import android.app.Dialog;

public class BuildBean {

    public final Dialog dialog;

    public BuildBean(Dialog dialog) {
        this.dialog = dialog;
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }
}
