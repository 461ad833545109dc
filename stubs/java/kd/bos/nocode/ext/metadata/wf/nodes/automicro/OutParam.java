// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam.
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.Map;

public class OutParam {
    public String number;
    public String name;
    public String type;
    public Map<String, Object> option;
    public String assignment;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOption(Map<String, Object> option) {
        this.option = option;
    }

    public String getAssignment() {
        return assignment;
    }

    public void setAssignment(String assignment) {
        this.assignment = assignment;
    }
}
