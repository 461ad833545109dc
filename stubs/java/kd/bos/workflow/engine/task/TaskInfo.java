// Stand-in for the platform's class kd.bos.workflow.engine.task.TaskInfo.
package kd.bos.workflow.engine.task;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import standin.Platform;

/** A record of group "tasks": processInstanceId, taskDefinitionKey, category, subject, businessKey, userIds, status. */
public class TaskInfo {
    private final Long id;
    private final JSONObject task;

    public TaskInfo(Long id, JSONObject task) {
        this.id = id;
        this.task = task;
    }

    public Long getId() {
        return id;
    }

    public Long getProcessInstanceId() {
        return task.getLong("processInstanceId");
    }

    public String getTaskDefinitionKey() {
        return task.getString("taskDefinitionKey");
    }

    public String getCategory() {
        return task.getString("category");
    }

    public String getSubject() {
        return task.getString("subject");
    }

    public String getBusinessKey() {
        return task.getString("businessKey");
    }

    public Long getProcessDefinitionId() {
        return NoCodeWorkflowServiceHelper.record("processInstances", getProcessInstanceId()).getLong("processDefinitionId");
    }

    public String getProcessType() {
        return NoCodeWorkflowServiceHelper.record("processDefinitions", getProcessDefinitionId()).getString("processType");
    }

    public String getEntityNumber() {
        return Platform.formNumber(NoCodeWorkflowServiceHelper.record("processDefinitions", getProcessDefinitionId()).getString("entityId"));
    }
}
