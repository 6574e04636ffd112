package com.lanvavia.uhmcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

/** Opens the main screen's printer entries and sets a printer link through them. */
public final class PrinterRun {

    private PrinterRun() {
    }

    public static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens an entry of the more-functions menu and returns the popup it shows. */
    public static View openMore(Activity main, int entry) {
        main.findViewById(R.id.more_function_btn).performClick();
        latestPopup().getContentView().findViewById(entry).performClick();
        return latestPopup().getContentView();
    }

    /** Sets the receipt (or label) printer link to LAN 127.0.0.1:port through the printer popup. */
    public static void useLanPrinter(Activity main, int entry, int port) {
        View popup = openMore(main, entry);
        popup.findViewById(R.id.rb_link_lan).performClick();
        ((EditText) popup.findViewById(R.id.et_lan_ip)).setText("127.0.0.1");
        ((EditText) popup.findViewById(R.id.et_lan_port)).setText(String.valueOf(port));
        popup.findViewById(R.id.btn_save_lan).performClick();
    }
}
