/*
 * Stand-in for UpdateAppUtils' UiConfig (library not served here): the texts the app sets.
 */
package model;

public class UiConfig {

    private CharSequence downloadingBtnText;
    private String uiType;

    public CharSequence getDownloadingBtnText() {
        return downloadingBtnText;
    }

    public void setDownloadingBtnText(CharSequence downloadingBtnText) {
        this.downloadingBtnText = downloadingBtnText;
    }

    /**
     * Stored only, with no getter, so nothing reads it; the library picks its dialog style from
     * it.
     */
    public void setUiType(String uiType) {
        this.uiType = uiType;
    }
}
