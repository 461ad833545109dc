// Stand-in for the platform's class kd.bos.nocode.ext.metadata.entity.field.NoCodeRefBillField: a reference field (single or multi).
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.nocode.metadata.INoCodeRefBillField;

import java.util.Map;

public class NoCodeRefBillField extends RefBillField implements INoCodeRefBillField {
    /** Key of the reference table (the item whose Id is this field's RefTableId), set by EntityMetadata. */
    public String refTableKey;

    public NoCodeRefBillField(Map<String, Object> item) {
        super(item);
    }

    public String getBillEntityId() {
        String id = str("BillEntityIdEx");
        return id == null ? str("BillEntityId") : id;
    }

    public String getRefTableKey() {
        return refTableKey;
    }

    public boolean isMultiSelect() {
        return getType().startsWith("NoCodeMulRefBillField") || "1".equals(str("Multi")) || "true".equals(str("Multi"));
    }

    public Object getPropsDisplay() {
        return item.get("PropsDisplay");
    }

    public String getShowType() {
        return str("ShowType");
    }
}
