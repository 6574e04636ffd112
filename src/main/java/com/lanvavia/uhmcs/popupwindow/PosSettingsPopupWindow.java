/*
 * Shows the POS terminal settings as a nested dimmed popup with NETS and YeahPay tabs, binding
 * each panel once when the popup opens. The NETS panel saves the ECR address, port and mock mode
 * and starts terminal operations, whose results are shown in message popups. The YeahPay panel
 * saves its settings on every edit and appends test results to an on-screen log. All settings are
 * read from and written to the UserUtils singleton, so the status lines reflect what was last
 * saved.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.DisplayDateUtils;
import com.lanvavia.uhmcs.utils.NestedDimPopup;
import com.lanvavia.uhmcs.utils.NetsPosOperations;
import com.lanvavia.uhmcs.utils.NetsPosService;
import com.lanvavia.uhmcs.utils.NetsRefundFlow;
import com.lanvavia.uhmcs.utils.PosApiJsonUtils;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lanvavia.uhmcs.utils.YeahPayPosOperations;
import com.lanvavia.uhmcs.utils.YeahPayPosService;
import com.lanvavia.uhmcs.utils.YeahPaySerialTransport;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * POS 终端设置：NETS 页签（ECR 地址、端口、模拟模式；冲正/退款、按 STAN 作废、最近成交、手工补单）与 YeahPay 页签。
 */
public class PosSettingsPopupWindow {

    private PosSettingsPopupWindow() {
    }

    public static void show(Activity activity) {
        NestedDimPopup.show(activity, R.layout.dialog_pos_settings, (contentView, popupWindow) -> {
            View tabNets = contentView.findViewById(R.id.tab_nets);
            View tabYeahPay = contentView.findViewById(R.id.tab_yeahpay);
            // One listener serves both tabs: the clicked tab is selected and only its panel is
            // visible.
            View.OnClickListener tabs = v -> {
                tabNets.setSelected(v == tabNets);
                tabYeahPay.setSelected(v == tabYeahPay);
                contentView.findViewById(R.id.panel_nets).setVisibility(v == tabNets ? View.VISIBLE : View.GONE);
                contentView.findViewById(R.id.panel_yeahpay).setVisibility(v == tabYeahPay ? View.VISIBLE : View.GONE);
            };
            tabNets.setOnClickListener(tabs);
            tabYeahPay.setOnClickListener(tabs);
            // Calling it with the NETS tab makes NETS the panel shown on open.
            tabs.onClick(tabNets);
            contentView.findViewById(R.id.btn_close).setOnClickListener(v -> NestedDimPopup.dismiss(popupWindow));
            bindNets(activity, contentView);
            bindYeahPay(activity, contentView);
        });
    }

    private static void bindNets(Activity activity, View view) {
        UserUtils user = UserUtils.getInstance();
        EditText etIp = view.findViewById(R.id.et_pos_ip);
        EditText etPort = view.findViewById(R.id.et_pos_port);
        CheckBox cbMock = view.findViewById(R.id.cb_ecr_mock);
        TextView tvStatus = view.findViewById(R.id.tv_pos_status_text);
        etIp.setText(user.getEcrIp());
        // A port of 0 or less is shown as an empty field rather than a number.
        etPort.setText(user.getEcrPort() > 0 ? String.valueOf(user.getEcrPort()) : "");
        cbMock.setChecked(user.isEcrMockMode());
        showNetsStatus(activity, tvStatus);
        view.findViewById(R.id.btn_pos_save).setOnClickListener(v -> {
            // E.g. "8800" saves 8800, while "abc", an empty field or the six digits "123456" save
            // 0.
            String port = etPort.getText().toString().trim();
            // 端口不是 1-5 位数字时存 0，即"未配置"
            user.setEcrConfig(activity, etIp.getText().toString().trim(),
                    port.matches("\\d{1,5}") ? Integer.parseInt(port) : 0, cbMock.isChecked());
            // The status is recomputed from the saved values, so it confirms what was stored
            // rather than what is typed.
            showNetsStatus(activity, tvStatus);
        });

        view.findViewById(R.id.nets_void_btn).setOnClickListener(v ->
                NetsRefundFlow.startTerminalMenu(activity, new NetsRefundFlow.OnEcrFinished() {
                    @Override
                    public void onSuccess(NetsPosOperations.ReversalRequest request, String password) {
                        // The success text depends on the reversal type chosen in the terminal
                        // menu: card void, card refund, or otherwise the plain void message.
                        showResult(activity, activity.getString(
                                request.type == NetsPosOperations.ReversalType.NETSCC_VOID ? R.string.nets_cc_void_success
                                        : request.type == NetsPosOperations.ReversalType.NETSCC_REFUND
                                        ? R.string.nets_cc_refund_success : R.string.nets_void_success));
                    }

                    @Override
                    public void onFailed(String message) {
                        showResult(activity, message);
                    }
                }));
        view.findViewById(R.id.btn_q_void).setOnClickListener(v -> NetsVoidInputPopupWindow.show(activity, "", stan -> {
            // The loading popup stays up until the service reports back, and the outcome message
            // is shown the same way whether or not it succeeded.
            PopupWindow loading = NestedDimPopup.showLoading(activity, activity.getString(R.string.nets_void_processing));
            new NetsPosService().voidByStan(activity, stan, null, (success, message, response) -> {
                NestedDimPopup.dismiss(loading);
                showResult(activity, message);
            });
        }));
        view.findViewById(R.id.nets_last_order_btn).setOnClickListener(v -> queryLastApproved(activity));
        view.findViewById(R.id.nets_manual_order_btn).setOnClickListener(v -> NetsManualOrderPopupWindow.show(activity, null));
    }

