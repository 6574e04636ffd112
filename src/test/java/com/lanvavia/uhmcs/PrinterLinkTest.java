/*
 * Checks the printer-link popups reached from the main screen's more menu. The receipt printer is
 * first linked to a shadow USB device. It is then moved to LAN, passing through the form's checks
 * on IP and port. The label printer is linked to a bonded Bluetooth device once the Bluetooth
 * permissions arrive. Each link is read back from the popup's current-selection text and from
 * UserUtils, ReceiptPrinterConfig and LabelPrinterConfig. This shows that a save reaches stored
 * settings and that changing one printer leaves the other alone.
 */
package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.popupwindow.PrintDevicePopupWindow;
import com.lanvavia.uhmcs.utils.LabelPrinterConfig;
import com.lanvavia.uhmcs.utils.ReceiptPrinterConfig;
import com.lanvavia.uhmcs.utils.UserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class PrinterLinkTest extends AppRun {

    /**
     * Waits until the given RecyclerView has at least one child, then returns the first one.
     */
    private static View row(View popup, int list) {
        RecyclerView rv = popup.findViewById(list);
        AppRun.idleUntil(() -> rv.getChildCount() > 0);
        return rv.getChildAt(0);
    }

    private static String current(View popup) {
        return ((TextView) popup.findViewById(R.id.dqxz_tv)).getText().toString();
    }

    @Test
    public void receiptPrinterOnUsbThenLanAndLabelPrinterOnBluetooth() {
        MainActivity main = AppRun.signInToMain().get();
        // Builds a shadow UsbDevice and sets its name, vendor id and product id by reflection. It
        // is registered with the USB manager with permission granted, so the receipt popup lists
        // it.
        UsbDevice usb = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(usb, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(usb, "mVendorId", 1155);
        ReflectionHelpers.setField(usb, "mProductId", 22304);
        shadowOf(main.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, true);

        View popup = openMore(main, R.id.zhangdandayingji_btn);
        // Selecting the first listed device and confirming stores its vendor and product ids and
        // makes USB the receipt link.
        row(popup, R.id.print_device_rv).findViewById(R.id.xuanze_btn).performClick();
        latestPopup().getContentView().findViewById(R.id.btn_confirm).performClick();
        assertEquals(1155, UserUtils.getInstance().getVENDOR_ID());
        assertEquals(22304, UserUtils.getInstance().getPRODUCT_ID());
        assertTrue(ReceiptPrinterConfig.isUsb(main));

        // Reopening the popup shows the stored USB link as the current selection.
        popup = openMore(main, R.id.zhangdandayingji_btn);
        assertEquals("USB VID 1155 / PID 22304", current(popup));
        popup.findViewById(R.id.rb_link_lan).performClick();
        ((EditText) popup.findViewById(R.id.et_lan_ip)).setText("");
        // An empty IP is refused with a toast.
        popup.findViewById(R.id.btn_save_lan).performClick();
        assertEquals(main.getString(R.string.receipt_printer_lan_ip_required), ShadowToast.getTextOfLatestToast());
        ((EditText) popup.findViewById(R.id.et_lan_ip)).setText("127.0.0.1");
        ((EditText) popup.findViewById(R.id.et_lan_port)).setText("70000");
        // Port 70000 is above 65535, the highest TCP port, so it is refused and the USB link
        // stays.
        popup.findViewById(R.id.btn_save_lan).performClick();
        assertEquals(main.getString(R.string.receipt_printer_lan_port_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(ReceiptPrinterConfig.isUsb(main));
        ((EditText) popup.findViewById(R.id.et_lan_port)).setText("");
        // An empty port falls back to 9100. Saving LAN also resets the stored vendor id to 0.
        popup.findViewById(R.id.btn_save_lan).performClick();
        assertEquals("LAN 127.0.0.1:9100", current(popup));
        assertEquals(0, UserUtils.getInstance().getVENDOR_ID());

        // Enables the default adapter with one bonded device named Label BT.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Label BT");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        popup = openMore(main, R.id.bianqiandayingji_btn);
        popup.findViewById(R.id.rb_link_bt).performClick();
        RecyclerView btList = popup.findViewById(R.id.rv_bt_printers);
        // Before the Bluetooth permissions are granted, the Bluetooth list is empty.
        assertEquals(0, btList.getAdapter().getItemCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Grants both permissions and hands the result to MainActivity under the popup's request
        // code. The popup then loads the bonded device.
        main.onRequestPermissionsResult(PrintDevicePopupWindow.REQ_BT_CONNECT,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, new int[]{0, 0});
        assertEquals(1, btList.getAdapter().getItemCount());
        // Selecting the device stores its address, and the current text becomes its name plus
        // address. Both update asynchronously, hence the waits.
        row(popup, R.id.rv_bt_printers).findViewById(R.id.btn_select_bt).performClick();
        AppRun.idleUntil(() -> "00:11:22:33:44:55".equals(LabelPrinterConfig.getBluetoothAddress(main)));
        // Effectively final copy for the lambda below, because popup has been reassigned.
        View labelPopup = popup;
        AppRun.idleUntil(() -> "Label BT (00:11:22:33:44:55)".equals(current(labelPopup)));

        // The saved device's row shows a clear button.
        View saved = row(popup, R.id.rv_bt_printers).findViewById(R.id.btn_clear_bt);
        assertEquals(View.VISIBLE, saved.getVisibility());
        // Clearing empties the stored address but keeps Bluetooth as the label link. The receipt
        // printer stays on LAN.
        saved.performClick();
        assertEquals("", LabelPrinterConfig.getBluetoothAddress(main));
        assertTrue(LabelPrinterConfig.isBluetooth(main));
        assertTrue(ReceiptPrinterConfig.isLan(main));
    }
}
