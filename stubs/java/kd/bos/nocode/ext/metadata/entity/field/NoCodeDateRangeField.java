// Stand-in for the platform's class kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField.
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

import java.util.Map;

public class NoCodeDateRangeField extends Field<Object> {
    public NoCodeDateRangeField(Map<String, Object> item) {
        super(item);
    }

    public String getStartDateFieldName() {
        return getFieldName() + "_startdate";
    }

    public String getStartDateFieldKey() {
        return getKey() + "_startdate";
    }

    public String getEndDateFieldKey() {
        return getKey() + "_enddate";
    }
}
