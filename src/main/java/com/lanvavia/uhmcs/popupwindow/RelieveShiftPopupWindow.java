/*
 * Runs the shift hand-over screen: it loads past hand-over records into a list, posts a new
 * hand-over and prints each reply as a shift receipt. Every request goes through post, which sends
 * a code 2 reply to a choice popup; the chosen answer re-enters handOver with that choice. After
 * each successful hand-over the list is reloaded. A separate choice triggers one more plain
 * hand-over after the earlier sales are done.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.adapter.RelieveShiftAdapter;
import com.lanvavia.uhmcs.bean.RelieveShiftBean;
import com.lanvavia.uhmcs.bean.RelieveShiftPrintBean;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.MyPrinterHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 交班：交班记录列表、交班（记到后台并打印交班小票）、重打某条记录。后台答复还有更早未交班的销售时
 * （code 2），由 ShiftPriorChoicePopupWindow 选择分开或合并后带着选择再交一次；分开时先交掉更早的，再交本班。
 */
public class RelieveShiftPopupWindow extends FullScreenPopupWindow {

    private final RelieveShiftAdapter adapter = new RelieveShiftAdapter();

    public RelieveShiftPopupWindow(Activity context) {
        super(context, R.layout.popupwindow_relieve_shift);
        View view = popupWindow.getContentView();
        RecyclerView rv = view.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(adapter);
        // Tapping a child view of a row asks the backend for that record's details and reprints
        // them as a shift receipt.
        adapter.setOnItemChildClickListener((a, v, position) -> {
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(adapter.getItem(position).getId()));
            post("Supermarket/relieveShiftInfo", map, json -> print(json.toString()));
        });
        view.findViewById(R.id.jiaojieban_btn).setOnClickListener(v -> handOver(null));
        view.findViewById(R.id.guanbi_btn).setOnClickListener(v -> popupWindow.dismiss());
        loadRecords();
    }

    private void loadRecords() {
        // Gson parses the data array into RelieveShiftBean objects, which replace the adapter's
        // whole list.
        post("Supermarket/relieveShiftList", new HashMap<>(), json -> adapter.setNewData(new Gson().fromJson(
                json.optJSONArray("data").toString(), new TypeToken<ArrayList<RelieveShiftBean>>() { }.getType())));
    }

    /** choice：null，或 ShiftPriorChoicePopupWindow 选出的 "separate" / "combine"。 */
    private void handOver(String choice) {
        Map<String, String> map = new HashMap<>();
        map.put("machine_number", "001");
        if (choice != null) {
            map.put("prior_choice", choice);
        }
        post("Supermarket/relieveShift", map, json -> {
            // The reply is turned back into text and parsed into RelieveShiftPrintBean, so every
            // successful reply that carries data prints a receipt.
            print(json.toString());
            Toast.makeText(context, ApiMessageUtils.localize(context, json.optString("msg")), Toast.LENGTH_SHORT).show();
            loadRecords();
            // With separate, this reply covered only the earlier sales, so a second call without a
            // choice hands over the current shift; combine and null stop here. Example: separate
            // prints the earlier shift first, then the current one.
            if ("separate".equals(choice)) {
                handOver(null);
            }
        });
    }

    private void print(String reply) {
        MyPrinterHelper.getInstance().asyncPrintRelieveShift(context, new Gson().fromJson(reply, RelieveShiftPrintBean.class));
    }

    /** 成功的答复交给 onSuccess；code 2 询问更早的销售怎么交；其余显示后台消息。 */
    private void post(String path, Map<String, String> map, Consumer<JSONObject> onSuccess) {
        DeleteShopPopupWindow.postShopForm(context, path, map, onSuccess, json -> {
            // Any request sent through post can get code 2, and the choice always starts a fresh
            // handOver rather than repeating the original path.
            if (json.optInt("code") == 2) {
                new ShiftPriorChoicePopupWindow(context, context.getString(R.string.shift_prior_choice_msg),
                        new ShiftPriorChoicePopupWindow.OnChoiceListener() {
                            @Override
                            public void onSeparate() {
                                handOver("separate");
                            }

                            @Override
                            public void onCombine() {
                                handOver("combine");
                            }
                        }).show();
            } else {
                // Every other failure shows the localized backend message in a
                // DeleteShopPopupWindow.
                new DeleteShopPopupWindow(context, ApiMessageUtils.localize(context, json.optString("msg")), true).show();
            }
        });
    }
}
