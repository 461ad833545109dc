// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParams.
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.List;

public class InParams {
    public List<InParam> params;

    public void setParams(List<InParam> params) {
        this.params = params;
    }
}
