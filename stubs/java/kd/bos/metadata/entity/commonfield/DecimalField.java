// Stand-in for the platform's class kd.bos.metadata.entity.commonfield.DecimalField.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DecimalField extends Field<Object> {
    public DecimalField(Map<String, Object> item) {
        super(item);
    }
}
