/*
 * Message listener that pushes a WebSocket message-node notice to each receiver of a workflow
 * message tagged as no-code. From the callback data it reads the tag and userIds, then loads the
 * message by id through the wrapper and sends its content to each user. Failures inside the
 * callback are caught and logged at debug level instead of being thrown.
 */
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMsgEventListener;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.constant.MessageType;
import kd.bos.nocode.wf.wrap.WfMessageServiceWrapper;
import kd.bos.nocode.ws.WebSocketConstants;
import kd.bos.nocode.ws.WsMessageSender;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.collections4.CollectionUtils;

public class NoCodeFlowMsgEventListener implements IMsgEventListener {

    private static final Log logger = LogFactory.getLog(NoCodeFlowMsgEventListener.class);

    /**
     * The no-arg constructor fills this from WfMessageServiceWrapper.create(); the other
     * constructor accepts any instance.
     */
    public final WfMessageServiceWrapper wfMessageServiceWrapper;

    public static final String USER_IDS = "userIds";

    public NoCodeFlowMsgEventListener() {
        this(WfMessageServiceWrapper.create());
    }

    public NoCodeFlowMsgEventListener(WfMessageServiceWrapper wfMessageServiceWrapper) {
        this.wfMessageServiceWrapper = wfMessageServiceWrapper;
    }

    @Override
    public void subFailMsgInfo(Long msgId, Map<String, Object> data) {
        try {
            // Skips data whose tag differs, ignoring case, from the no-code description; a missing
            // tag is null and never matches.
            if (!CommonConstants.getBosNocodeDesc().equalsIgnoreCase((String) data.get("tag"))) {
                return;
            }
            List<Object> userIds = (List) data.getOrDefault(USER_IDS, new JSONArray());
            // Ids are parsed from their string form into a Set, so a repeated id gets one notice.
            Set<Long> longUserIds = userIds.stream().map(e -> Long.parseLong(String.valueOf(e))).collect(Collectors.toSet());
            final String MESSAGE_RECEIVER = ResManager.loadKDString("消息接受人：%s",
                    "NoCodeFlowMsgEventListener_0", "bos-nocode-formplugin", longUserIds);
            logger.debug(MESSAGE_RECEIVER);

            // The lookup takes a list of ids, but only the first MessageInfo returned is used; an
            // empty or missing messageInfos list sends nothing.
            Map<String, Object> messageMap = wfMessageServiceWrapper.getMessageById(Lists.newArrayList(msgId));
            List<MessageInfo> messageInfos = (List<MessageInfo>) messageMap.get("messageInfos");
            if (CollectionUtils.isNotEmpty(messageInfos)) {
                MessageInfo messageInfo = messageInfos.get(0);
                logger.debug("messageInfo: {}", messageInfo);

                // Each notice carries the looked-up message's own id and content with an empty
                // parameter map.
                longUserIds.forEach(userId -> WsMessageSender.sendMessageNotice(userId, messageInfo.getId(),
                        WebSocketConstants.getMessageCenterDesc(), messageInfo.getContent(),
                        MessageType.WF_MESSAGE_NODE, new HashMap<>(0)));
            }
        } catch (Exception e) {
            logger.debug("handle message event exception: {}", e.getMessage(), e);
        }
    }
}