    private static void showNetsStatus(Activity activity, TextView tvStatus) {
        UserUtils user = UserUtils.getInstance();
        // Mock mode takes precedence, so it is reported even when no address is set; otherwise an
        // empty IP or a port of 0 or less reads as not configured.
        tvStatus.setText(user.isEcrMockMode() ? R.string.nets_ecr_mock_enabled
                : TextUtils.isEmpty(user.getEcrIp()) || user.getEcrPort() <= 0 ? R.string.nets_ecr_not_configured
                : R.string.nets_ready);
    }

    private static void showResult(Activity activity, String message) {
        new DeleteShopPopupWindow(activity, message, true).show();
    }

    /** FC 56, then the last 7 days of orders, so that a transaction that already has its order is not supplemented again. */
    private static void queryLastApproved(Activity activity) {
        // The loading popup is dismissed on every exit below: terminal failure, an orderList
        // reply, or a network failure.
        PopupWindow loading = NestedDimPopup.showLoading(activity, activity.getString(R.string.nets_last_order_querying));
        new NetsPosService().getLastApproved(activity, (success, message, txn, response) -> {
            if (!success) {
                NestedDimPopup.dismiss(loading);
                showResult(activity, message);
                return;
            }
            Map<String, String> form = new HashMap<>();
            try {
                // shop_id comes from the first entry of the shop data; if that chain throws, the
                // form is sent without shop_id.
                form.put("shop_id", UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
            } catch (Exception ignored) {
            }
            // The range runs from seven days before today through today, in the API date format.
            Calendar from = Calendar.getInstance();
            from.add(Calendar.DATE, -7);
            form.put("starttime", DisplayDateUtils.apiDateFormat().format(from.getTime()));
            form.put("endtime", DisplayDateUtils.todayApiDate());
            form.put("page", "1");
            form.put("strip", "200");
            // This call handles the reply itself rather than using postShopForm, so the orders are
            // parsed in the callback and only the display switches to the UI thread.
            OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "Supermarket/orderList", form, new OkHttpUtil.OkHttpCallback() {
                @Override
                public void onSuccess(String responseData) {
                    List<LastOrderBean> orders = parseOrders(responseData);
                    activity.runOnUiThread(() -> {
                        NestedDimPopup.dismiss(loading);
                        // A null list covers both a failed reply and a parse error, and both show
                        // the retry message.
                        if (orders == null) {
                            showResult(activity, activity.getString(R.string.network_error_retry));
                            return;
                        }
                        // The terminal transaction is passed on together with the result of
                        // findMatchingOrderSn over the fetched orders.
                        NetsLastOrderPopupWindow.show(activity, txn,
                                NetsLastOrderPopupWindow.findMatchingOrderSn(orders, txn), null);
                    });
                }

                @Override
                public void onFailure(IOException e) {
                    activity.runOnUiThread(() -> {
                        NestedDimPopup.dismiss(loading);
                        showResult(activity, activity.getString(R.string.network_error_retry));
                    });
                }
            });
        });
    }

