/*
 * Holds the designer state that the sync and convert classes share for one model. Syncs register
 * variables per node and helpers search them. Out-param assignments are stored so that a chain of
 * them can be resolved to its source.
 */
package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * The designer's state for one model: the variables of its nodes by node id, and the update assignments.
 */
public class WfDesignerCtx {
    /**
     * Insertion-ordered: seeded nodes come in model order, and nodes added later come after them.
     */
    private final Map<String, JSONArray> variables = new LinkedHashMap<>();
    private final Map<String, String> updateAssignments = new HashMap<>();

    /** Starts with the record-id variable ${proc.<node id>_id} of each node whose form exists. */
    public WfDesignerCtx(NoCodeWfMetaData ncMetaData) {
        for (NoCodeWfNode node : ncMetaData.getNodes()) {
            String formId = node instanceof IHasFormId ? ((IHasFormId) node).getTargetFormId() : null;
            // A node without a form id, or whose form no longer exists, gets no entry until a sync
            // puts one.
            if (formId != null && NcEntityTypeUtil.isFormExist(formId)) {
                JSONArray vars = new JSONArray();
                vars.add(VariableHelper.buildVar(NcEntityTypeUtil.getFormCaption(formId) + ".id",
                        String.format("${proc.%s_id}", node.getId()), "pkid", null, node.getId()));
                variables.put(node.getId(), vars);
            }
        }
    }

    public Map<String, JSONArray> getVariables() {
        // The live map, not a copy; changes made through it affect this context.
        return variables;
    }

    /** Registers a node's variables, replacing those it had. */
    public void putVariables(String nodeId, JSONArray vars) {
        // A sync that puts a node's variables drops the seeded record-id variable unless its own
        // list adds it again.
        variables.put(nodeId, vars);
    }

    /** Records that the node's out-param ${proc.<node id>_<number>} takes the assignment. */
    public void addUpdateAssignment(OutParam outParam, NoCodeWfNode node, String assignment) {
        updateAssignments.put(String.format("${proc.%s_%s}", node.getId(), outParam.getNumber()), assignment);
    }

    /** The assignment followed through the out-params it names, to the value it comes from at last. */
    public String getCascadeUpdateAssignment(String assignment) {
        String result = assignment;
        // With A mapped to B and B mapped to C, "A" resolves to "C"; the step limit is the map
        // size, so a cycle of A and B stops after two steps and returns A.
        for (int i = 0; i < updateAssignments.size() && updateAssignments.containsKey(result); i++) {
            result = updateAssignments.get(result);
        }
        return result;
    }
}
