/*
 * Turns a workflow designer's delete-bill node into an automatic service call to "deleteBill" and
 * keeps the node's form id in step with the node it refers to. Several steps look up that
 * referenced node by matching its id, ignoring case, against the metadata's nodes: the display
 * text, the version check, the input parameters and the form id fix-up. The input parameters carry
 * the start node's form id, a business-key expression, the referenced node's target form id and
 * primary keys taken from the workflow variables. No output parameters are produced, and the
 * node's form id is refreshed before save and during output fix-up.
 */
package kd.bos.nocode.wf.designer.convert.node;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.UpdateSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeDeleteBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AutoService;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParam;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParams;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.AssignmentHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

public class WfModelDeleteBillConvert
	extends WfModelAutoMicroServiceConvert<NoCodeWfNodeDeleteBill> {
	public WfModelDeleteBillConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
		super(ctx, ncMetaData);
	}

	@Override
	protected NoCodeWfNodeDeleteBill convertTo_CreateNode() {
		return new NoCodeWfNodeDeleteBill();
	}

	/**
	 * When the referenced node has a form id, the display ref id becomes its name plus the form
	 * caption in full-width brackets, e.g. "Query（Orders）"; otherwise the display value is left as
	 * it is. The result is true in every case.
	 */
	@Override
	protected boolean convertTo_disp(NoCodeWfNodeDeleteBill node,
		NoCodeWfNodeDeleteBill disp) {
		disp.setDocumentation(node.getDocumentation());
		String refNodeId = node.getRefNodeId();
		String targetFormId = null;
		if (StringUtils.isNotBlank(refNodeId)) {
			NoCodeWfNode refNode = getRefNode(node);
			if (refNode instanceof IHasFormId) {
				targetFormId = ((IHasFormId) refNode).getTargetFormId();
				String formCaption = NcEntityTypeUtil.getFormCaption(targetFormId);
				disp.setRefNodeId(String.format("%s（%s）", refNode.getName(), formCaption));
			}
		}
		return true;
	}

	@Override
	protected boolean isNeedPublishNewVersion(NoCodeWfNodeDeleteBill node,
		NoCodeWfNodeDeleteBill oldNode) {
		// A new version is needed when either node is missing or the ref id text differs; this
		// check is case-sensitive, unlike the lookup in getRefNode.
		if (oldNode == null || node == null)
			return true;
		boolean diffRefNodeId = !StringUtils.equals(node.getRefNodeId(), oldNode.getRefNodeId());
		if (diffRefNodeId) {
			return true;
		}
		return false;
	}

	@Override
	protected void genAutoService(NoCodeWfNodeDeleteBill node, NoCodeWfNodeDeleteBill oldNode) {
		super.genAutoService(node, oldNode);
		AutoService autoService = node.getAutoService();
		// Set after the base call, on the service object that call leaves on the node.
		autoService.setMethodName("deleteBill");
	}

	@Override
	protected void genInParams(NoCodeWfNodeDeleteBill node, NoCodeWfNodeDeleteBill oldNode) {
		// Adds one group to the node's existing list without clearing it, with four params in a
		// fixed order; refFormId and pkIds are null when the referenced node is not found.
		List<InParams> result = node.getInParams();
		String modelFormId = getModelFormId();
		String refNodeFormId = getRefNodeFormId(node);
		InParams inParams = new InParams();
		List<InParam> params = new ArrayList<>(10);
		InParam businessFormIdInParam = new InParam();
		businessFormIdInParam.setNumber("businessFormId");
		businessFormIdInParam.setValue(modelFormId);
		params.add(businessFormIdInParam);
		InParam businessKeyParam = new InParam();
		businessKeyParam.setNumber("businessKey");
		// Produces the literal expression text "${execution.businessKey}".
		businessKeyParam
				.setValue(String.format("${execution.%s}", "businessKey"));
		params.add(businessKeyParam);
		InParam refFormIdInParam = new InParam();
		refFormIdInParam.setNumber("refFormId");
		refFormIdInParam.setValue(refNodeFormId);
		params.add(refFormIdInParam);
		InParam pkIdParam = new InParam();
		pkIdParam.setNumber("pkIds");
		pkIdParam.setValue(getTargetPkIds(node));
		params.add(pkIdParam);
		inParams.setParams(params);
		result.add(inParams);
	}

	/**
	 * Looks for keys in three places, in turn: the form primary-key variable of the referenced
	 * node, then its "QueryDataSet_id" variable, then its "QueryDataSet" variable. It returns null
	 * when none of these is found.
	 */
	private String getTargetPkIds(NoCodeWfNodeDeleteBill node) {
		NoCodeWfNode refNode = getRefNode(node);
		if (refNode == null)
			return null;
		String result = VariableHelper.getVarOfNodeFormPkId(node.getId(), node.getRefNodeId(),
				this.ncMetaData, this.ctx.getVariables(), this.ctx);
		if (StringUtils.isNotBlank(result))
			return result;
		JSONObject refVar = VariableHelper.findVarFromNodeContainNumber(refNode, "QueryDataSet_id",
				this.ctx.getVariables());
		if (refVar == null) {
			refVar = VariableHelper.findVarFromNodeContainNumber(refNode, "QueryDataSet",
					this.ctx.getVariables());
			if (refVar == null)
				return null;
			String sValue = (String) refVar.get("value");
			if (StringUtils.isNotBlank(sValue)) {
				// Only a proc reference that has no assignee part and is not already an id
				// reference is changed. The lazy match ends at the first "}", so "${proc.x}"
				// becomes "${proc.x_id}".
				if (WfConsts.varProcPattern.matcher(sValue).matches() &&
						!WfConsts.varProcPattern_ASSIGNEE.matcher(sValue).find() &&
						!WfConsts.varProcWithIdPattern.matcher(sValue).matches()) {
					// point the process variable reference at its "_id" counterpart
					sValue = sValue.replaceAll("(\\$\\{proc\\..+?)(\\})", "$1_id$2");
				}
				// A blank value is not returned here; it falls through to the final return, which
				// gives that same blank value.
				return sValue;
			}
		}
		if (refVar == null)
			return null;
		return (String) refVar.get("value");
	}

	/**
	 * Returns the first node whose id matches, ignoring case, or null when the ref id is blank or
	 * nothing matches.
	 */
	private NoCodeWfNode getRefNode(NoCodeWfNodeDeleteBill node) {
		String nodeId = node.getRefNodeId();
		if (StringUtils.isBlank(nodeId))
			return null;
		Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream()
				.filter(n -> nodeId.equalsIgnoreCase(n.getId())).findFirst();
		if (first.isPresent()) {
			return first.get();
		}
		return null;
	}

	private String getRefNodeFormId(NoCodeWfNodeDeleteBill node) {
		NoCodeWfNode refNode = getRefNode(node);
		if (refNode != null && refNode instanceof IHasFormId) {
			return ((IHasFormId) refNode).getTargetFormId();
		}
		return null;
	}

	@Override
	protected void genOutParams(NoCodeWfNodeDeleteBill node, NoCodeWfNodeDeleteBill oldNode) {
	}

	/**
	 * Returns null when the item has no assignment text or no field info is found for it. The out
	 * param is registered with the context before its assignment is read from the context's
	 * cascade lookup for the same text.
	 */
	protected OutParam setupUpdateModelOutParam(UpdateSettingItem updateSettingItem,
		NoCodeWfNodeDeleteBill node) {
		String assignment = updateSettingItem.getAssignment();
		if (StringUtils.isBlank(assignment))
			return null;
		AssignmentInfo assignmentInfo =
				AssignmentHelper.getAssignmentFieldInfoByUpdateBill(updateSettingItem, ncMetaData);
		if (assignmentInfo == null)
			return null;
		OutParam outParam = new OutParam();
		outParam.setNumber(assignmentInfo.getNumber());
		outParam.setName(assignmentInfo.getName());
		outParam.setType(assignmentInfo.getType());
		String toUpdate = updateSettingItem.getAssignment();
		this.ctx.addUpdateAssignment(outParam, node, toUpdate);
		outParam.setAssignment(this.ctx.getCascadeUpdateAssignment(toUpdate));
		outParam.setOption(assignmentInfo.getOption());
		return outParam;
	}

	private String getModelFormId() {
		// Expects the metadata to have a start node, since getFormId is called on the result
		// directly.
		NoCodeWfNodeStart startNode = NoCodeWfMetaHelper.getStartNode(ncMetaData);
		return startNode.getFormId();
	}

	@Override
	public void onBeforeSave(NoCodeWfNodeDeleteBill node, NoCodeWfNodeDeleteBill oldNode) {
		// The form id is set first so that the base save works with the current value.
		fixupFormId(node);
		super.onBeforeSave(node, oldNode);
	}

	@Override
	public void onFixupOutParams(NoCodeWfNodeDeleteBill node) {
		super.onFixupOutParams(node);
		// Fills the form id only when it is still blank after the base fix-up.
		if (StringUtils.isBlank(node.getFormId())) {
			fixupFormId(node);
		}
	}

	@Override
	protected boolean needFixupOutParams(NoCodeWfNodeDeleteBill node) {
		return true;
	}

	private void fixupFormId(NoCodeWfNodeDeleteBill node) {
		NoCodeWfNode refNode = getRefNode(node);
		if (refNode instanceof IHasFormId) {
			node.setFormId(((IHasFormId) refNode).getTargetFormId());
		} else {
			// Clears any stale form id when the referenced node is gone or has no form id.
			node.setFormId(null);
		}
	}
}
