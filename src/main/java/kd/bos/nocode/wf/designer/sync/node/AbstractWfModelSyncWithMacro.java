/*
 * Makes a node kind always register variables, with the node-name variable as the default list;
 * errors are still left to subclasses.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

/**
 * Syncs an automated node: it always gives its own variables, the node name.
 */
public abstract class AbstractWfModelSyncWithMacro<T extends NoCodeWfNode> extends AbstractWfModelSync<T> {

    protected AbstractWfModelSyncWithMacro(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData,
                                           NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    @Override
    protected boolean hasVar(T node) {
        // Because this is always true, every sync of such a node replaces its context entry,
        // including any seeded record-id variable.
        return true;
    }

    @Override
    protected void genVars(T node, JSONArray fieldVars) {
        // A subclass that overrides this without calling it drops the node-name variable.
        addNodeNameVar(node, fieldVars);
    }
}
