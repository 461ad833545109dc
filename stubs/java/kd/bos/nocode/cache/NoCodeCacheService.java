// Stand-in for the platform's class kd.bos.nocode.cache.NoCodeCacheService.
package kd.bos.nocode.cache;

import standin.Journal;
import standin.Platform;

/** The cache entries are the records of group "cache"; the timeout is journalled, not run. */
public final class NoCodeCacheService {
    private static final NoCodeCacheService INSTANCE = new NoCodeCacheService();

    private NoCodeCacheService() {
    }

    public static NoCodeCacheService getInstance() {
        return INSTANCE;
    }

    public String get(String key) {
        return Platform.group("cache").getString(key);
    }

    public void put(String key, String value, int timeout) {
        Platform.group("cache").put(key, value);
        Journal.add("cache", "put", key, value, timeout);
    }
}
