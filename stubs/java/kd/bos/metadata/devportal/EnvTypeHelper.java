// Stand-in for the platform's class kd.bos.metadata.devportal.EnvTypeHelper.
package kd.bos.metadata.devportal;

import standin.Platform;

public class EnvTypeHelper {
    /** The setting "deploying": true while the platform is being upgraded. */
    public static boolean isDeploying() {
        return Boolean.TRUE.equals(Platform.setting("deploying"));
    }
}
