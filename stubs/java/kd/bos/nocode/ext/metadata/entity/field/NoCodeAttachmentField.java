// Stand-in for the platform's class kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentField: files kept in their own table.
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.mservice.svc.attach.IAttachmentField;

import java.util.Map;

public class NoCodeAttachmentField extends Field<Object> implements IAttachmentField {
    public NoCodeAttachmentField(Map<String, Object> item) {
        super(item);
    }

    /** The attachment table: the item's AttachmentTable, else t_nc_attachment. */
    public String getTableName() {
        String table = str("AttachmentTable");
        return table == null ? "t_nc_attachment" : table;
    }
}
