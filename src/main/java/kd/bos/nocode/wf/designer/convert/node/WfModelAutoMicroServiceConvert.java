/*
 * Turns a micro-service node between its stored and designer forms and prepares it for save.
 * convertToDisp builds a display copy. onBeforeSave replaces the service and both param lists when
 * the subclass asks for a new version. fixupOutParams records out-param assignments again in the
 * shared WfDesignerCtx. Subclasses supply the node factory, the display filling, the version test
 * and the param builders.
 */
package kd.bos.nocode.wf.designer.convert.node;

import java.util.ArrayList;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AutoService;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroService;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * Converts a node that runs a micro-service: for display, before save (its service and params) and to fix its
 * out-params up.
 */
public abstract class WfModelAutoMicroServiceConvert<T extends NoCodeWfNodeAutoMicroService> {
    /**
     * Shared designer state; onFixupOutParams writes out-param assignments into it.
     */
    protected final WfDesignerCtx ctx;
    protected final NoCodeWfMetaData ncMetaData;

    protected WfModelAutoMicroServiceConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        this.ctx = ctx;
        this.ncMetaData = ncMetaData;
    }

    /** The node as the designer shows it; the node itself when the kind makes no display copy. */
    public T convertToDisp(T node) {
        // Id and name are copied before convertTo_disp runs, so the subclass already sees them;
        // when it returns false the copy is dropped and the caller gets the original node.
        T disp = convertTo_CreateNode();
        disp.setId(node.getId());
        disp.setName(node.getName());
        return convertTo_disp(node, disp) ? disp : node;
    }

    protected abstract T convertTo_CreateNode();

    protected abstract boolean convertTo_disp(T node, T disp);

    protected abstract boolean isNeedPublishNewVersion(T node, T oldNode);

    protected abstract void genInParams(T node, T oldNode);

    protected abstract void genOutParams(T node, T oldNode);

    protected abstract boolean needFixupOutParams(T node);

    /** A node that needs a new version gets a new service and its params made again; otherwise it keeps its own. */
    public void onBeforeSave(T node, T oldNode) {
        if (isNeedPublishNewVersion(node, oldNode)) {
            genAutoService(node, oldNode);
            // Each list is emptied before its builder runs, so the builders fill fresh lists and
            // nothing from the old params survives.
            node.setInParams(new ArrayList<>());
            genInParams(node, oldNode);
            node.setOutParams(new ArrayList<>());
            genOutParams(node, oldNode);
        }
    }

    /** A new service, one version past the old node's, with the default method. */
    protected void genAutoService(T node, T oldNode) {
        AutoService old = oldNode == null ? null : oldNode.getAutoService();
        AutoService service = new AutoService();
        service.setMethodName("execute");
        // Example: an old service at version 3 gives 4; no old node, or an old node without a
        // service, gives 1.
        service.setVersion(old == null ? 1 : old.getVersion() + 1);
        node.setAutoService(service);
    }

    public void fixupOutParams(T node) {
        if (needFixupOutParams(node)) {
            onFixupOutParams(node);
        }
    }

    /** Registers each out-param's assignment again, so later nodes cascade through it. */
    public void onFixupOutParams(T node) {
        // A null list becomes empty and stays set on the node, so callers can read it afterwards.
        if (node.getOutParams() == null) {
            node.setOutParams(new ArrayList<>());
        }
        for (OutParam outParam : node.getOutParams()) {
            // Blank assignments register nothing.
            if (StringUtils.isNotBlank(outParam.getAssignment())) {
                ctx.addUpdateAssignment(outParam, node, outParam.getAssignment());
            }
        }
    }
}