    /** The orders of a successful orderList reply, else null. */
    private static List<LastOrderBean> parseOrders(String body) {
        try {
            JSONObject root = new JSONObject(body);
            if (!ApiMessageUtils.isPosApiSuccess(root)) {
                return null;
            }
            return new Gson().fromJson(PosApiJsonUtils.listFromEnvelope(root, "data").toString(),
                    new TypeToken<List<LastOrderBean>>() {
                    }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /** YeahPay 页签：MID、模拟模式、终端连接（自动 / USB 设备 / UART 口）随改随存；终端特性与 0.01 测试交易的结果记在日志里。 */
    private static void bindYeahPay(Activity activity, View view) {
        UserUtils user = UserUtils.getInstance();
        EditText etMid = view.findViewById(R.id.et_yeahpay_mid);
        CheckBox cbMock = view.findViewById(R.id.cb_yeahpay_mock);
        Spinner spLink = view.findViewById(R.id.sp_yeahpay_usb);
        TextView tvLog = view.findViewById(R.id.tv_yeahpay_log);
        // 每个连接选项：{传输方式, USB "vid:pid", UART 路径}
        List<String[]> links = new ArrayList<>();
        // save and refresh share links, the option list behind the spinner, so its indexes match
        // spinner positions only after refresh has run.
        Runnable save = () -> {
            // getSelectedItemPosition returns -1 when nothing is selected; Math.max turns that
            // into the auto option at index 0.
            String[] link = links.get(Math.max(0, spLink.getSelectedItemPosition()));
            user.setYeahPayConfig(activity, etMid.getText().toString().trim(), cbMock.isChecked(), link[0], link[1]);
            // The UART port is only written for a UART option, so choosing auto or USB keeps the
            // last saved port.
            if (!link[2].isEmpty()) {
                user.setYeahPayUartPort(activity, link[2]);
            }
        };
        Runnable refresh = () -> {
            List<YeahPaySerialTransport.DeviceInfo> devices = YeahPaySerialTransport.listSerialDevices(activity);
            List<String> ports = YeahPaySerialTransport.listUartPorts();
            List<String> labels = new ArrayList<>();
            // The list is rebuilt from scratch on each refresh, with auto always first, then USB
            // devices, then UART ports, in the order the transport lists them.
            links.clear();
            links.add(new String[]{"auto", "", ""});
            labels.add(activity.getString(R.string.yeahpay_mode_auto));
            for (YeahPaySerialTransport.DeviceInfo d : devices) {
                links.add(new String[]{"usb", d.key(), ""});
                labels.add(activity.getString(R.string.yeahpay_mode_usb, d.toString()));
            }
            for (String port : ports) {
                links.add(new String[]{"uart", "", port});
                labels.add(activity.getString(R.string.yeahpay_mode_uart, port));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item_usb, labels);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_usb);
            spLink.setAdapter(adapter);
            // Restores the saved choice: a row matches when its mode equals the saved mode and its
            // USB key joined to its UART path equals the saved USB key for USB rows or the saved
            // UART port otherwise, e.g. saved usb with key 1234:5678 selects that device's row; if
            // several rows match, the last one is selected.
            for (int i = 0; i < links.size(); i++) {
                String[] link = links.get(i);
                if (link[0].equalsIgnoreCase(user.getYeahPayTransportMode())
                        && (link[1] + link[2]).equals("usb".equals(link[0]) ? user.getYeahPayUsbDeviceKey() : user.getYeahPayUartPort())) {
                    spLink.setSelection(i);
                }
            }
            // With no USB devices only the none message is written, even if UART ports were found;
            // otherwise both counts are logged.
            log(tvLog, devices.isEmpty() ? activity.getString(R.string.yeahpay_usb_none)
                    : activity.getString(R.string.yeahpay_usb_found, devices.size(), ports.size()));
        };
        // Saved values are filled in before the listeners below are attached, so loading them does
        // not call save.
        etMid.setText(user.getYeahPayMid());
        cbMock.setChecked(user.isYeahPayMockMode());
        refresh.run();
        etMid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit saves the whole YeahPay config, so the MID is stored without a
                // separate save button.
                save.run();
            }
        });
        cbMock.setOnCheckedChangeListener((b, checked) -> save.run());
        spLink.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                save.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Refreshing rebuilds the options and reselects the saved choice, picking up devices
        // connected after the popup opened.
        view.findViewById(R.id.btn_yeahpay_refresh_usb).setOnClickListener(v -> refresh.run());
        view.findViewById(R.id.btn_yeahpay_features).setOnClickListener(v ->
                runYeahPayTest(activity, tvLog, () -> YeahPayPosService.availableFeatures(activity)));
        // The test charge is 0.01 with a fresh biz order id on each press.
        view.findViewById(R.id.btn_yeahpay_consume).setOnClickListener(v -> runYeahPayTest(activity, tvLog,
                () -> YeahPayPosService.cardConsume(activity, "0.01", YeahPayPosOperations.newBizOrderId())));
    }

    /** 终端调用会阻塞，放在后台线程；没填 MID 时不发。 */
    private static void runYeahPayTest(Activity activity, TextView tvLog, Supplier<YeahPayPosService.Result> call) {
        // The MID is read from the saved settings, which the text watcher keeps current, not from
        // the field.
        if (TextUtils.isEmpty(UserUtils.getInstance().getYeahPayMid())) {
            log(tvLog, activity.getString(R.string.yeahpay_mid_required));
            return;
        }
        log(tvLog, activity.getString(R.string.yeahpay_testing));
        // The call runs on this thread and only the log update returns to the UI thread; the
        // result is logged as OK or FAIL with its message, plus the response JSON on the next line
        // when there is one.
        new Thread(() -> {
            YeahPayPosService.Result result = call.get();
            activity.runOnUiThread(() -> log(tvLog, (result.success ? "OK " : "FAIL ") + result.message
                    + (result.responseJson == null ? "" : "\n" + result.responseJson)));
        }).start();
    }

    private static void log(TextView tvLog, String line) {
        // Appends rather than replaces, so the log keeps every line written since the popup
        // opened.
        tvLog.append(line + "\n");
    }
}
