// Stand-in for the platform's class kd.bos.license.api.LicenseCheckResult.
package kd.bos.license.api;

/** The stand-in has no licence key, so every check answers no licence. */
public class LicenseCheckResult {
    public boolean getHasLicense() {
        return false;
    }
}
