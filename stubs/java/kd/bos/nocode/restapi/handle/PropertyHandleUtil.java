// Stand-in for the platform's class kd.bos.nocode.restapi.handle.PropertyHandleUtil.
package kd.bos.nocode.restapi.handle;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PropertyHandleUtil {
    /** The named properties of the object, keyed by name. */
    public static Map<String, Object> toMap(String pkId, String formId, String prefix, DynamicObject obj, Set<String> properties, boolean flag) {
        Map<String, Object> map = new TreeMap<>();
        for (String property : properties) {
            map.put(property, obj.get(property));
        }
        return map;
    }
}
