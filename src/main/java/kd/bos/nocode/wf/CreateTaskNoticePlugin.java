/*
 * Handles a task-created workflow event by sending a WebSocket to-do notice to each user listed in
 * the event. It first requires the current user to be in the no-code license group. It then parses
 * the source as a JSON array whose first element carries userIds and taskId, loads the task
 * through the wrapper, and goes on only for tasks of process type "NoCodeFlow". The process
 * definition supplies the name for the message text and the target form, and every notice sent
 * shares one showParams map.
 */
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.constant.MessageType;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.wf.wrap.NoCodeWorkflowServiceHelperWrapper;
import kd.bos.nocode.ws.WebSocketConstants;
import kd.bos.nocode.ws.WsMessageSender;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 创建任务触发的通知插件
 *
 */
public class CreateTaskNoticePlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(CreateTaskNoticePlugin.class);
    private static final String USER_IDS = "userIds";
    private static final String TASK_ID = "taskId";
    /**
     * All task, process definition and business key lookups go through this wrapper; the no-arg
     * constructor uses the instance from create().
     */
    private final NoCodeWorkflowServiceHelperWrapper noCodeWorkflowServiceHelperWrapper;

    public CreateTaskNoticePlugin() {
        this(NoCodeWorkflowServiceHelperWrapper.create());
    }

    public CreateTaskNoticePlugin(NoCodeWorkflowServiceHelperWrapper noCodeWorkflowServiceHelperWrapper) {
        this.noCodeWorkflowServiceHelperWrapper = noCodeWorkflowServiceHelperWrapper;
    }

    /**
     * Template with three slots: process name, task type description and task subject.
     */
    private String getMsgFmtWithSubject() {
        return ResManager.loadKDString("待办任务：您有一条【%s】的%s待处理，任务主题：【%s】",
                "CreateTaskNoticePlugin_0", "bos-nocode-formplugin");
    }

    /**
     * Two-slot variant for tasks without a usable subject.
     */
    private String getMsgFmtWithOutSubject() {
        return ResManager.loadKDString("待办任务：您有一条【%s】的%s待处理",
                "CreateTaskNoticePlugin_1", "bos-nocode-formplugin");
    }

    @Override
    public Object handleEvent(KDBizEvent evt) {
        long currUserId = RequestContext.get().getCurrUserId();
        // A user outside the no-code license group ends handling with null before the event is
        // parsed.
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, CommonConstants.LICENSE_NOCODE_GROUP_ID);
        if (!licenseCheckResult.getHasLicense()) {
            logger.info("There is no NoCode License Group, userId = {}.", currUserId);
            return null;
        }
        logger.info("lang={}", RequestContext.get().getLang());

        final String LISTEN_TASK_CREATED_EVENT = ResManager.loadKDString("待办任务创建通知事件：source=%1$s，id=%2$s",
                "CreateTaskNoticePlugin_2", "bos-nocode-formplugin", evt.getSource(), evt.getEventId());
        logger.debug(LISTEN_TASK_CREATED_EVENT);
        String source = evt.getSource();
        // Only element 0 of the parsed array is read; any further elements are ignored.
        JSONArray jsons = JSON.parseArray(source);
        Map<String, Object> map = (Map) JSON.parse(jsons.getString(0));
        // A missing userIds key defaults to an empty array, so no notices are sent. Each id is
        // parsed from its string form, so "1001" and 1001 both become 1001L, and the Set keeps one
        // copy of duplicates.
        List<Object> userIds = (List) map.getOrDefault(USER_IDS, new JSONArray());
        Set<Long> longUserIds = userIds.stream().map(e -> Long.parseLong(String.valueOf(e))).collect(Collectors.toSet());

        // taskId must be present and numeric: a missing key gives String.valueOf(null) = "null",
        // which makes parseLong throw NumberFormatException.
        TaskInfo taskInfo = noCodeWorkflowServiceHelperWrapper.findTaskById(Long.parseLong(String.valueOf(map.get(TASK_ID))));
        // Events for unknown tasks, or for tasks of any other process type, end here with no
        // notice.
        if (Objects.isNull(taskInfo) || !Objects.equals(taskInfo.getProcessType(), "NoCodeFlow")) {
            return null;
        }

        Long processDefinitionId = taskInfo.getProcessDefinitionId();
        ProcessDefinitionInfo processDefinitionInfo = noCodeWorkflowServiceHelperWrapper.getProcessDefinitionInfoById(processDefinitionId);
        if (Objects.isNull(processDefinitionInfo)) {
            final String PROCESS_DEFINITION_INFO_NOT_EXIST = ResManager.loadKDString("流程定义信息为空，processDefinitionId=%s。",
                    "CreateTaskNoticePlugin_3", "bos-nocode-formplugin", processDefinitionId);
            logger.debug(PROCESS_DEFINITION_INFO_NOT_EXIST);
            return null;
        }

        String processName = processDefinitionInfo.getName().toString();
        String taskTypeDesc = WfProcessUtils.getToHandleTaskTypeDesc(taskInfo.getCategory());
        String taskSubject = taskInfo.getSubject() == null ? null : taskInfo.getSubject().toString();
        String messageContent;
        // The three-slot template is used only when both the raw subject and its string form are
        // non-blank, e.g. process "Leave", subject "Trip". Otherwise the subject is left out.
        if (StringUtils.isNotBlank(taskInfo.getSubject()) && StringUtils.isNotBlank(taskSubject)) {
            messageContent = String.format(getMsgFmtWithSubject(), processName, taskTypeDesc, taskSubject);
        } else {
            messageContent = String.format(getMsgFmtWithOutSubject(), processName, taskTypeDesc);
        }

        // Capacity 8 covers the at most seven entries put below.
        Map<String, Object> showParams = new HashMap<>(8);
        showParams.put("targetFormId", processDefinitionInfo.getEntityNumber());
        // appId is resolved from the task's entity number, while targetFormId comes from the
        // process definition.
        showParams.put("appId", FormMetaUtil.getAppIdByFormNumber(taskInfo.getEntityNumber()));
        showParams.put("pkId", noCodeWorkflowServiceHelperWrapper.getBusinessKeyByProcessInstanceId(taskInfo.getProcessInstanceId()));
        showParams.put("procInstId", String.valueOf(taskInfo.getProcessInstanceId()));
        // Case-insensitive check. Only user tasks add the node id, the node business key and the
        // comma-joined recipients, e.g. {1001,1002} gives "1001,1002" in the Set's iteration
        // order.
        if ("UserTask".equalsIgnoreCase(taskInfo.getCategory())) {
            showParams.put("activityId", taskInfo.getTaskDefinitionKey());
            showParams.put("nodeBusinessKey", taskInfo.getBusinessKey());
            showParams.put("userTaskCurrentUserId",
                    longUserIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        // One notice per recipient, all with the same text and the same showParams instance; the
        // task id is passed as the message id.
        longUserIds.forEach(userId -> WsMessageSender.sendMessageNotice(userId, taskInfo.getId(),
                WebSocketConstants.getMessageCenterDesc(), messageContent,
                MessageType.WF_TO_HANDLED_TASK, showParams));
        return null;
    }

}
