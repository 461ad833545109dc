/*
 * Builds the designer variables and validation errors for an approval node in a no-code workflow.
 * genVars publishes four variables: the node name, the approver, a single-choice approval result
 * and a text approval comment. The result's choices come from the node's decision options, with
 * reject left out. genErrors checks the node name and the approvers, re-resolving the participant
 * info and writing it back onto the node. It also checks the approver notification text and each
 * decision option; option errors are gathered into one "decisionOptions" entry keyed by option
 * number.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.nocode.constant.WfTaskActionEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.MsgItem;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.restapi.api.model.DecisionOption;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class WfModelAuditSync extends AbstractWfModelSync<NoCodeWfNodeAudit> {

    public WfModelAuditSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    @Override
    protected boolean hasVar(NoCodeWfNodeAudit node) {
        // Approval nodes always report that they have variables, whatever their configuration.
        return true;
    }

    @Override
    protected void genVars(NoCodeWfNodeAudit node, JSONArray fieldVars) {
        addNodeNameVar(node, fieldVars);

        // 审批人
        addAssigneeVar(ResManager.loadKDString("审批人", "WfModelAuditSync_0", "bos-nocode-formplugin"), node, fieldVars);

        // The result variable carries its combo choices under "valueItems" and is flagged with
        // "isResult"; its expression embeds the node id, so node "n1" yields
        // "${proc.n1AuditNumber}".
        Map<String, Object> option = new HashMap<>(1);
        option.put("valueItems", buildItemsFromDecisionOptions(node));
        option.put("isResult", true);
        // 审批结果
        addVar("[选项][单选]审批结果",
                String.format("${proc.%sAuditNumber}", node.getId()), "combo", option, fieldVars, node);

        // 审批意见
        addAuditCommentVar(ResManager.loadKDString("审批意见", "WfModelAuditSync_9", "bos-nocode-formplugin"), node, fieldVars);
    }

    /**
     * 审批意见变量，文本类型
     */
    protected void addAuditCommentVar(String varCaption, NoCodeWfNodeAudit node, JSONArray fieldVars) {
        // The helper supplies the comment variable's name for this node, which is then wrapped as
        // "${proc.<name>}".
        String auditCommentVar = VariableHelper.getNodeAuditCommentVar(node.getId(), ctx, ncMetaData);

        // The same option map feeds the caption lookup and is stored with the variable, so the
        // comment variable is marked as assignable.
        Map<String, Object> option = new HashMap<>(1);
        option.put("cannotAssign", false);
        String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption("text", option);
        addVar(NcEntityTypeUtil.getDataTitle(dataTypeCaption, varCaption),
                String.format("${proc.%s}", auditCommentVar), "text", option, fieldVars, node);
    }


    /**
     * With no decision options the combo gets an empty list. Otherwise options whose number equals
     * Reject, ignoring case, are dropped; for example, agree, reject and return leave agree and
     * return.
     */
    private List<ValueMapItem> buildItemsFromDecisionOptions(NoCodeWfNodeAudit node) {
        List<DecisionOption> decisionOptions = node.getDecisionOptions();
        if (CollectionUtils.isEmpty(decisionOptions)) {
            return Collections.emptyList();
        }
        // 驳回不作为审批结果选项
        return decisionOptions.stream().filter(e -> !e.getNumber().equalsIgnoreCase(WfTaskActionEnum.Reject.toString()))
                .map(this::buildItem).collect(Collectors.toList());
    }

    /**
     * The display name is the option's name and the stored value is its number, so the result
     * variable holds the option number.
     */
    private ValueMapItem buildItem(DecisionOption option) {
        ValueMapItem item = new ValueMapItem();
        item.setName(new LocaleString(option.getName()));
        item.setValue(option.getNumber());
        return item;
    }

    @Override
    protected void genErrors(NoCodeWfNodeAudit node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", ResManager.loadKDString("名称", "WfModelAuditSync_1", "bos-nocode-formplugin"), errors);
        }

        // The resolved participant info replaces the node's own, so everything after this line
        // sees the resolved data.
        ParticipantInfo participantInfo = ParticipantHelper.getParticipantInfo(node, node.getParticipant(), ctx, ncMetaData);
        node.setParticipant(participantInfo);
        if (CollectionUtils.isEmpty(participantInfo.getSourceData())) {
            addRequiredErr("participant", ResManager.loadKDString("审批人", "WfModelAuditSync_0", "bos-nocode-formplugin"), errors);
        } else {
            List<ParticipantItem> sourceData = participantInfo.getSourceData();
            // If any approver item is invalid, a single error is added and the variable-type check
            // below is skipped.
            if (sourceData.stream().anyMatch(e -> !e.isValid())) {
                addErr("error", ResManager.loadKDString("存在失效的审批人", "WfModelAuditSync_2", "bos-nocode-formplugin"), "participant", errors);
            } else {
                // 审批人
                String[] person = participantInfo.getPerson();
                // Only non-blank entries starting with "${" are treated as variables. A variable
                // that cannot be found adds no error, while each found variable whose type is not
                // "user" adds its own error.
                Arrays.stream(person).forEach(e -> {
                    if (StringUtils.isNotBlank(e) && e.startsWith("${")) {
                        // 变量
                        JSONObject variable = VariableHelper.findVariable(node.getId(), e, ctx.getVariables(), ncMetaData, ctx);
                        if (variable != null) {
                            String varType = VariableHelper.getVarType(variable);
                            if (!"user".equalsIgnoreCase(varType)) {
                                addErr("error", ResManager.loadKDString("审批人只能关联人员类型", "WfModelAuditSync_3", "bos-nocode-formplugin")
                                        , "participant", errors);
                            }
                        }
                    }
                });
            }
        }

        // 通知审批人
        MsgItem notifyApproverMsg = node.getNotifyApproverMsg();
        // The notification content is required only when the notification is both present and
        // checked.
        if (notifyApproverMsg != null && notifyApproverMsg.isCheck()) {
            if (StringUtils.isBlank(notifyApproverMsg.getContent())) {
                addRequiredErr("notifyApproverMsg", ResManager.loadKDString("待审批时通知内容", "WfModelAuditSync_4", "bos-nocode-formplugin"), errors);
            }
        }

        // An empty list is reported once as a missing field; otherwise each option is validated on
        // its own.
        List<DecisionOption> decisionOptions = node.getDecisionOptions();
        if (CollectionUtils.isEmpty(decisionOptions)) {
            addRequiredErr("decisionOptions", ResManager.loadKDString("决策项", "WfModelAuditSync_5", "bos-nocode-formplugin"), errors);
        } else {
            genError2DecisionOptions(decisionOptions, errors, node);
        }
    }

    private void genError2DecisionOptions(List<DecisionOption> decisionOptions, JSONArray errors, NoCodeWfNodeAudit node) {
        // Collects per-option error arrays keyed by the option's number.
        JSONObject msg = new JSONObject();
        // 名称为空的决策项单独报必填错误，不参与重名统计
        Map<String, Long> name2CountMap = decisionOptions.stream()
                .filter(e -> e.getName() != null)
                .collect(Collectors.groupingBy(DecisionOption::getName, Collectors.counting()));
        for (DecisionOption decisionOption : decisionOptions) {
            JSONArray errs = new JSONArray();
            genErrors2DecisionOption(decisionOption, errs, node, name2CountMap);
            if (CollectionUtils.isNotEmpty(errs)) {
                msg.put(decisionOption.getNumber(), errs);
            }
        }
        // No errors entry is added unless at least one option produced errors.
        if (MapUtils.isEmpty(msg)) {
            return;
        }
        JSONObject settingErr = new JSONObject();
        settingErr.put("type", "error");
        settingErr.put("msg", msg);
        settingErr.put("prop", "decisionOptions");
        errors.add(settingErr);
    }

    private void genErrors2DecisionOption(DecisionOption decisionOption, JSONArray errs,
                                          NoCodeWfNodeAudit node, Map<String, Long> name2CountMap) {
        // Name errors are appended before message errors.
        genNameErrors(decisionOption, errs, node, name2CountMap);
        genMessageErrors(decisionOption, errs, node);
    }

    private void genMessageErrors(DecisionOption decisionOption, JSONArray errs, NoCodeWfNodeAudit node) {
        if (decisionOption.isSendMessage() && StringUtils.isBlank(decisionOption.getMessage())) {
            addRequiredErr("message", ResManager.loadKDString("消息内容", "WfModelAuditSync_6", "bos-nocode-formplugin"), errs);
        }
    }

    private void genNameErrors(DecisionOption decisionOption, JSONArray errs, NoCodeWfNodeAudit node,
                               Map<String, Long> name2CountMap) {
        // A blank name gets a required error; otherwise the name is non-null, so it is in the
        // count map.
        if (StringUtils.isBlank(decisionOption.getName())) {
            addRequiredErr("name", ResManager.loadKDString("决策名称", "WfModelAuditSync_7", "bos-nocode-formplugin"), errs);
        } else {
            // A count above one flags every option carrying that name, so with A, A both options
            // get the duplicate error.
            if (name2CountMap.get(decisionOption.getName()) > 1) {
                JSONObject err = new JSONObject();
                err.put("type", "error");
                err.put("msg", ResManager.loadKDString("决策名称不能重复", "WfModelAuditSync_8", "bos-nocode-formplugin"));
                err.put("prop", "name");
                errs.add(err);
            }
        }
    }

}
