/*
 * Stand-in for the XPopup library (not served here): only what the app calls to show a popup,
 * new XPopup.Builder(context).asCustom(popup).show().
 */
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.CenterPopupView;

public class XPopup {

    public static class Builder {

        public Builder(Context context) {
        }

        public CenterPopupView asCustom(CenterPopupView popupView) {
            // The context and builder options are ignored, and the popup is returned unchanged.
            return popupView;
        }
    }
}
