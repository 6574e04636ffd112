/*
 * Shows a full-screen modal popup where a member card number or phone number is typed on an
 * on-screen keypad, with live member suggestions and an exact lookup. Each text change of at least
 * three trimmed characters schedules a debounced call to POS_URL Supermarket/searchMembers, and a
 * shared sequence counter makes sure only the newest search's response fills the suggestion list.
 * Tapping a suggestion, or an exact match returned by Supermarket/getCustomBlock, passes a
 * ClubCardBean to the listener and closes the popup. The constructor builds all views, show()
 * displays them, and dismiss() also cancels any pending debounced search.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.ClubCardBean;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lanvavia.uhmcs.view.CustomInputTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能: 会员卡号输入（POS_URL 会员搜索 / getCustomBlock）
 */
public class ClubCardPopupWindow {
    private PopupWindow popupWindow;
    private View popupView;
    private Activity context;
    private CustomInputTextView pay_code;

    private ListView memberSuggestList;
    private TextView memberSuggestEmpty;
    private MemberSuggestAdapter memberSuggestAdapter;

    /**
     * Keeps at most one pending search runnable, so each keystroke restarts the delay instead of
     * queueing another request.
     */
    private final HandlerDebounce searchDebounce = new HandlerDebounce();
    /**
     * Bumped on every text change; each search captures its value and its response is applied only
     * if the counter still matches. For example, a response for "123" (seq 1) arriving after
     * "1234" was typed (seq 2) is discarded.
     */
    private int searchSeq;

    /**
     * A search fires only after typing pauses for 450 ms.
     */
    private static final long SEARCH_DEBOUNCE_MS = 450L;
    /**
     * Trimmed input shorter than this clears the suggestions instead of searching; "12" clears,
     * "123" searches.
     */
    private static final int MIN_SEARCH_LEN = 3;

    private PopupWindowOnClickListener.ClubCardOnClickListener clubCardOnClickListener;

    /**
     * The whole view tree and its listeners are built here; nothing is shown until show() is
     * called.
     */
    public ClubCardPopupWindow(Activity context, PopupWindowOnClickListener.ClubCardOnClickListener onClickListener) {
        this.searchSeq = 0;
        this.context = context;
        this.clubCardOnClickListener = onClickListener;
        initPopup();
    }

