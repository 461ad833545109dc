// Stand-in for the platform's class kd.bos.metadata.devportal.AppReader.
package kd.bos.metadata.devportal;

import com.alibaba.fastjson.JSONObject;
import standin.Platform;

public class AppReader {
    /** The number of record apps.<appId>; null when there is none. */
    public static String getAppNumberById(String appId) {
        JSONObject app = appId == null ? null : Platform.group("apps").getJSONObject(appId);
        return app == null ? null : app.getString("number");
    }
}
