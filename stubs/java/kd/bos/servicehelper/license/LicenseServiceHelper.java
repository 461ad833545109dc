// Stand-in for the platform's class kd.bos.servicehelper.license.LicenseServiceHelper.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkUserInGroup(long userId, Long groupId) {
        // Both arguments are ignored, so every user gets the same default result and no license
        // check is made.
        return new LicenseCheckResult();
    }
}
