// Stand-in for the platform's class kd.bos.entity.MainEntityType: the runtime entity type of a form.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeRefBillField;
import kd.bos.nocode.ext.property.NoCodeFieldProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.property.NoCodeRefBillProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private LocaleString displayName;

    public MainEntityType(String name) {
        this.name = name;
    }

    /** The type of a form's designer metadata: one property per field (a date range gives its start and end). */
    public MainEntityType(EntityMetadata meta) {
        this(meta.getRootEntity().getKey());
        displayName = new LocaleString(meta.getCaption());
        for (EntityItem<?> item : meta.getItems()) {
            if (item instanceof NoCodeDateRangeField) {
                properties.add(new NoCodeFieldProp(item.getKey() + "_startdate", item.item));
                properties.add(new NoCodeFieldProp(item.getKey() + "_enddate", item.item));
            } else if (item instanceof NoCodeRefBillField) {
                properties.add(new NoCodeRefBillProp(item.getKey(), item.item, ((NoCodeRefBillField) item).getRefTableKey()));
            } else if (item instanceof NoCodeRefBillTable) {
                properties.add(new NoCodeRefBillTableProp(item.getKey(), item.item));
            } else if (item instanceof Field) {
                properties.add(new NoCodeFieldProp(item.getKey(), item.item));
            }
        }
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(NcEntityTypeUtil.getFormCaption(name)) : displayName;
    }

    /** The entities of the type by name: this one (a bill model holds one table). */
    public Map<String, MainEntityType> getAllEntities() {
        return Map.of(name, this);
    }

    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        properties.forEach(p -> fields.put(p.getName(), p));
        return fields;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
