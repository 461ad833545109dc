// Stand-in for the platform's class kd.bos.metadata.entity.businessfield.BasedataField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

import java.util.Map;

public class BasedataField extends Field<Object> {
    public BasedataField(Map<String, Object> item) {
        super(item);
    }
}
