// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeDeleteBill.
package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroService;

public class NoCodeWfNodeDeleteBill extends NoCodeWfNodeAutoMicroService {
    public String documentation;
    public String refNodeId;
    public String formId;

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

    public String getRefNodeId() {
        return refNodeId;
    }

    public void setRefNodeId(String refNodeId) {
        this.refNodeId = refNodeId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
