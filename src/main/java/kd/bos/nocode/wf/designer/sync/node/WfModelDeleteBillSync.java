/*
 * Validates a workflow node that deletes a form record, while its variables come from the
 * macro-aware base class unchanged. The node needs a name and a referenced node. That referenced
 * node must still expose a form primary-key variable. The target form must also not be a user or
 * organisation form.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeDeleteBill;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * description: 删除记录
 */
public class WfModelDeleteBillSync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeDeleteBill> {

    /**
     * Type value used for the non-required errors added below.
     */
    public static final String ERROR = "error";

    public WfModelDeleteBillSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData,
                                 NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void genVars(NoCodeWfNodeDeleteBill node, JSONArray fieldVars) {
        // Adds no variables of its own beyond those the base class produces.
        super.genVars(node, fieldVars);
    }


    @Override
    protected void genErrors(NoCodeWfNodeDeleteBill node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", ResManager.loadKDString("名称", "WfModelDeleteBillSync_0", "bos-nocode-formplugin"), errors);
        }
        // 验证关联的表单
        if (StringUtils.isBlank(node.getRefNodeId())) {
            addRequiredErr("refNodeId", ResManager.loadKDString("选择表单记录", "WfModelDeleteBillSync_1", "bos-nocode-formplugin"), errors);
        } else {
            // A missing form primary-key variable means the reference is stale; the
            // user/organisation check runs only when the reference resolves and a form id is set.
            if (VariableHelper.getVarOfNodeFormPkId(node.getId(), node.getRefNodeId(), ncMetaData, ctx.getVariables(), ctx) == null) {
                addErr(ERROR, ResManager.loadKDString("关联的表单记录失效", "WfModelDeleteBillSync_2", "bos-nocode-formplugin"),
                        "refNodeId", errors);
            } else if (StringUtils.isNotBlank(node.getFormId())
                    && (NcEntityTypeUtil.isRefBillOfUser(node.getFormId()) || NcEntityTypeUtil.isRefBillOfOrg(node.getFormId()))) {
                addErr(ERROR, ResManager.loadKDString("关联的表单为人员或组织，数据不能删除", "WfModelDeleteBillSync_3", "bos-nocode-formplugin"),
                        "refNodeId", errors);
            }
        }
    }

}
