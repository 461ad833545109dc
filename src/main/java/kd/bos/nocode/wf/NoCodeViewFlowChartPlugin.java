/*
 * Form plugin that shows a process instance's flow chart in an embedded iframe. It requires the
 * procInstId custom param and looks up the process definition for that instance. From the
 * definition it takes the model id and entity id, resolves the entity's app id, and points the
 * iframe at the resulting URL.
 */
package kd.bos.nocode.wf;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;

/**
 * 画板嵌入modal页面 *.formplugin.* -> AbstractFormPlugin
 *
 */
public class NoCodeViewFlowChartPlugin extends AbstractFormPlugin {

	private static final String IFRAMEAP = "iframeap";
	@Override
	public void afterCreateNewData(EventObject e) {
		IFrame iframe 			= this.getView().getControl(IFRAMEAP);
		FormShowParameter parameter = this.getView().getFormShowParameter();

		Object procInstId = parameter.getCustomParam("procInstId");
		if(procInstId == null) {
			throw new KDBizException( ResManager.loadKDString("缺少参数:procInstId。",
					"NoCodeViewFlowChartPlugin_0", "bos-nocode-formplugin") );
		}

		// 通过实例id获取流程定义
		long lProcInstId = Long.parseLong(procInstId.toString());
		ProcessDefinitionInfo procDefInfo =
				NoCodeWorkflowServiceHelper.getProcessDefinitionInfoByProcInstId(lProcInstId);
		if(procDefInfo == null) {
			// The instance id is appended after the localized text rather than formatted into it.
			throw new KDBizException(ResManager.loadKDString("流程定义获取失败:",
					"NoCodeViewFlowChartPlugin_1", "bos-nocode-formplugin") + procInstId.toString());
		}

		Long modelId =  procDefInfo.getModelId();
		String entityId = procDefInfo.getEntityId();
		// 获取表单appId
		String appId = FormMetaUtil.getAppIdByFormId(entityId);

		// E.g. app "app1", model 3, instance 7 gives "nocode/app1/flow/3/7/cosmic".
		String url = String.format("nocode/%s/flow/%s/%s/cosmic", appId, modelId, procInstId.toString());

		iframe.setSrc(url);
	}

}
