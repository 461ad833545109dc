// Stand-in for the platform's class kd.bos.metadata.entity.commonfield.Field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

import java.util.Map;

public class Field<T> extends EntityItem<T> {
    public Field(Map<String, Object> item) {
        super(item);
    }

    /** The column: FieldName, else the key. */
    public String getFieldName() {
        String name = str("FieldName");
        return name == null ? getKey() : name;
    }

    public String getTableName(Entity<?, ?> entity) {
        return entity.getTableName();
    }
}
