// Stand-in for the platform's class kd.bos.servicehelper.devportal.BizAppServiceHelp.
package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSONObject;
import standin.Platform;

import java.util.Map;

public class BizAppServiceHelp {
    /** The id of the app record with this number; null when there is none. */
    public static String getAppIdByAppNumber(String appNumber) {
        for (Map.Entry<String, Object> app : Platform.group("apps").entrySet()) {
            if (appNumber.equals(((JSONObject) app.getValue()).getString("number"))) {
                return app.getKey();
            }
        }
        return null;
    }
}
