/*
 * Stand-in for the UpdateAppUtils library (not served here), with the members the app calls:
 * update() shows a dialog with the update's title and content; its button downloads apkUrl to
 * apkSavePath/apkSaveName.apk, showing the progress on the button, then hands the file to the
 * package installer through the app's FileProvider (authority <package>.fileprovider).
 */
package update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import model.UiConfig;
import model.UpdateConfig;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateAppUtils {

    private static final UpdateAppUtils INSTANCE = new UpdateAppUtils();
    private static Context context;

    private final Handler main = new Handler(Looper.getMainLooper());
    private String apkUrl;
    private UpdateConfig updateConfig = new UpdateConfig();
    private UiConfig uiConfig = new UiConfig();
    private CharSequence updateTitle;
    private CharSequence updateContent;

    /** Keeps the context that shows the dialog; an Activity is needed for it. */
    public static void init(Context context) {
        UpdateAppUtils.context = context;
    }

    public static UpdateAppUtils getInstance() {
        return INSTANCE;
    }

    public UpdateAppUtils apkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public UpdateAppUtils updateConfig(UpdateConfig updateConfig) {
        this.updateConfig = updateConfig;
        return this;
    }

    public UpdateAppUtils uiConfig(UiConfig uiConfig) {
        this.uiConfig = uiConfig;
        return this;
    }

    public UpdateAppUtils updateTitle(CharSequence updateTitle) {
        this.updateTitle = updateTitle;
        return this;
    }

    public UpdateAppUtils updateContent(CharSequence updateContent) {
        this.updateContent = updateContent;
        return this;
    }

    /**
     * Of UpdateConfig and UiConfig this stub reads only the force flag, the downloading-toast
     * flag, the save path and name, and the downloading button text, so any other option set on
     * them has no effect here, unlike in the library.
     */
    public void update() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(updateTitle)
                .setMessage(updateContent)
                .setCancelable(!updateConfig.isForce())
                .setPositiveButton(android.R.string.ok, null);
        if (!updateConfig.isForce()) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        AlertDialog dialog = builder.show();
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Set here rather than in the builder so that the dialog stays open while downloading.
        button.setOnClickListener(v -> download(dialog, button));
    }

    private void download(AlertDialog dialog, Button button) {
        button.setEnabled(false);
        if (updateConfig.isShowDownloadingToast()) {
            Toast.makeText(context, uiConfig.getDownloadingBtnText(), Toast.LENGTH_SHORT).show();
        }
        File apk = new File(updateConfig.getApkSavePath(), updateConfig.getApkSaveName() + ".apk");
        new Thread(() -> {
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(apkUrl).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("HTTP Error: " + response.code());
                }
                long total = response.body().contentLength();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        main.post(() -> button.setText(uiConfig.getDownloadingBtnText() + " " + percent + "%"));
                    }
                }
                main.post(() -> {
                    dialog.dismiss();
                    install(apk);
                });
            } catch (IOException e) {
                main.post(() -> {
                    button.setEnabled(true);
                    button.setText(android.R.string.ok);
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }, "apk-download").start();
    }

    private static void install(File apk) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
