/*
 * Builds the hardware-bound account request. When LicenseManager.requestHardwareId delivers an ID,
 * it is appended to the stored query URL as a hardware parameter and posted through the owner with
 * the saved login callback.
 */
package app.license;

public class HardwareLicenseCallback implements LicenseManager.HardwareIdCallback {
    public final LicenseManager owner;
    public final LicenseManager.LoginCallback callback;
    /**
     * Must already contain a query string, since only "&hardware=" is appended.
     */
    public final String url;

    public HardwareLicenseCallback(LicenseManager owner, String url, LicenseManager.LoginCallback callback) {
        this.owner = owner;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onHardwareId(String hardwareId) {
        // The ID is not URL-encoded; when it comes from requestHardwareId it is 16 lowercase hex
        // characters and needs none.
        String url2 = url + "&hardware=" + hardwareId;
            owner.postAccountRequest(url2, callback);
    }
}
