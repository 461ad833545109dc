// Stand-in for the platform's class kd.bos.servicehelper.devportal.AppMetaServiceHelper.
package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSONObject;
import kd.bos.metadata.devportal.AppMetadata;
import standin.Journal;
import standin.Platform;

import java.util.HashMap;
import java.util.Map;

public class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataById(String appId) {
        JSONObject app = Platform.group("apps").getJSONObject(appId);
        return new AppMetadata(appId, app == null ? new JSONObject() : app);
    }

    /** Stores the app (its menus) and answers success. */
    public static Map<String, Object> save(AppMetadata app) {
        Platform.group("apps").put(app.getId(), app.getRecord());
        Journal.add("appMeta", "save", app.getId(), app.getRecord().get("menus"));
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }
}
