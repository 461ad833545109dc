// Stand-in for the platform's class kd.bos.metadata.entity.EntryEntity.
package kd.bos.metadata.entity;

import java.util.Map;

public class EntryEntity extends Entity<Object, Object> {
    public EntryEntity(Map<String, Object> item) {
        super(item);
    }
}
