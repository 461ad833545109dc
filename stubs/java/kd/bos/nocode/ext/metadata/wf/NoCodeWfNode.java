// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.NoCodeWfNode.
package kd.bos.nocode.ext.metadata.wf;

public class NoCodeWfNode {
    public String id;
    public String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
