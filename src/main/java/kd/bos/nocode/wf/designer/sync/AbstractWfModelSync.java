/*
 * Base for the syncs of each node kind. sync builds the node's variables and errors, registers the
 * variables in the shared WfDesignerCtx when the kind gives any, and always reports both lists to
 * the sync event under the node id. Subclasses decide whether variables exist and fill both lists
 * through the add helpers.
 */
package kd.bos.nocode.wf.designer.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * Syncs one kind of node into the designer: its variables go to the context, its variables and errors to the sync event.
 */
public abstract class AbstractWfModelSync<T extends NoCodeWfNode> {
    /**
     * Resource project used when loading the localized captions and messages.
     */
    private static final String PROJECT = "bos-nocode-formplugin";
    protected final WfDesignerCtx ctx;
    protected final NoCodeWfMetaData ncMetaData;
    private final WfDesignerMetaSyncEvent syncArgs;

    protected AbstractWfModelSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        this.ctx = ctx;
        this.syncArgs = syncArgs;
        this.ncMetaData = ncMetaData;
    }

    public void sync(T node) {
        JSONArray fieldVars = new JSONArray();
        // Without variables the context entry stays as it was, and the event gets an empty
        // variable list.
        if (hasVar(node)) {
            genVars(node, fieldVars);
            // Registered only after genVars finishes, replacing whatever the node had before.
            ctx.putVariables(node.getId(), fieldVars);
        }
        JSONArray errors = new JSONArray();
        // Errors are built for every node, whether or not it has variables.
        genErrors(node, errors);
        syncArgs.setNodeResult(node.getId(), fieldVars, errors);
    }

    /** Whether the node gives variables; a node gives none unless its kind says so. */
    protected boolean hasVar(T node) {
        return false;
    }

    protected abstract void genVars(T node, JSONArray fieldVars);

    protected abstract void genErrors(T node, JSONArray errors);

    protected void addVar(String caption, String value, String type, Map<String, Object> option, JSONArray fieldVars, T node) {
        // Tags each variable with the id of the node that owns it.
        fieldVars.add(VariableHelper.buildVar(caption, value, type, option, node.getId()));
    }

    protected void addNodeNameVar(T node, JSONArray fieldVars) {
        String caption = ResManager.loadKDString("节点名称", "AbstractWfModelSync_0", PROJECT);
        // For node n1 the expression is "${proc.n1_name}", so the variable's number is "n1_name";
        // the caption is the localized "节点名称" (node name).
        addVar(NcEntityTypeUtil.getDataTitle(NcEntityTypeUtil.getDataTypeCaption("text", null), caption),
                String.format("${proc.%s_name}", node.getId()), "text", null, fieldVars, node);
    }

    /** The node's assignee, a user variable. */
    protected void addAssigneeVar(String varCaption, T node, JSONArray fieldVars) {
        // For node n1 the expression is "${proc.n1_assignee}", with type user.
        addVar(NcEntityTypeUtil.getDataTitle(NcEntityTypeUtil.getDataTypeCaption("user", null), varCaption),
                String.format("${proc.%s_assignee}", node.getId()), "user", null, fieldVars, node);
    }

    protected void addErr(String type, String msg, String prop, JSONArray errors) {
        // Ordered, so the keys serialize as type, msg, prop.
        JSONObject err = new JSONObject(true);
        err.put("type", type);
        err.put("msg", msg);
        err.put("prop", prop);
        errors.add(err);
    }

    protected void addRequiredErr(String prop, String caption, JSONArray errors) {
        // The caption fills the %s of the localized required-field message, and the error type is
        // always "error".
        addErr("error", ResManager.loadKDString("%s不能为空", "AbstractWfModelSync_1", PROJECT, caption), prop, errors);
    }
}
