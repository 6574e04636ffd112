/*
 * A full-screen chat popup lets a POS user ask an AI backend questions by typing or by recording a
 * short voice clip, and shows each answer and the remaining daily quota. The constructor builds
 * the view, wires the buttons and requests the status endpoint at once; that reply decides whether
 * voice is offered. Typed text goes to askJson, and voice goes through startRecording, then
 * stopRecording(true), then askJson with the base64 clip. Both paths end in handleAsk, which
 * appends the answer. The shared busy and recording flags allow one request or one recording at a
 * time and gate the voice button.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.UserUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosAIAssistantPopupWindow {

    private final Activity context;
    /**
     * Posts only the 15-second auto-stop; stopRecording clears every pending callback on this
     * handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PopupWindow popupWindow;
    private TextView statusTv;
    private TextView messagesTv;
    private ScrollView messagesScroll;
    private EditText inputEt;
    private TextView voiceBtn;

    private MediaRecorder recorder;
    private File audioFile;
    /**
     * True only between a successful recorder start and the next stopRecording call.
     */
    private boolean recording;
    /**
     * Set by askJson and cleared by the reply or failure handler, so a second question cannot
     * start while one is pending.
     */
    private boolean busy;
    /**
     * Comes only from the status reply and stays false until it arrives, so voice is refused
     * before then.
     */
    private boolean voiceEnabled;

    public PosAIAssistantPopupWindow(Activity context) {
        this.context = context;
        initPopup();
    }

    private void initPopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_pos_ai_assistant, null);
        DialogFitHelper.fitPopupRoot(view);
        // The popup is focusable, so it receives the back key; together with outside taps, that
        // dismisses it.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);
        // Back and outside taps dismiss without the close button, so the recorder is stopped here
        // too.
        popupWindow.setOnDismissListener(() -> stopRecording(false));
        view.setBackgroundColor(context.getColor(R.color.black60));

        // Runs after layout, because the view's width and height are still zero here; with a
        // full-width view, x works out as (1080 - 1080) / 2 = 0.
        view.post(() -> {
            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int x = (metrics.widthPixels - view.getWidth()) / 2;
            int y = (metrics.heightPixels - view.getHeight()) / 2;
            popupWindow.update(x, y, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        });

        statusTv = view.findViewById(R.id.status_tv);
        messagesTv = view.findViewById(R.id.messages_tv);
        messagesScroll = view.findViewById(R.id.messages_scroll);
        inputEt = view.findViewById(R.id.input_et);
        voiceBtn = view.findViewById(R.id.voice_btn);
        // The intro seeds the transcript, so appendLine places later lines below it after a blank
        // line.
        messagesTv.setText(context.getString(R.string.pos_ai_intro));

        view.findViewById(R.id.guanbi_btn).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.send_btn).setOnClickListener(v -> sendText());
        voiceBtn.setOnClickListener(v -> toggleVoice());
        // Each new instance queries status once, and the voice button's state waits on that reply.
        loadStatus();
    }

    public void show() {
        if (popupWindow.isShowing()) {
            return;
        }
        View parent = context.getWindow().getDecorView();
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    private void dismiss() {
        stopRecording(false);
        popupWindow.dismiss();
    }

    /**
     * A missing user, shop list or first element makes this return an empty string, which is still
     * sent as shop_id.
     */
    private String shopUid() {
        try {
            return UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * With no token available the map comes back empty and the request goes out without a token
     * header.
     */
    private Map<String, String> tokenHeaders() {
        Map<String, String> headers = new HashMap<>();
        try {
            String token = UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken();
            headers.put("token", token);
        } catch (Exception ignored) {
        }
        return headers;
    }

    private void loadStatus() {
        try {
            JSONObject body = new JSONObject();
            body.put("shop_id", shopUid());
            // Both callbacks switch to the UI thread before touching views.
            OkHttpUtil.postJsonAsync(POSApiSerview.POS_URL + "ai/status", tokenHeaders(), body.toString(),
                    new OkHttpUtil.OkHttpCallback() {
                        @Override
                        public void onSuccess(String result) {
                            context.runOnUiThread(() -> applyStatus(result));
                        }

                        @Override
                        public void onFailure(IOException e) {
                            context.runOnUiThread(() -> statusTv.setText(context.getString(R.string.pos_ai_unavailable)));
                        }
                    });
        } catch (Exception e) {
            // An error while building the body or starting the call marks the assistant
            // unavailable straight away.
            statusTv.setText(context.getString(R.string.pos_ai_unavailable));
        }
    }

    private void applyStatus(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // An unsuccessful status disables only the voice button; typed questions can still be
            // sent.
            if (!ApiMessageUtils.isPosApiSuccess(json)) {
                statusTv.setText(ApiMessageUtils.localize(context, json.optString("msg")));
                voiceBtn.setEnabled(false);
                return;
            }

            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                statusTv.setText(context.getString(R.string.pos_ai_unavailable));
                return;
            }

            // Missing fields default to closed, and daily_limit defaults to 50; for example,
            // remaining 12 with no limit shows 12 of 50.
            boolean available = data.optBoolean("available", false);
            voiceEnabled = data.optBoolean("voice_enabled", false);
            int remaining = data.optInt("remaining", 0);
            int limit = data.optInt("daily_limit", 50);
            if (!available) {
                statusTv.setText(context.getString(R.string.pos_ai_unavailable));
                voiceBtn.setEnabled(false);
                return;
            }

            statusTv.setText(context.getString(R.string.pos_ai_quota, remaining, limit));
            // The busy check stops a late status reply from re-enabling voice while a question is
            // pending.
            voiceBtn.setEnabled(voiceEnabled && !busy);
        } catch (Exception e) {
            statusTv.setText(context.getString(R.string.pos_ai_unavailable));
        }
    }

    private void sendText() {
        String text = inputEt.getText() == null ? "" : inputEt.getText().toString().trim();
        // Blank or whitespace-only input is dropped, and typed text waits while a request is
        // pending or a question is being recorded.
        if (TextUtils.isEmpty(text) || busy || recording) {
            return;
        }
        inputEt.setText("");
        appendLine(context.getString(R.string.pos_ai_you, text));
        askJson(text, null, null);
    }

    /**
     * While a request is pending, taps do nothing; while recording, a tap stops and sends the
     * clip; otherwise voice must be enabled and the microphone allowed.
     */
    private void toggleVoice() {
        if (busy) {
            return;
        }
        if (recording) {
            stopRecording(true);
            return;
        }
        if (!voiceEnabled) {
            appendLine(context.getString(R.string.pos_ai_voice_off));
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Recording starts only from a tap, so after granting the permission the user must tap
            // again.
            context.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1901);
            appendLine(context.getString(R.string.pos_ai_mic_denied));
            return;
        }
        startRecording();
    }

    private void startRecording() {
        try {
            // A fixed cache name means each clip replaces the last; the old file is removed before
            // recording.
            audioFile = new File(context.getCacheDir(), "pos_ai_voice.m4a");
            if (audioFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                audioFile.delete();
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recording = true;
            voiceBtn.setText(context.getString(R.string.pos_ai_voice_stop));
            // Caps a clip at 15 seconds and then sends it as if the user had tapped stop.
            handler.postDelayed(() -> {
                if (recording) {
                    stopRecording(true);
                }
            }, 15000L);
        } catch (Exception e) {
            appendLine(context.getString(R.string.pos_ai_mic_denied));
            // Releases a recorder that failed partway through setup and resets the button label;
            // nothing is sent.
            stopRecording(false);
        }
    }

    private void stopRecording(boolean send) {
        // Drops a pending auto-stop so it cannot cut short a later recording.
        handler.removeCallbacksAndMessages(null);
        // The recorder is cleared before stopping, so a repeat call finds none and only resets
        // state; the close button plus the dismiss listener makes exactly such a repeat call.
        MediaRecorder currentRecorder = recorder;
        recorder = null;
        recording = false;
        voiceBtn.setText(context.getString(R.string.pos_ai_voice));
        if (currentRecorder != null) {
            try {
                currentRecorder.stop();
            } catch (Exception e) {
                // stop fails when nothing valid was recorded; that clip is not sent.
                if (send) {
                    appendLine(context.getString(R.string.pos_ai_failed));
                }
                send = false;
            }
            try {
                currentRecorder.release();
            } catch (Exception ignored) {
            }
        }
        // The file from the last clip is sent only when send is still true after stopping.
        if (!send || audioFile == null || !audioFile.exists()) {
            return;
        }
        try {
            // The whole clip is read into memory, which the 15-second cap keeps small; NO_WRAP
            // keeps the base64 on one line inside the JSON.
            String base64 = Base64.encodeToString(readFile(audioFile), Base64.NO_WRAP);
            askJson(null, base64, "audio/mp4");
        } catch (Exception e) {
            appendLine(context.getString(R.string.pos_ai_failed));
        }
    }

    /**
     * A non-empty audioBase64 selects the voice endpoint; otherwise the text message is posted to
     * the text endpoint.
     */
    private void askJson(String message, String audioBase64, String mimeType) {
        busy = true;
        voiceBtn.setEnabled(false);
        try {
            JSONObject body = new JSONObject();
            body.put("shop_id", shopUid());
            String url;
            if (!TextUtils.isEmpty(audioBase64)) {
                body.put("audio_base64", audioBase64);
                body.put("mime_type", mimeType);
                url = POSApiSerview.POS_URL + "ai/ask-voice";
            } else {
                body.put("message", message);
                url = POSApiSerview.POS_URL + "ai/ask";
            }
            OkHttpUtil.postJsonAsync(url, tokenHeaders(), body.toString(), new OkHttpUtil.OkHttpCallback() {
                @Override
                public void onSuccess(String result) {
                    context.runOnUiThread(() -> handleAsk(result));
                }

                @Override
                public void onFailure(IOException e) {
                    context.runOnUiThread(() -> {
                        busy = false;
                        voiceBtn.setEnabled(voiceEnabled);
                        appendLine(context.getString(R.string.pos_ai_failed));
                    });
                }
            });
        } catch (Exception e) {
            busy = false;
            voiceBtn.setEnabled(voiceEnabled);
            appendLine(context.getString(R.string.pos_ai_failed));
        }
    }

    /**
     * busy is cleared before parsing, so a malformed reply still frees the controls.
     */
    private void handleAsk(String result) {
        busy = false;
        voiceBtn.setEnabled(voiceEnabled);
        try {
            JSONObject json = new JSONObject(result);
            if (!ApiMessageUtils.isPosApiSuccess(json)) {
                appendLine(ApiMessageUtils.localize(context, json.optString("msg")));
                return;
            }

            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                appendLine(context.getString(R.string.pos_ai_failed));
                return;
            }

            // For voice questions, the server's transcript is echoed as the user's line before the
            // answer.
            String transcript = data.optString("transcript", "").trim();
            if (!TextUtils.isEmpty(transcript)) {
                appendLine(context.getString(R.string.pos_ai_you, transcript));
            }

            String answer = data.optString("answer", "").trim();
            if (TextUtils.isEmpty(answer)) {
                answer = context.getString(R.string.pos_ai_empty);
            }

            // Each metric becomes a bullet line under the answer; for example, label Sales and
            // value 120 give "• Sales: 120".
            StringBuilder line = new StringBuilder(answer);
            JSONArray metrics = data.optJSONArray("metrics");
            if (metrics != null) {
                for (int i = 0; i < metrics.length(); i++) {
                    JSONObject metric = metrics.optJSONObject(i);
                    if (metric != null) {
                        line.append("\n• ")
                                .append(metric.optString("label"))
                                .append(": ")
                                .append(metric.optString("value"));
                    }
                }
            }
            appendLine(line.toString());

            // The -1 default keeps the quota line unchanged when the reply omits remaining, while
            // a real 0 still shows.
            int remaining = data.optInt("remaining", -1);
            int limit = data.optInt("daily_limit", 50);
            if (remaining >= 0) {
                statusTv.setText(context.getString(R.string.pos_ai_quota, remaining, limit));
            }
        } catch (Exception e) {
            appendLine(context.getString(R.string.pos_ai_failed));
        }
    }

    /**
     * Lines are separated by a blank line, and scrolling is posted so it runs after the text has
     * been laid out again.
     */
    private void appendLine(String line) {
        String current = messagesTv.getText() == null ? "" : messagesTv.getText().toString();
        if (TextUtils.isEmpty(current)) {
            messagesTv.setText(line);
        } else {
            messagesTv.setText(current + "\n\n" + line);
        }
        messagesScroll.post(() -> messagesScroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Reads until read returns -1 at end of stream, copying 4 KB chunks into a growing buffer.
     */
    private static byte[] readFile(File file) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(file);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = inputStream.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }
}
