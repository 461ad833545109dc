// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroService.
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

/** A node that runs a micro-service: the service, its in-param groups and its out-params. */
public class NoCodeWfNodeAutoMicroService extends NoCodeWfNode {
    public AutoService autoService;
    public List<InParams> inParams = new ArrayList<>();
    public List<OutParam> outParams = new ArrayList<>();

    public AutoService getAutoService() {
        return autoService;
    }

    public void setAutoService(AutoService autoService) {
        this.autoService = autoService;
    }

    public List<InParams> getInParams() {
        return inParams;
    }

    public void setInParams(List<InParams> inParams) {
        this.inParams = inParams;
    }

    public List<OutParam> getOutParams() {
        return outParams;
    }

    public void setOutParams(List<OutParam> outParams) {
        this.outParams = outParams;
    }
}
