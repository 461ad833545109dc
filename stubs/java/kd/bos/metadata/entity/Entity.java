// Stand-in for the platform's class kd.bos.metadata.entity.Entity.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Entity<A, B> extends EntityItem<A> {
    private final List<EntityItem<?>> items = new ArrayList<>();
    EntityMetadata owner;

    public Entity(Map<String, Object> item) {
        super(item);
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The table the entity's fields are stored in: its TableName, else its key. */
    public String getTableName() {
        String table = str("TableName");
        return table == null ? getKey() : table;
    }

    public MainEntityType buildDataEntityType() {
        return new MainEntityType(owner);
    }
}
