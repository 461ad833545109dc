// Stand-in for the platform's class kd.bos.nocode.ext.property.NoCodeRefBillTableProp.
package kd.bos.nocode.ext.property;

import java.util.Map;

public class NoCodeRefBillTableProp extends NoCodeFieldProp {
    public NoCodeRefBillTableProp(String name, Map<String, Object> item) {
        super(name, item);
    }
}
