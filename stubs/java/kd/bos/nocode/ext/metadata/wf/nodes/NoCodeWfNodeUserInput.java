// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput.
package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

public class NoCodeWfNodeUserInput extends NoCodeWfNode implements IHasFormId {
    public String formId;
    public Object inputContent;
    public String triggerProcess;

    public String getFormId() {
        return formId;
    }

    public Object getInputContent() {
        return inputContent;
    }

    public String getTriggerProcess() {
        return triggerProcess;
    }

    @Override
    public String getTargetFormId() {
        return formId;
    }
}
