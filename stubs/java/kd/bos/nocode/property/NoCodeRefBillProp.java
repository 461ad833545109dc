// Stand-in for the platform's class kd.bos.nocode.property.NoCodeRefBillProp.
package kd.bos.nocode.property;

import kd.bos.nocode.ext.property.NoCodeFieldProp;

import java.util.Map;

public class NoCodeRefBillProp extends NoCodeFieldProp implements INoCodeRefBillProp {
    private final String refTableKey;

    public NoCodeRefBillProp(String name, Map<String, Object> item, String refTableKey) {
        super(name, item);
        this.refTableKey = refTableKey;
    }

    public String getRefTableKey() {
        return refTableKey;
    }
}
