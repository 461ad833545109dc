/*
 * Form plugin for a modal that embeds the no-code approval page in an iframe. On new data it reads
 * the custom params, failing fast when entityNumber, businessKey or procInstId is missing. It
 * resolves the real form id and its app id and builds the iframe URL. A user-task variant appends
 * activity, node business key and user path segments and chooses view or edit mode. Messages
 * posted from the embedded page arrive as custom events, and a content.CloseWindow value of "true"
 * closes the view.
 */
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NcErrorUtil;

/**
 * 审批中心嵌入modal页面 *.formplugin.* -> AbstractFormPlugin
 *
 */
public class NoCodeApprovalPlugin extends AbstractFormPlugin {

	private static final String IFRAMEAP = "iframeap";

	private static final String CLOSEWINDOW = "CloseWindow";

	private static final String CONTENT = "content";

	private Log logger = LogFactory.getLog(NoCodeApprovalPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		IFrame iframe = this.getView().getControl(IFRAMEAP);
		FormShowParameter parameter = getView().getFormShowParameter();

		String entityNumber = (String) parameter.getCustomParam("entityNumber");
		if (StringUtils.isBlank(entityNumber)) {
			throw new KDBizException(
					ResManager.loadKDString("缺少参数:entityNumber。", "NoCodeApprovalPlugin_0", "bos-nocode-formplugin"));
		}
		// The resolved real entity id is used both in the URL and to look up the form's app id.
		String formId = NcEntityTypeUtil.getRealBillEntityIdByNumber(entityNumber);

		Object businessKey = parameter.getCustomParam("businessKey");
		if (businessKey == null) {
			throw new KDBizException(
					ResManager.loadKDString("缺少参数:businessKey。", "NoCodeApprovalPlugin_1", "bos-nocode-formplugin"));
		}
		// 流程实例ID，必传
		Object procInstId = parameter.getCustomParam("procInstId");
		if (procInstId == null) {
			throw new KDBizException(
					ResManager.loadKDString("缺少参数:procInstId。", "NoCodeApprovalPlugin_2", "bos-nocode-formplugin"));
		}
		// 当前用户任务实例ID，可选
		Object taskId = parameter.getCustomParam("taskId");

		// 表单appId
		String formAppId = FormMetaUtil.getAppIdByFormId(formId);
		String pageId = this.getView().getPageId();

		// 含节点参数的动态URL
		Object userTaskActivityId = parameter.getCustomParam("userTaskActivityId");
		Object userTaskBusinessKey = parameter.getCustomParam("userTaskBusinessKey");
		Object userTaskCurrentUserId = parameter.getCustomParam("userTaskCurrentUserId");
		// A non-empty userTaskUrl selects the second URL format below; it stays empty unless
		// userTaskActivityId is given.
		String userTaskUrl = "";
		boolean isHandled = false;
		// busines key为主体单据id，可根据需求动态调整，如业务表格分录行上的单据
		if (userTaskActivityId != null) {
			userTaskUrl = "/" + userTaskActivityId.toString();
			if (userTaskBusinessKey != null) {
				userTaskUrl += "/" + userTaskBusinessKey.toString();
			}
			// A blank userTaskCurrentUserId falls back to the current user, e.g. activity "A1",
			// key "K", current user 42 gives "/A1/K/42".
			if (StringUtils.isNotBlank(userTaskCurrentUserId)) {
				userTaskUrl += "/" + userTaskCurrentUserId.toString();
			} else {
				userTaskUrl += "/" + RequestContext.get().getCurrUserId();
			}

			// handleState matters only in the user-task branch: "handled" in any letter case gives
			// view mode, and anything else, including null, gives edit.
			String handleState = (String) parameter.getCustomParam("handleState");
			isHandled = "handled".equalsIgnoreCase(handleState);
		}

		String url;
		if (StringUtils.isBlank(userTaskUrl)) {
			// E.g. app "app1", form "f1", key 9, instance 7, task 5, page "p" gives
			// "nocode/app1/detail/f1/9/view/flow/7/task/5/cosmic?pageId=p".
			url = String.format("nocode/%s/detail/%s/%s/view/flow/%s/task/%s/cosmic?pageId=%s", formAppId, formId,
					businessKey.toString(), procInstId.toString(), taskId == null ? "" : taskId.toString(), pageId);
		} else {
			// E.g. with userTaskUrl "/A1/K/42" and not handled:
			// "nocode/app1/detail/f1/9/edit/flow/7/cosmic/A1/K/42?pageId=p".
			url = String.format("nocode/%s/detail/%s/%s/%s/flow/%s/cosmic%s?pageId=%s", formAppId, formId,
					businessKey.toString(), isHandled ? "view" : "edit", procInstId.toString(), userTaskUrl, pageId);
		}
		iframe.setSrc(url);
	}

	@Override
	public void customEvent(CustomEventArgs args) {
		super.customEvent(args);
		try {
			// The expected shape is {"content":{"CloseWindow":"true"}}; a missing or empty object
			// at any level ends handling silently.
			JSONObject obj = JSONObject.parseObject(args.getEventArgs());
			logger.debug("NoCodeFlowApprovalPlugin obj:" + obj);
			if (obj == null || obj.isEmpty()) {
				logger.debug("NoCodeFlowApprovalPlugin obj is null");
				return;
			}
			JSONObject contentObj = obj.getJSONObject(CONTENT);
            if (contentObj == null || contentObj.isEmpty()) {
                return;
            }
			Object closeWindow = contentObj.get(CLOSEWINDOW);
			if (StringUtils.isBlank(closeWindow)) {
				return;
			}

			// The value is cast to String, so CloseWindow has to arrive as text; a parse or cast
			// failure is caught below and only logged at debug level.
			if (Boolean.parseBoolean((String) closeWindow)) {
				this.getView().close();
			}
		} catch (Exception e) {
            logger.debug("NoCodeFlowApprovalPlugin is error: " + NcErrorUtil.getStackTrace(e));
		}
	}
}
