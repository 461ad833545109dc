// Stand-in for the platform's class kd.bos.isv.ISVService.
package kd.bos.isv;

import standin.Platform;

public class ISVService {
    /** The setting "isv": the developer's ISV id, blank when none is set. */
    public static Info getISVInfo() {
        return new Info((String) Platform.setting("isv"));
    }

    public record Info(String getId) {
    }
}
