// Stand-in for the platform's class kd.bos.metadata.entity.EntityMetadata.
package kd.bos.metadata.entity;

import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeRefBillField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The entity part of a form, built from its designer metadata (formmeta, entitymeta Items) by each item's _Type_. */
public class EntityMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final List<Entity<?, ?>> entitys = new ArrayList<>();
    private final Entity<?, ?> root;
    private final String dbRoute;
    private final String caption;

    @SuppressWarnings("unchecked")
    public EntityMetadata(Map<String, Object> meta) {
        Map<String, Object> formMeta = (Map<String, Object>) meta.get("formmeta");
        Map<String, Object> rootItem = new HashMap<>();
        rootItem.put("Id", formMeta.get("EntityId"));
        rootItem.put("Key", formMeta.get("Key"));
        List<Map<String, Object>> formItems = (List<Map<String, Object>>) formMeta.get("Items");
        dbRoute = formItems == null || formItems.isEmpty() ? null : (String) formItems.get(0).get("dbRoute");
        caption = meta.get("caption") == null ? String.valueOf(formMeta.get("Name")) : meta.get("caption").toString();
        Entity<?, ?> main = null;
        for (Map<String, Object> item : (List<Map<String, Object>>) ((Map<String, Object>) meta.get("entitymeta")).get("Items")) {
            EntityItem<?> built = build(item);
            if ("BillEntity".equals(built.getType())) {
                main = (Entity<?, ?>) built;
                continue;
            }
            items.add(built);
            if (built instanceof Entity) {
                entitys.add((Entity<?, ?>) built);
            }
        }
        root = main != null ? main : new Entity<>(rootItem);
        root.owner = this;
        entitys.add(0, root);
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                continue;
            }
            entitys.stream().filter(e -> e.getId() != null && e.getId().equals(item.getParentId())).findFirst().orElse(root).getItems().add(item);
            for (EntityItem<?> table : items) {
                if (table instanceof NoCodeRefBillTable && item instanceof NoCodeRefBillField && table.getId().equals(item.str("RefTableId"))) {
                    ((NoCodeRefBillField) item).refTableKey = table.getKey();
                    ((NoCodeRefBillTable) table).refBillKey = item.getKey();
                }
            }
        }
    }

    private static EntityItem<?> build(Map<String, Object> item) {
        String type = String.valueOf(item.get("_Type_"));
        if ("BillEntity".equals(type)) {
            return new Entity<>(item);
        } else if ("NoCodeRefBillTable".equals(type)) {
            return new NoCodeRefBillTable(item);
        } else if (type.endsWith("EntryEntity")) {
            return new EntryEntity(item);
        } else if (type.contains("RefBillField")) {
            return new NoCodeRefBillField(item);
        } else if (type.equals("NoCodeDateRangeField")) {
            return new NoCodeDateRangeField(item);
        } else if (type.contains("Attachment")) {
            return new NoCodeAttachmentField(item);
        } else if (type.contains("Decimal") || type.contains("Integer") || type.contains("Amount")) {
            return new DecimalField(item);
        } else if (type.contains("BillNo")) {
            return new BillNoField(item);
        } else if (type.contains("Basedata")) {
            return new BasedataField(item);
        }
        return new Field<>(item);
    }

    public Entity<?, ?> getRootEntity() {
        return root;
    }

    public String getCaption() {
        return caption;
    }

    /** The stand-in keeps no app id on the entity. */
    public void setBizappId(String bizappId) {
    }

    public String getDBRouteKey() {
        return dbRoute;
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public Field<?> getFieldByKey(String key) {
        return (Field<?>) items.stream().filter(i -> i instanceof Field && i.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    public EntryEntity getEntryById(String id) {
        return (EntryEntity) items.stream().filter(i -> i instanceof EntryEntity && id.equals(i.getId())).findFirst().orElse(null);
    }
}
