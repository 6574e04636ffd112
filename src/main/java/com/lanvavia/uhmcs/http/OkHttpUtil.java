/*
 * Sends backend requests through one shared OkHttpClient, either queued with a callback or run
 * synchronously. The queued paths add the signed-in token header; the synchronous postForm adds
 * only the headers it is given. Both paths turn a non-2xx status into an IOException reading "HTTP
 * Error: " plus the code. Both report each outcome to BackendReachability before returning the
 * body as a string, and both drop null-valued parameters and headers.
 */
package com.lanvavia.uhmcs.http;

import android.content.Context;

import com.lanvavia.uhmcs.bean.LoginBase;
import com.lanvavia.uhmcs.utils.UserUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous requests to the backend. Callbacks run off the UI thread; every reply and transport
 * failure is reported to {@link BackendReachability}.
 */
public class OkHttpUtil {

    /**
     * One client is shared by every request, so OkHttp can reuse its connections. A connect waits
     * up to 12 seconds and each read up to 20. No interceptor is added here, so exceptions reach
     * callers as OkHttp raises them.
     */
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
        enqueue(new Request.Builder().url(url).post(form(params)), callback);
    }

    /** Forms used by the popups; the reply still comes off the UI thread, and callers hop back themselves. */
    public static void postFormAsync(String url, Map<String, String> params, Context context, OkHttpCallback callback) {
        // The context is ignored; this behaves exactly like the three-argument form.
        postFormAsync(url, params, callback);
    }

    public static void postFormAsync(String url, Map<String, String> params, Context context, OkHttpCallback callback,
                                     boolean flag) {
        // Both the context and the flag are ignored.
        postFormAsync(url, params, callback);
    }

    /** A JSON body with extra headers (such as the token). */
    public static void postJsonAsync(String url, Map<String, String> headers, String json, OkHttpCallback callback) {
        Request.Builder request = new Request.Builder().url(url)
                .post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8")));
        // Null-valued headers are skipped. header replaces any value of the same name, and enqueue
        // sets token afterwards, so a token entry passed here is replaced whenever a signed-in
        // token exists.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                request.header(header.getKey(), header.getValue());
            }
        }
        enqueue(request, callback);
    }

    /** Synchronous form POST without a token; call off the UI thread. Returns the reply body. */
    public static String postForm(String url, Map<String, String> params) throws IOException {
        // No token header is added here, unlike the queued methods that go through enqueue.
        return execute(new Request.Builder().url(url).post(form(params)));
    }

    /** Synchronous form POST with the given headers; call off the UI thread. */
    public static String postForm(String url, Map<String, String> headers, Map<String, String> params) throws IOException {
        Request.Builder request = new Request.Builder().url(url).post(form(params));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                request.header(header.getKey(), header.getValue());
            }
        }
        return execute(request);
    }

    private static FormBody form(Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are dropped, so a map of a = "1" and b = null posts only a=1; empty
            // strings are still sent.
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        return form.build();
    }

    private static String execute(Request.Builder request) throws IOException {
        try (Response r = CLIENT.newCall(request.build()).execute()) {
            // The status error is thrown inside the try, so it is caught below and reported as a
            // transport failure too. For example, a 500 reply is reported as "HTTP Error: 500" and
            // then rethrown to the caller.
            if (!r.isSuccessful()) {
                throw new IOException("HTTP Error: " + r.code());
            }
            String body = r.body() == null ? "" : r.body().string();
            // Success is reported only after the whole body has been read; if reading fails, the
            // catch reports a failure instead.
            BackendReachability.getInstance().reportTransportSuccess();
            return body;
        } catch (IOException e) {
            BackendReachability.getInstance().reportTransportFailure(e);
            throw e;
        }
    }

    /** Sends the signed-in cashier's token with every request. */
    private static void enqueue(Request.Builder request, OkHttpCallback callback) {
        // The token header is set only when data, userinfo and token are all non-null; otherwise
        // the request goes out without it.
        LoginBase loginBase = UserUtils.getInstance().getLoginBase();
        if (loginBase != null && loginBase.getData() != null && loginBase.getData().getUserinfo() != null
                && loginBase.getData().getUserinfo().getToken() != null) {
            request.header("token", loginBase.getData().getUserinfo().getToken());
        }
        CLIENT.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reachability is updated before the caller's callback runs, so the callback
                // already sees the new state.
                BackendReachability.getInstance().reportTransportFailure(e);
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including a status error
                // or a failed body read.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP Error: " + r.code());
                    }
                    String body = r.body() == null ? "" : r.body().string();
                    BackendReachability.getInstance().reportTransportSuccess();
                    callback.onSuccess(body);
                } catch (IOException e) {
                    // Routes HTTP errors and body-read failures through the same reporting and
                    // callback as transport failures, so callers handle a single failure path.
                    onFailure(call, e);
                }
            }
        });
    }
}
