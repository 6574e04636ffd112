/*
 * Loads the list of app releases for retail_pos from the POS server, shows them in a dialog, and
 * lets the user download and install a chosen version. show builds and displays the dialog with a
 * spinner, then starts an async GET; both callbacks switch to the UI thread, where bindReleases
 * parses the JSON and fills a ReleaseAdapter or shows the empty or error text. Tapping a row opens
 * confirmDownload, whose positive button closes the list dialog and calls startDownload, which
 * configures UpdateAppUtils with the release URL and a cache directory. The Activity, the Dialog
 * and the views found in show are captured by the callbacks and listeners and shared by every
 * later step.
 */
package com.lanvavia.uhmcs.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.AppReleaseBean;
import com.lanvavia.uhmcs.bean.AppReleaseListResponse;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.Utilis;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import model.UiConfig;
import model.UpdateConfig;

import update.UpdateAppUtils;

public final class AppReleaseDialog {

    /**
     * Only static entry points exist, so instances are never created.
     */
    private AppReleaseDialog() {
    }

    public static void show(final Activity activity) {
        // Showing a dialog on a finishing Activity is skipped because the window could not be
        // attached.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_app_release, null);
        final TextView tvCurrentVersion = view.findViewById(R.id.tvCurrentVersion);
        final ProgressBar progressLoading = view.findViewById(R.id.progressLoading);
        final TextView tvEmpty = view.findViewById(R.id.tvEmpty);
        final ListView lvReleases = view.findViewById(R.id.lvReleases);
        final String currentVersion = Utilis.getVersionName(activity);
        tvCurrentVersion.setText(activity.getString(R.string.app_update_current, currentVersion));
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog takes 72% of the screen width, so a 1080-pixel-wide display gives a
            // 777-pixel window, with the height wrapping its content.
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.72f);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        view.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        // The dialog is visible with the loading spinner before the request starts, so the user
        // sees progress while the network call runs.
        dialog.show();
        String url = POSApiSerview.POS_URL + "public/v1/app-releases?app=retail_pos";
        OkHttpUtil.getAsync(url, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(final String responseData) {
                // Views are touched only on the UI thread, so the parsed result is posted through
                // runOnUiThread instead of being bound inside the callback.
                activity.runOnUiThread(() ->
                        bindReleases(activity, dialog, responseData, currentVersion,
                                progressLoading, tvEmpty, lvReleases));
            }

            @Override
            public void onFailure(final IOException e) {
                activity.runOnUiThread(() -> {
                    progressLoading.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                    // The spinner is replaced by the empty-state text, which here carries the
                    // exception message in place of the no-releases wording.
                    tvEmpty.setText(activity.getString(R.string.app_update_failed, e.getMessage()));
                });
            }
        });
    }

    /**
     * Hides the spinner, then shows the empty text when no release with a download URL survives
     * parsing, or shows the list otherwise; the click handler reads the same list object that
     * backs the adapter, so positions line up.
     */
    private static void bindReleases(Activity activity, Dialog dialog, String responseData, String currentVersion,
                                     ProgressBar progressLoading, TextView tvEmpty, ListView lvReleases) {
        progressLoading.setVisibility(View.GONE);
        List<AppReleaseBean> releases = parseReleases(responseData);
        if (releases.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            lvReleases.setVisibility(View.GONE);
            return;
        }
        tvEmpty.setVisibility(View.GONE);
        lvReleases.setVisibility(View.VISIBLE);
        ReleaseAdapter adapter = new ReleaseAdapter(activity, releases, currentVersion);
        lvReleases.setAdapter(adapter);
        lvReleases.setOnItemClickListener((parent, view, position, id) -> {
            AppReleaseBean bean = releases.get(position);
            // parseReleases already drops rows without a URL, so this second check only matters if
            // the list changes later.
            if (bean == null || TextUtils.isEmpty(bean.download_url)) {
                Toast.makeText(activity, R.string.app_update_no_url, Toast.LENGTH_LONG).show();
                return;
            }
            confirmDownload(activity, dialog, bean);
        });
    }

    /**
     * Returns an empty list, never null, for empty input, malformed JSON, a missing data or
     * releases node, or a non-zero code. This endpoint treats code 0 as success, unlike
     * isPosApiSuccess, which expects 1.
     */
    private static List<AppReleaseBean> parseReleases(String json) {
        List<AppReleaseBean> result = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return result;
        }
        try {
            AppReleaseListResponse response = new Gson().fromJson(json, AppReleaseListResponse.class);
            if (response == null || response.data == null || response.data.releases == null || response.code != 0) {
                return result;
            }
            for (AppReleaseBean bean : response.data.releases) {
                if (bean != null && !TextUtils.isEmpty(bean.download_url)) {
                    result.add(bean);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * The list dialog stays open if the user cancels, so another release can be picked; it is
     * closed only once the download is confirmed.
     */
    private static void confirmDownload(Activity activity, Dialog dialog, AppReleaseBean bean) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_update_title)
                .setMessage(activity.getString(R.string.app_update_confirm, bean.version_name))
                .setPositiveButton(R.string.app_update_download, (confirm, which) -> {
                    dialog.dismiss();
                    startDownload(activity, bean);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void startDownload(Activity activity, AppReleaseBean bean) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
        String dateStr = sdf.format(new Date());
        // The timestamp uses the pattern yyyy-MM-dd_HH-mm-ss, so two downloads of the same version
        // made at least a second apart get different file names.
        String fileName = "posvox-retail-" + bean.version_name + "-" + dateStr;

        // UpdateAppUtils.init runs before getInstance is used below.
        UpdateAppUtils.init(activity);

        final UpdateConfig updateConfig = new UpdateConfig();
        updateConfig.setAlwaysShow(true);
        updateConfig.setAlwaysShowDownLoadDialog(true);
        updateConfig.setForce(false);
        updateConfig.setApkSaveName(fileName);
        updateConfig.setApkSavePath(resolveApkSaveDir(activity).getAbsolutePath());
        updateConfig.isShowNotification();
        updateConfig.setShowDownloadingToast(true);
        updateConfig.setServerVersionName(bean.version_name);

        UiConfig uiConfig = new UiConfig();
        uiConfig.setDownloadingBtnText(activity.getString(R.string.app_update_downloading));
        uiConfig.setUiType("PLENTIFUL");

        // An empty changelog is replaced by a default string, so the download dialog never shows
        // blank content.
        String changelog = TextUtils.isEmpty(bean.changelog)
                ? activity.getString(R.string.app_update_changelog_default)
                : bean.changelog;
        String updateTitle = activity.getString(R.string.app_update_download_title, bean.version_name);

        UpdateAppUtils.getInstance()
                .apkUrl(bean.download_url)
                .updateConfig(updateConfig)
                .uiConfig(uiConfig)
                .updateTitle(updateTitle)
                .updateContent(changelog)
                .update();
    }

    /**
     * Prefers the external cache directory and falls back to the internal cache when external
     * storage is unavailable, then ensures the apk_update subfolder exists.
     */
    private static File resolveApkSaveDir(Activity activity) {
        File dir = activity.getExternalCacheDir();
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        File updateDir = new File(dir, "apk_update");
        if (!updateDir.exists()) {
            updateDir.mkdirs();
        }
        return updateDir;
    }

    /**
     * Renders one row per release and marks the row matching the installed build; the installed
     * version code is read once per adapter.
     */
    private static final class ReleaseAdapter extends BaseAdapter {
        private final Activity activity;
        private final List<AppReleaseBean> items;
        private final String currentVersion;
        private final int currentVersionCode;

        ReleaseAdapter(Activity activity, List<AppReleaseBean> items, String currentVersion) {
            this.activity = activity;
            this.items = items;
            this.currentVersion = currentVersion;
            this.currentVersionCode = readVersionCode(activity);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AppReleaseBean getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id comes from the release's own id field, not from its position.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so every visibility below is set explicitly in both
            // branches to clear state left by a previous row.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_app_release, parent, false);
            }
            AppReleaseBean item = getItem(position);
            TextView tvVersionName = convertView.findViewById(R.id.tvVersionName);
            TextView tvVersionMeta = convertView.findViewById(R.id.tvVersionMeta);
            TextView tvChangelog = convertView.findViewById(R.id.tvChangelog);
            TextView tvBadgeRecommended = convertView.findViewById(R.id.tvBadgeRecommended);
            TextView tvBadgeCurrent = convertView.findViewById(R.id.tvBadgeCurrent);

            tvVersionName.setText(item.version_name);
            tvVersionMeta.setText(activity.getString(
                    R.string.app_update_meta,
                    item.version_code,
                    formatSize(item.file_size)));

            boolean isCurrent = isCurrentVersion(item);
            // The recommended badge is hidden on the installed release, so a row never shows both
            // badges.
            tvBadgeRecommended.setVisibility(item.is_recommended && !isCurrent
                    ? View.VISIBLE : View.GONE);
            tvBadgeCurrent.setVisibility(isCurrent ? View.VISIBLE : View.GONE);

            if (!TextUtils.isEmpty(item.changelog)) {
                tvChangelog.setVisibility(View.VISIBLE);
                tvChangelog.setText(item.changelog);
            } else {
                tvChangelog.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Compares version codes when both are positive; otherwise it falls back to a
         * case-insensitive name match. With a current code of 0 and a current name of "2.3.1", an
         * item named "2.3.1" is marked current.
         */
        private boolean isCurrentVersion(AppReleaseBean item) {
            if (item.version_code > 0 && currentVersionCode > 0) {
                return item.version_code == currentVersionCode;
            }
            return !TextUtils.isEmpty(currentVersion)
                    && currentVersion.equalsIgnoreCase(item.version_name);
        }

        private static int readVersionCode(Activity activity) {
            try {
                return activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0)
                        .versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // A zero code makes isCurrentVersion fall back to comparing names.
                return 0;
            }
        }

        /**
         * Zero or negative sizes show a dash. Below 1 MiB the value is shown in KB, so 1536 gives
         * "1.5 KB"; otherwise it is shown in MB, so 3145728 gives "3.00 MB".
         */
        private static String formatSize(long bytes) {
            if (bytes <= 0) {
                return "—";
            }
            if (bytes < 1024 * 1024) {
                return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024f);
            }
            return String.format(Locale.getDefault(), "%.2f MB", bytes / (1024f * 1024f));
        }
    }
}
