// Stand-in for the platform's class kd.bos.nocode.constant.CommonConstants.
package kd.bos.nocode.constant;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import standin.Platform;

public final class CommonConstants {
    public static final Long LICENSE_NOCODE_GROUP_ID = 1L;

    private CommonConstants() {
    }

    /** The tag of the messages that the no-code apps send. */
    public static String getBosNocodeDesc() {
        return ResManager.loadKDString("无代码", "CommonConstants_0", "bos-nocode-common");
    }

    /** True for element types listed in the setting "nonImplElements". */
    public static boolean isNonImplElement(String elementTypeId) {
        Object ids = Platform.setting("nonImplElements");
        return ids instanceof List && ((List<?>) ids).contains(elementTypeId);
    }
}
