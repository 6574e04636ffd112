package com.lanvavia.uhmcs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.lanvavia.uhmcs.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.IOException;

import standin.PrinterStandIn;

/** Sets a printer link through the main screen's printer entries; a test class that extends it also has a printer stand-in. */
public class PrinterRun extends AppRun {

    /** The LAN printer stand-in of the running test class. */
    protected static PrinterStandIn printer;

    protected PrinterRun() {
    }

    @BeforeClass
    public static void startClassPrinter() throws IOException {
        printer = PrinterStandIn.start(0);
    }

    @AfterClass
    public static void stopClassPrinter() throws IOException {
        printer.stop();
    }

    /** Signs in and points the receipt printer at the class's printer stand-in. */
    public static MainActivity mainWithPrinter() {
        MainActivity main = signInToMain().get();
        // Runs after sign-in, because the printer entry is opened from the main screen.
        useLanPrinter(main, R.id.zhangdandayingji_btn, printer.port());
        return main;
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
