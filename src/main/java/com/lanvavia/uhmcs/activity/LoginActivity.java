/*
 * Signs a cashier in through two chained requests: a login form post whose token is stored, then a
 * shop-data request that sends that token. Only when both succeed and at least one shop comes back
 * does it open the main screen and finish itself. Every request goes through post, which parses
 * the reply on the UI thread and passes only successful replies on. Every failure path ends in
 * fail, which restores the login button and shows a message.
 */
package com.lanvavia.uhmcs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.LoginBase;
import com.lanvavia.uhmcs.bean.ShopDataBean;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.util.AlphanumericKeyboardDialog;
import com.lanvavia.uhmcs.util.AppReleaseDialog;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.LocaleContextUtils;
import com.lanvavia.uhmcs.utils.UserUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录页：账号密码登录后取门店数据，成功后进入主界面。
 */
public class LoginActivity extends Activity {

    private EditText etUserName;
    private EditText etUserPwd;
    private Button btnLogin;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextUtils.attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUserName = findViewById(R.id.etUserName);
        etUserPwd = findViewById(R.id.etUserPwd);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> login());
        findViewById(R.id.btnAppUpdate).setOnClickListener(v -> AppReleaseDialog.show(this));
        findViewById(R.id.btnOpenAlphaKeyboard).setOnClickListener(v ->
                AlphanumericKeyboardDialog.show(this, new AlphanumericKeyboardDialog.Callback() {
                    @Override
                    public void onCharacter(String text) {
                        // Typed text replaces the current selection; with a bare cursor, start
                        // equals end, so the text is simply inserted at the cursor.
                        etUserName.getText().replace(etUserName.getSelectionStart(), etUserName.getSelectionEnd(), text);
                    }

                    @Override
                    public void onBackspace() {
                        // Backspace removes the selected range when there is one, otherwise the
                        // single character before the cursor; with the cursor at position 0
                        // nothing happens.
                        Editable text = etUserName.getText();
                        int start = etUserName.getSelectionStart();
                        int end = etUserName.getSelectionEnd();
                        if (start != end) {
                            text.delete(start, end);
                        } else if (start > 0) {
                            text.delete(start - 1, start);
                        }
                    }
                }));
    }

    private void login() {
        String userName = etUserName.getText().toString().trim();
        // The user name is trimmed but the password is sent exactly as typed, so leading or
        // trailing spaces count as part of it.
        String password = etUserPwd.getText().toString();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.enter_password, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled until fail re-enables it or the activity finishes, so repeated
        // taps cannot start parallel logins.
        btnLogin.setEnabled(false);
        btnLogin.setText(R.string.login_loading);
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("password", password);
        post("Supermarket/login", params, this::onLoginReply);
    }

    private void onLoginReply(JSONObject root, String body) {
        // post has already checked the success status; this additionally requires a non-empty
        // token before anything is stored.
        LoginBase loginBase = new Gson().fromJson(body, LoginBase.class);
        if (loginBase.getData() == null || loginBase.getData().getUserinfo() == null
                || TextUtils.isEmpty(loginBase.getData().getUserinfo().getToken())) {
            fail(getString(R.string.login_data_error));
            return;
        }
        // The token is stored first: the shop request sends it.
        UserUtils.getInstance().setLoginBase(this, loginBase);
        // The welcome text is taken from the login reply now, because the shop reply that follows
        // carries its own msg.
        String welcome = ApiMessageUtils.localize(this, root.optString("msg"));
        post("Supermarket/shopData", new HashMap<>(), (shopRoot, shopBody) -> {
            ShopDataBean shopDataBean = new Gson().fromJson(shopBody, ShopDataBean.class);
            if (shopDataBean.getData() == null || shopDataBean.getData().isEmpty()) {
                // With no shop the stored login is cleared again, so the cashier is not left half
                // signed in.
                UserUtils.getInstance().clearCashierSession(this);
                fail(getString(R.string.login_no_shop));
                return;
            }
            // MainActivity reads the first shop of this list on start, which is why an empty list
            // is refused above.
            UserUtils.getInstance().setShopDataBean(this, shopDataBean);
            if (!TextUtils.isEmpty(welcome)) {
                Toast.makeText(this, welcome, Toast.LENGTH_SHORT).show();
            }
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }

    /**
     * Receives replies that post has already parsed and confirmed as successful; root is the
     * parsed object and body the raw text for Gson.
     */
    private interface Reply {
        void onReply(JSONObject root, String body);
    }

    /** Posts a form; a reply that is not a success shows its message, or the matching login error. */
    private void post(String path, Map<String, String> params, Reply reply) {
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + path, params, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String responseData) {
                // The HTTP callback may arrive off the main thread, so all parsing and UI work is
                // moved to the UI thread.
                runOnUiThread(() -> {
                    if (TextUtils.isEmpty(responseData)) {
                        fail(getString(R.string.login_empty_response));
                        return;
                    }
                    JSONObject root;
                    try {
                        root = new JSONObject(responseData);
                    } catch (JSONException e) {
                        fail(getString(R.string.login_data_error));
                        return;
                    }
                    if (ApiMessageUtils.isPosApiSuccess(root)) {
                        reply.onReply(root, responseData);
                        return;
                    }
                    // A rejected reply shows the server's msg, localized, or a generic data error
                    // when msg is absent.
                    String msg = root.optString("msg");
                    fail(TextUtils.isEmpty(msg) ? getString(R.string.login_data_error) : ApiMessageUtils.localize(LoginActivity.this, msg));
                });
            }

            @Override
            public void onFailure(IOException e) {
                runOnUiThread(() -> fail(getString(R.string.login_network_error)));
            }
        });
    }

    private void fail(String message) {
        // Once the activity is finishing there is no login form left to restore, so late replies
        // are ignored.
        if (isFinishing()) {
            return;
        }
        btnLogin.setEnabled(true);
        btnLogin.setText(R.string.login);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
