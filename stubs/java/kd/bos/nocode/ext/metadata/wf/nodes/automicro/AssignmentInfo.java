// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo.
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.Map;

public class AssignmentInfo {
    private final String number;
    private final String name;
    private final String type;
    private final Map<String, Object> option;

    public AssignmentInfo(String number, String name, String type, Map<String, Object> option) {
        this.number = number;
        this.name = name;
        this.type = type;
        this.option = option;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
