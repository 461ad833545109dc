// Stand-in for the platform's class kd.bos.workflow.api.model.ProcessDefinitionInfo.
package kd.bos.workflow.api.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Platform;

/** A record of group "processDefinitions": name, entityId (form id), modelId, processType, data (the model). */
public class ProcessDefinitionInfo {
    private final Long id;
    private final JSONObject definition;

    public ProcessDefinitionInfo(Long id, JSONObject definition) {
        this.id = id;
        this.definition = definition;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return definition.getString("name");
    }

    public String getEntityId() {
        return definition.getString("entityId");
    }

    public String getEntityNumber() {
        return Platform.formNumber(getEntityId());
    }

    public Long getModelId() {
        return definition.getLong("modelId");
    }

    public String getData() {
        Object data = definition.get("data");
        return data == null || data instanceof String ? (String) data : JSON.toJSONString(data);
    }
}
