// Stand-in for the platform's class kd.bos.metadata.entity.businessfield.RefBillField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

import java.util.Map;

public class RefBillField extends Field<Object> {
    public RefBillField(Map<String, Object> item) {
        super(item);
    }
}
