/*
 * Builds and searches the variable objects kept in WfDesignerCtx, one JSONArray per node id; the
 * search methods only read these maps.
 */
package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

/**
 * Look-ups of designer variables. A variable is {"caption","number","value","type","nodeId", option entries...};
 * its value is the "${…}" expression and its number the expression's name.
 */
public final class VariableHelper {
    private VariableHelper() {
    }

    public static JSONObject buildVar(String caption, String value, String type, Map<String, Object> option, String nodeId) {
        // An ordered JSONObject keeps the keys in insertion order when it is serialized.
        JSONObject var = new JSONObject(true);
        var.put("caption", caption);
        // Strips a leading "${" or "${proc." and a trailing "}": "${proc.n1_id}" gives "n1_id",
        // and "${x}" gives "x".
        var.put("number", value.replaceAll("^\\$\\{(proc\\.)?|}$", ""));
        var.put("value", value);
        var.put("type", type);
        var.put("nodeId", nodeId);
        if (option != null) {
            // Option entries are put last, so an option key such as "type" overwrites the value
            // set above.
            var.putAll(option);
        }
        return var;
    }

    /** The variable with this expression among the variables of the model's nodes; null when there is none. */
    public static JSONObject findVariable(String nodeId, String varExpression, Map<String, JSONArray> variables,
                                          NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        // Nodes are searched in model order, so when two nodes hold the same expression the
        // earlier node's variable wins; expressions compare ignoring case, and node ids with no
        // entry are skipped.
        for (NoCodeWfNode node : ncMetaData.getNodes()) {
            for (Object var : variables.getOrDefault(node.getId(), new JSONArray())) {
                if (((JSONObject) var).getString("value").equalsIgnoreCase(varExpression)) {
                    return (JSONObject) var;
                }
            }
        }
        return null;
    }

    public static String getVarType(JSONObject variable) {
        return variable.getString("type");
    }

    /** The process-variable name that holds the node's approval comment. */
    public static String getNodeAuditCommentVar(String nodeId, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        // Node "n1" gives "n1AuditComment".
        return nodeId + "AuditComment";
    }

    /** The expression of the record id of the referenced node's form; null when that node no longer gives one. */
    public static String getVarOfNodeFormPkId(String nodeId, String refNodeId, NoCodeWfMetaData ncMetaData,
                                              Map<String, JSONArray> variables, WfDesignerCtx ctx) {
        // A reference to the node itself is ignored, and ids compare ignoring case.
        NoCodeWfNode refNode = ncMetaData.getNodes().stream()
                .filter(n -> n.getId().equalsIgnoreCase(refNodeId) && !n.getId().equalsIgnoreCase(nodeId)).findFirst().orElse(null);
        // The record-id expression, such as "${proc.n1_id}", counts only while a variable with it
        // is registered, such as the one WfDesignerCtx seeds for a node whose form exists.
        JSONObject var = refNode == null ? null
                : findVariable(nodeId, String.format("${proc.%s_id}", refNode.getId()), variables, ncMetaData, ctx);
        return var == null ? null : var.getString("value");
    }

    /** The node's first variable whose number contains the text; null when there is none. */
    public static JSONObject findVarFromNodeContainNumber(NoCodeWfNode node, String numberPart, Map<String, JSONArray> variables) {
        for (Object var : variables.getOrDefault(node.getId(), new JSONArray())) {
            // Case-sensitive substring match on the number: "_id" finds the variable numbered
            // "n1_id".
            if (((JSONObject) var).getString("number").contains(numberPart)) {
                return (JSONObject) var;
            }
        }
        return null;
    }
}
