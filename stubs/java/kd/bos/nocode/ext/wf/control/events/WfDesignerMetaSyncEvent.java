// Stand-in for the platform's class kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent.
package kd.bos.nocode.ext.wf.control.events;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The designer's sync event: per node id, the variables and errors handed back to the designer. */
public class WfDesignerMetaSyncEvent {
    private final JSONObject nodes = new JSONObject(true);

    public void setNodeResult(String nodeId, JSONArray vars, JSONArray errors) {
        JSONObject result = new JSONObject(true);
        result.put("vars", vars);
        result.put("errors", errors);
        nodes.put(nodeId, result);
    }

    public JSONObject getNodes() {
        return nodes;
    }
}
