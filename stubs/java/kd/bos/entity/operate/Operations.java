// Stand-in for the platform's class kd.bos.entity.operate.Operations.
package kd.bos.entity.operate;

import java.util.Map;

public class Operations {
    private final Map<String, Object> operations;

    /** The entity's operations: key to its record ({"type": "save", ...}; the type defaults to the key). */
    public Operations(Map<String, Object> operations) {
        this.operations = operations;
    }

    /** The key of the operation of type save; null when there is none. */
    public String getSave() {
        for (Map.Entry<String, Object> op : operations.entrySet()) {
            Object type = op.getValue() instanceof Map ? ((Map<?, ?>) op.getValue()).get("type") : null;
            if ("save".equals(type == null ? op.getKey() : type)) {
                return op.getKey();
            }
        }
        return null;
    }
}
