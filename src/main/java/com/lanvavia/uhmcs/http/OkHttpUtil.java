package com.lanvavia.uhmcs.http;

import com.lanvavia.uhmcs.bean.LoginBase;
import com.lanvavia.uhmcs.utils.UserUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous requests to the backend. Callbacks run off the UI thread; every reply and transport
 * failure is reported to {@link BackendReachability}.
 */
public class OkHttpUtil {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    public interface OkHttpCallback {
        void onSuccess(String responseData);

        void onFailure(IOException e);
    }

    public static void getAsync(String url, OkHttpCallback callback) {
        enqueue(new Request.Builder().url(url), callback);
    }

    public static void postFormAsync(String url, Map<String, String> params, OkHttpCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        enqueue(new Request.Builder().url(url).post(form.build()), callback);
    }

    /** Sends the signed-in cashier's token with every request. */
    private static void enqueue(Request.Builder request, OkHttpCallback callback) {
        LoginBase loginBase = UserUtils.getInstance().getLoginBase();
        if (loginBase != null && loginBase.getData() != null && loginBase.getData().getUserinfo() != null
                && loginBase.getData().getUserinfo().getToken() != null) {
            request.header("token", loginBase.getData().getUserinfo().getToken());
        }
        CLIENT.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                BackendReachability.getInstance().reportTransportFailure(e);
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP Error: " + r.code());
                    }
                    String body = r.body() == null ? "" : r.body().string();
                    BackendReachability.getInstance().reportTransportSuccess();
                    callback.onSuccess(body);
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }
}
