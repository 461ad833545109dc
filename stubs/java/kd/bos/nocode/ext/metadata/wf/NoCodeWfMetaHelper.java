// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper.
package kd.bos.nocode.ext.metadata.wf;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeDeleteBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;

public final class NoCodeWfMetaHelper {
    private NoCodeWfMetaHelper() {
    }

    /** A model is {"nodes":[{"type":"start|userInput|audit|deleteBill|...","id":..,"name":..,...}]}; other types give a plain node. */
    public static NoCodeWfMetaData deserializeFromMap(Map<String, Object> model, Object options) {
        NoCodeWfMetaData meta = new NoCodeWfMetaData();
        Object nodes = model == null ? null : model.get("nodes");
        if (nodes instanceof List) {
            for (Object o : (List<?>) nodes) {
                JSONObject json = (JSONObject) JSONObject.toJSON(o);
                Class<? extends NoCodeWfNode> type = switch (String.valueOf(json.get("type"))) {
                    case "start" -> NoCodeWfNodeStart.class;
                    case "userInput" -> NoCodeWfNodeUserInput.class;
                    case "audit" -> NoCodeWfNodeAudit.class;
                    case "deleteBill" -> NoCodeWfNodeDeleteBill.class;
                    default -> NoCodeWfNode.class;
                };
                meta.getNodes().add(json.toJavaObject(type));
            }
        }
        return meta;
    }

    public static NoCodeWfNodeStart getStartNode(NoCodeWfMetaData meta) {
        return (NoCodeWfNodeStart) meta.getNodes().stream().filter(NoCodeWfNodeStart.class::isInstance).findFirst().orElse(null);
    }
}
