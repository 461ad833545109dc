// Stand-in for the platform's class kd.bos.cache.ThreadCache.
package kd.bos.cache;

import standin.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A per-thread cache: the first value loaded for a key is kept. A new run (new records) starts it empty. */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Object> RUN = new ThreadLocal<>();

    public static Object get(String key, Supplier<Object> loader) {
        if (RUN.get() != Platform.records()) {
            RUN.set(Platform.records());
            VALUES.get().clear();
        }
        // not computeIfAbsent: a loader may itself ask the cache (canSwitchFieldTypes loads the domain model)
        if (!VALUES.get().containsKey(key)) {
            Object value = loader.get();
            VALUES.get().put(key, value);
        }
        return VALUES.get().get(key);
    }
}
