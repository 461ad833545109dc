// Stand-in for the platform's class kd.bos.dataentity.entity.DynamicObject: one row of an entity, properties matched case-insensitively.
package kd.bos.dataentity.entity;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The values by lower-case property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String property) {
        return values.get(property.toLowerCase());
    }

    public void set(String property, Object value) {
        values.put(property.toLowerCase(), value);
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public Object getPkValue() {
        return get("id");
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
