// Stand-in for the platform's class kd.bos.nocode.util.NoCodeTemplateUtil.
package kd.bos.nocode.util;

import com.alibaba.fastjson.JSONObject;
import standin.Platform;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class NoCodeTemplateUtil {
    /** The ids of the template apps: records "apps".<id> with a "template" kind ("form", "app", ...). */
    public static Set<String> queryTemplateAppIds() {
        Set<String> ids = new TreeSet<>();
        for (Map.Entry<String, Object> app : Platform.group("apps").entrySet()) {
            if (((JSONObject) app.getValue()).getString("template") != null) {
                ids.add(app.getKey());
            }
        }
        return ids;
    }

    /** The template app that form templates go into (template kind "form"); null when there is none. */
    public static String queryFormTemplateAppId() {
        for (Map.Entry<String, Object> app : Platform.group("apps").entrySet()) {
            if ("form".equals(((JSONObject) app.getValue()).getString("template"))) {
                return app.getKey();
            }
        }
        return null;
    }
}
