/*
 * The host's part: on a device every installed package is signed, and asking the package manager
 * for GET_SIGNATURES gives its certificate. Robolectric installs the app unsigned; this shadow
 * gives a package that has none one fixed stand-in certificate (the licence manager hashes it into
 * the hardware id).
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignedPackageManager extends ShadowApplicationPackageManager {
    static final Signature CERTIFICATE = new Signature("3082010a0282010100c0ffee");

    @Override
    @Implementation
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo pi = super.getPackageInfo(packageName, flags);
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && pi.signatures == null) {
            pi.signatures = new Signature[] {CERTIFICATE};
        }
        return pi;
    }
}
