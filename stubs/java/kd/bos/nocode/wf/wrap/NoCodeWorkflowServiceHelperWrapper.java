// Stand-in for the platform's class kd.bos.nocode.wf.wrap.NoCodeWorkflowServiceHelperWrapper.
package kd.bos.nocode.wf.wrap;

import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.engine.task.TaskInfo;

public class NoCodeWorkflowServiceHelperWrapper {
    public static NoCodeWorkflowServiceHelperWrapper create() {
        return new NoCodeWorkflowServiceHelperWrapper();
    }

    public TaskInfo findTaskById(long taskId) {
        return NoCodeWorkflowServiceHelper.findTaskById(taskId);
    }

    public ProcessDefinitionInfo getProcessDefinitionInfoById(Long id) {
        return id == null ? null : NoCodeWorkflowServiceHelper.getProcessDefinitionInfoById(id);
    }

    public String getBusinessKeyByProcessInstanceId(Long procInstId) {
        return NoCodeWorkflowServiceHelper.getBusinessKeyByProcessInstanceId(procInstId);
    }
}
