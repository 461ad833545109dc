// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart.
package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

public class NoCodeWfNodeStart extends NoCodeWfNode implements IHasFormId {
    public String formId;

    public String getFormId() {
        return formId;
    }

    @Override
    public String getTargetFormId() {
        return formId;
    }
}
