// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData.
package kd.bos.nocode.ext.metadata.wf;

import java.util.ArrayList;
import java.util.List;

public class NoCodeWfMetaData {
    private final List<NoCodeWfNode> nodes = new ArrayList<>();

    public List<NoCodeWfNode> getNodes() {
        return nodes;
    }
}
