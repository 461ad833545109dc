// Stand-in for the platform's class kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable: the table a table-shown reference field keeps its rows in.
package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.Entity;

import java.util.Map;

public class NoCodeRefBillTable extends Entity<Object, Object> {
    /** Key of the reference field whose RefTableId is this table's id, set by EntityMetadata. */
    public String refBillKey;

    public NoCodeRefBillTable(Map<String, Object> item) {
        super(item);
    }

    public String getRefBillKey() {
        return refBillKey;
    }

    public String getBillEntityIdEx() {
        String id = str("BillEntityIdEx");
        return id == null ? str("BillEntityId") : id;
    }

    public Object getSourceForm() {
        return item.get("SourceForm");
    }
}
