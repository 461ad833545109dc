// Stand-in for the platform's class kd.bos.metadata.entity.businessfield.BillNoField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

import java.util.Map;

public class BillNoField extends Field<Object> {
    public BillNoField(Map<String, Object> item) {
        super(item);
    }
}
