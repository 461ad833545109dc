// Stand-in for the platform's class kd.bos.entity.cache.AppCache.
package kd.bos.entity.cache;

import com.alibaba.fastjson.JSONObject;
import standin.Journal;
import standin.Platform;

/** An app's cache: record "appCache".<appKey>. */
public class AppCache {
    private final String appKey;

    private AppCache(String appKey) {
        this.appKey = appKey;
    }

    public static AppCache get(String appKey) {
        return new AppCache(appKey);
    }

    public void put(String key, String value) {
        ((JSONObject) Platform.group("appCache").computeIfAbsent(appKey, k -> new JSONObject())).put(key, value);
        Journal.add("appCache", appKey, key, value);
    }
}
