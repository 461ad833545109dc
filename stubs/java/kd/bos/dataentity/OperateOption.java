// Stand-in for the platform's class kd.bos.dataentity.OperateOption.
package kd.bos.dataentity;

import java.util.Map;
import java.util.TreeMap;

public class OperateOption {
    private final Map<String, String> variables = new TreeMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
