// Stand-in for the platform's class kd.bos.metadata.entity.EntityItem.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

import java.util.Map;

/** One item of the designer's entitymeta Items, read from its map (Id, Key, Name, ParentId, _Type_ ...). */
public class EntityItem<T> {
    public final Map<String, Object> item;

    public EntityItem(Map<String, Object> item) {
        this.item = item;
    }

    public String str(String key) {
        Object value = item.get(key);
        return value == null ? null : value.toString();
    }

    public String getId() {
        return str("Id");
    }

    public String getKey() {
        return str("Key");
    }

    public String getParentId() {
        return str("ParentId");
    }

    public String getType() {
        return str("_Type_");
    }

    @SuppressWarnings("unchecked")
    public LocaleString getName() {
        Object name = item.get("Name");
        return name == null ? null : name instanceof Map ? LocaleString.fromMap((Map<String, String>) name) : new LocaleString(name.toString());
    }
}
