/*
 * Stand-in for UpdateAppUtils' UpdateConfig (library not served here): the settings the app sets,
 * and those the stand-in's update() reads.
 */
package model;

public class UpdateConfig {

    /**
     * alwaysShow, alwaysShowDownLoadDialog and serverVersionName have setters but no getters, so
     * nothing outside this class can read them, whereas the library acts on these settings.
     */
    private boolean alwaysShow;
    private boolean alwaysShowDownLoadDialog;
    private boolean force;
    private String apkSaveName;
    private String apkSavePath;
    private boolean showNotification = true;
    private boolean showDownloadingToast = true;
    private String serverVersionName;

    public void setAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
    }

    public void setAlwaysShowDownLoadDialog(boolean alwaysShowDownLoadDialog) {
        this.alwaysShowDownLoadDialog = alwaysShowDownLoadDialog;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getApkSaveName() {
        return apkSaveName;
    }

    public void setApkSaveName(String apkSaveName) {
        this.apkSaveName = apkSaveName;
    }

    public String getApkSavePath() {
        return apkSavePath;
    }

    public void setApkSavePath(String apkSavePath) {
        this.apkSavePath = apkSavePath;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public boolean isShowDownloadingToast() {
        return showDownloadingToast;
    }

    public void setShowDownloadingToast(boolean showDownloadingToast) {
        this.showDownloadingToast = showDownloadingToast;
    }

    public void setServerVersionName(String serverVersionName) {
        this.serverVersionName = serverVersionName;
    }
}
