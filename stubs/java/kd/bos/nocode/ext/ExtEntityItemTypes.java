// Stand-in for the platform's class kd.bos.nocode.ext.ExtEntityItemTypes.
package kd.bos.nocode.ext;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.metadata.INoCodeRefBillField;

public class ExtEntityItemTypes {
    /** "refbilltable" for a reference field shown as a table (ShowType 2); blank for the rest. */
    public static String getFieldType(Field<?> field) {
        return field instanceof INoCodeRefBillField && "2".equals(((INoCodeRefBillField) field).getShowType()) ? "refbilltable" : "";
    }
}
