// Stand-in for the platform's class kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper.
package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.engine.task.TaskInfo;
import standin.Db;
import standin.Journal;
import standin.Platform;

/** Reads the workflow records: groups "tasks", "processInstances" (processDefinitionId, businessKey), "processDefinitions". */
public final class NoCodeWorkflowServiceHelper {
    private NoCodeWorkflowServiceHelper() {
    }

    /** The record with this id in a workflow group; empty when there is none. */
    public static JSONObject record(String group, Object id) {
        JSONObject record = id == null ? null : Platform.group(group).getJSONObject(String.valueOf(id));
        return record == null ? new JSONObject() : record;
    }

    /** Starts an instance of the model's process definition for the record; false when the model has none. */
    public static boolean tryTriggerProcess(long modelId, String businessKey, String source) {
        for (Map.Entry<String, Object> entry : Platform.group("processDefinitions").entrySet()) {
            if (Long.valueOf(modelId).equals(((JSONObject) entry.getValue()).getLong("modelId"))) {
                JSONObject instance = new JSONObject(true);
                instance.put("processDefinitionId", Long.valueOf(entry.getKey()));
                instance.put("businessKey", businessKey);
                instance.put("source", source);
                String id = String.valueOf(Db.nextId());
                Platform.group("processInstances").put(id, instance);
                Journal.add("processStarted", id, instance);
                return true;
            }
        }
        return false;
    }

    public static TaskInfo findTaskById(long taskId) {
        JSONObject task = Platform.group("tasks").getJSONObject(String.valueOf(taskId));
        return task == null ? null : new TaskInfo(taskId, task);
    }

    public static ProcessDefinitionInfo getProcessDefinitionInfoById(long id) {
        JSONObject definition = Platform.group("processDefinitions").getJSONObject(String.valueOf(id));
        return definition == null ? null : new ProcessDefinitionInfo(id, definition);
    }

    public static ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(long procInstId) {
        Long definitionId = record("processInstances", procInstId).getLong("processDefinitionId");
        return definitionId == null ? null : getProcessDefinitionInfoById(definitionId);
    }

    public static String getBusinessKeyByProcessInstanceId(Long procInstId) {
        return record("processInstances", procInstId).getString("businessKey");
    }

    /** The open task of the instance at the activity that the user handles; 0 when there is none. */
    public static Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(long procInstId, String activityId, long userId) {
        for (Map.Entry<String, Object> entry : Platform.group("tasks").entrySet()) {
            JSONObject task = (JSONObject) entry.getValue();
            JSONArray userIds = task.getJSONArray("userIds");
            if (Long.valueOf(procInstId).equals(task.getLong("processInstanceId"))
                    && activityId.equals(task.getString("taskDefinitionKey"))
                    && !"completed".equals(task.getString("status"))
                    && userIds != null && userIds.stream().anyMatch(u -> String.valueOf(userId).equals(String.valueOf(u)))) {
                return Long.valueOf(entry.getKey());
            }
        }
        return 0L;
    }
}