    private void initPopup() {
        LayoutInflater inflater = LayoutInflater.from(context);
        popupView = inflater.inflate(R.layout.popupwindow_club_card, null);
        DialogFitHelper.fitPopupRoot(popupView);
        DialogFitHelper.fitDialogCard(popupView.findViewById(R.id.club_card_dialog));
        // Full-screen and focusable, so the dimmed backdrop covers the activity and the input
        // field can take focus.
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        popupView.setBackgroundColor(context.getColor(R.color.black60));
        // Posted so that it runs after layout, when getWidth and getHeight are measured; a view as
        // wide as a 1080-pixel display gives x = (1080 - 1080) / 2 = 0.
        popupView.post(() -> {
            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int x = (metrics.widthPixels - popupView.getWidth()) / 2;
            int y = (metrics.heightPixels - popupView.getHeight()) / 2;
            popupWindow.update(x, y, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        });

        View guanbiBtn = popupView.findViewById(R.id.guanbi_btn);
        guanbiBtn.setOnClickListener(v -> popupWindow.dismiss());

        pay_code = popupView.findViewById(R.id.pay_code);
        memberSuggestList = popupView.findViewById(R.id.member_suggest_list);
        memberSuggestEmpty = popupView.findViewById(R.id.member_suggest_empty);
        memberSuggestAdapter = new MemberSuggestAdapter();
        memberSuggestList.setAdapter(memberSuggestAdapter);
        // Tapping a row hands that member straight to the listener, skipping the exact lookup.
        memberSuggestList.setOnItemClickListener((parent, view, position, id) -> {
            ClubCardBean.DataBean item = memberSuggestAdapter.getItem(position);
            if (item != null) {
                selectMember(item);
            }
        });
        // The popup opens with the empty-state text showing and the list hidden.
        showEmptySuggestions();

        // Completing input runs the exact lookup, not the fuzzy search.
        pay_code.setOnInputCompleteListener(code -> queryExactMember());
        pay_code.setOnTextChangeListener(text -> {
            // Null text is treated as empty. Bumping searchSeq on short input means a debounced
            // search that still fires later has its response ignored, so the list stays cleared.
            String q = text == null ? "" : text.trim();
            if (q.length() < MIN_SEARCH_LEN) {
                searchSeq++;
                clearSuggestions();
                return;
            }
            // The new value is captured by the lambda below and checked again when the response
            // arrives.
            int seq = ++searchSeq;
            searchDebounce.post(SEARCH_DEBOUNCE_MS, () -> searchMembers(q, seq));
        });
        pay_code.setOnFnListener(() -> popupWindow.dismiss());
        View chaxunBtn = popupView.findViewById(R.id.chaxunhuiyuan_btn);
        chaxunBtn.setOnClickListener(v -> queryExactMember());

        initKey();
    }

    /**
     * The emptiness check uses the raw text; getCustomBlock trims it before sending.
     */
    private void queryExactMember() {
        if (TextUtils.isEmpty(pay_code.getText().toString())) {
            DeleteShopPopupWindow deleteShopPopupWindow = new DeleteShopPopupWindow(context,
                    context.getString(R.string.enter_phone_number), true);
            deleteShopPopupWindow.show();
            return;
        }
        getCustomBlock();
    }

    /**
     * Expects llkeyArea's first child to hold rows of keys whose tags are appended as text, and
     * its second child to hold control keys tagged "c", "d" or "submit". A child that is not a
     * LinearLayout throws ClassCastException, which the catch below logs, leaving the remaining
     * keys unwired.
     */
    private void initKey() {
        try {
            LinearLayout llKeyArea = popupView.findViewById(R.id.llkeyArea);
            if (llKeyArea != null) {
                for (int i = 0; i < llKeyArea.getChildCount(); i++) {
                    if (i == 0) {
                        LinearLayout ll = (LinearLayout) llKeyArea.getChildAt(0);
                        for (int j = 0; j < ll.getChildCount(); j++) {
                            LinearLayout linearLayout = (LinearLayout) ll.getChildAt(j);
                            for (int k = 0; k < linearLayout.getChildCount(); k++) {
                                View keyView = linearLayout.getChildAt(k);
                                // Appends the key's tag, so text "12" plus a key tagged "3"
                                // becomes "123".
                                keyView.setOnClickListener(v -> pay_code.setText(pay_code.getText().toString() + v.getTag().toString()));
                            }
                        }
                    }
                    if (i == 1) {
                        LinearLayout ll = (LinearLayout) llKeyArea.getChildAt(1);
                        for (int j = 0; j < ll.getChildCount(); j++) {
                            View keyView = ll.getChildAt(j);
                            keyView.setOnClickListener(v -> {
                                String keyValue = v.getTag().toString();
                                // "c" clears everything, and "d" removes the last character ("123"
                                // becomes "12"); "d" on empty text does nothing.
                                if ("c".equals(keyValue)) {
                                    pay_code.setText("");
                                } else if ("d".equals(keyValue)) {
                                    String strPayCode = pay_code.getText().toString();
                                    if (!strPayCode.isEmpty()) {
                                        pay_code.setText(strPayCode.substring(0, strPayCode.length() - 1));
                                    }
                                } else if ("submit".equals(keyValue)) {
                                    // "submit" behaves the same as the search button and
                                    // input-complete events.
                                    queryExactMember();
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.i("ttt", Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Returns early if already visible, so a repeated call never shows a second window. The focus
     * request is delayed 100 ms so that it runs after the window is attached.
     */
    public void show() {
        if (popupWindow.isShowing()) {
            return;
        }
        View rootView = context.getWindow().getDecorView();
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
        pay_code.postDelayed(() -> pay_code.requestFocus(), 100);
    }

    /**
     * Cancels the pending debounced search so it cannot fire after the popup closes. The close
     * button and the Fn key call popupWindow.dismiss() directly, without this cancel.
     */
    public void dismiss() {
        searchDebounce.cancel();
        popupWindow.dismiss();
    }

    /**
     * Wraps one suggestion in a ClubCardBean with code 1 and a one-element data list, the same
     * shape getCustomBlock forwards on success, so the listener handles both paths alike.
     */
    private void selectMember(ClubCardBean.DataBean item) {
        ClubCardBean clubCardBean = new ClubCardBean();
        clubCardBean.setCode(1);
        clubCardBean.setMsg("会员卡信息");
        List<ClubCardBean.DataBean> dataBeanList = new ArrayList<>();
        dataBeanList.add(item);
        clubCardBean.setData(dataBeanList);
        if (clubCardOnClickListener != null) {
            clubCardOnClickListener.onClick(clubCardBean);
        }
        dismiss();
    }

    /**
     * Empties the adapter and switches to the empty-state text.
     */
    private void clearSuggestions() {
        memberSuggestAdapter.setItems(new ArrayList<>());
        showEmptySuggestions();
    }

    private void showEmptySuggestions() {
        if (memberSuggestList != null) {
            memberSuggestList.setVisibility(View.GONE);
        }
        if (memberSuggestEmpty != null) {
            memberSuggestEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null or empty list hides the list view and shows the empty-state text.
     */
    private void showSuggestions(List<ClubCardBean.DataBean> items) {
        memberSuggestAdapter.setItems(items);
        boolean hasItems = items != null && !items.isEmpty();
        if (memberSuggestList != null) {
            memberSuggestList.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }
        if (memberSuggestEmpty != null) {
            memberSuggestEmpty.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * POS_URL + Supermarket/searchMembers
     */
    public void searchMembers(String keyword, final int seq) {
        // The shop id comes from the first entry of the logged-in user's shop data.
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("shop_id", UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
        queryMap.put("keyword", keyword);

        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "Supermarket/searchMembers", queryMap, context, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String responseData) {
                // The callback may arrive off the main thread, so views and searchSeq are touched
                // only inside runOnUiThread.
                context.runOnUiThread(() -> {
                    // A response from an older search is dropped, so it cannot overwrite newer
                    // suggestions.
                    if (seq != searchSeq) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int code = jsonObject.getInt("code");
                        // Any code other than 1 clears the suggestions rather than leaving the
                        // previous ones showing.
                        if (code != 1) {
                            clearSuggestions();
                            return;
                        }
                        ClubCardBean clubCardBean = new Gson().fromJson(responseData, ClubCardBean.class);
                        List<ClubCardBean.DataBean> records = clubCardBean.getData();
                        if (records == null || records.isEmpty()) {
                            clearSuggestions();
                            return;
                        }
                        showSuggestions(records);
                    } catch (JSONException e) {
                        Log.e("ttt", "Error occurred", e);
                    }
                });
            }

            @Override
            public void onFailure(IOException e) {

            }
        });
    }

    /**
     * Sends the same trimmed text as both cardnumber and phone so the server can match either.
     * Code 1 with data goes to the listener and closes the popup. Code 1 with no data, or another
     * code while suggestions are listed, asks the user to pick from the list. Otherwise the
     * server's msg is shown, localized.
     */
    public void getCustomBlock() {
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("shop_id", UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
        queryMap.put("cardnumber", pay_code.getText().toString().trim());
        queryMap.put("phone", pay_code.getText().toString().trim());

        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "Supermarket/getCustomBlock", queryMap, context, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String responseData) {
                context.runOnUiThread(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int code = jsonObject.getInt("code");
                        if (code == 1) {
                            ClubCardBean clubCardBean = new Gson().fromJson(responseData, ClubCardBean.class);
                            if (clubCardBean.getData() != null && !clubCardBean.getData().isEmpty()) {
                                clubCardOnClickListener.onClick(clubCardBean);
                                dismiss();
                                return;
                            }
                            DeleteShopPopupWindow deleteShopPopupWindow = new DeleteShopPopupWindow(context,
                                    context.getString(R.string.member_pick_from_list), true);
                            deleteShopPopupWindow.show();
                        } else if (memberSuggestAdapter.getCount() > 0) {
                            DeleteShopPopupWindow deleteShopPopupWindow = new DeleteShopPopupWindow(context,
                                    context.getString(R.string.member_pick_from_list), true);
                            deleteShopPopupWindow.show();
                        } else {
                            DeleteShopPopupWindow deleteShopPopupWindow = new DeleteShopPopupWindow(context,
                                    ApiMessageUtils.localize(context, jsonObject.getString("msg")), true);
                            deleteShopPopupWindow.show();
                        }
                    } catch (JSONException e) {
                        Log.e("ttt", "Error occurred", e);
                    }
                });
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure on the exact lookup shows a retry message on the UI thread.
                context.runOnUiThread(() -> new DeleteShopPopupWindow(context,
                        context.getString(R.string.network_error_retry), true).show());
            }
        });
    }

    /**
     * Runs tasks on the main looper, so searchMembers starts on the main thread while its network
     * call is asynchronous. post() cancels the previous task first, so at most one is ever
     * pending.
     */
    private static class HandlerDebounce {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Runnable pending;

        void post(long delayMs, Runnable task) {
            cancel();
            pending = task;
            handler.postDelayed(task, delayMs);
        }

        void cancel() {
            if (pending != null) {
                handler.removeCallbacks(pending);
                pending = null;
            }
        }
    }

    /**
     * Copies incoming lists into its own list, so later changes to the caller's list do not reach
     * the adapter.
     */
    private class MemberSuggestAdapter extends BaseAdapter {
        private final List<ClubCardBean.DataBean> items = new ArrayList<>();

        void setItems(List<ClubCardBean.DataBean> list) {
            items.clear();
            if (list != null) {
                items.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ClubCardBean.DataBean getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is given and otherwise rebinds the
            // recycled one.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_member_suggest, parent, false);
            }
            ClubCardBean.DataBean item = getItem(position);
            TextView suggestName = convertView.findViewById(R.id.suggest_name);
            TextView suggestMeta = convertView.findViewById(R.id.suggest_meta);
            TextView suggestBalance = convertView.findViewById(R.id.suggest_balance);

            // The name falls back to the member number, then to "-" when both are empty.
            String displayName = !TextUtils.isEmpty(item.getName()) ? item.getName() : item.getNumber();
            suggestName.setText(TextUtils.isEmpty(displayName) ? "-" : displayName);

            StringBuilder meta = new StringBuilder();
            // Builds the second line from phone, falling back to number, then the card number. For
            // example, phone "555" and card_no "A1" give "555 · #A1". "ID 7" is used only when all
            // of these are empty.
            String phone = !TextUtils.isEmpty(item.getPhone()) ? item.getPhone() : item.getNumber();
            if (!TextUtils.isEmpty(phone)) {
                meta.append(phone);
            }
            if (!TextUtils.isEmpty(item.getCard_no())) {
                if (meta.length() > 0) {
                    meta.append(" · ");
                }
                meta.append("#").append(item.getCard_no());
            }
            if (meta.length() == 0 && !TextUtils.isEmpty(item.getId())) {
                meta.append("ID ").append(item.getId());
            }
            suggestMeta.setText(meta.toString());

            // Prefers amount over balance and shows "0.00" when both are empty.
            String balance = !TextUtils.isEmpty(item.getAmount()) ? item.getAmount() : item.getBalance();
            suggestBalance.setText(context.getString(R.string.member_suggest_balance,
                    TextUtils.isEmpty(balance) ? "0.00" : balance));
            return convertView;
        }
    }
}
