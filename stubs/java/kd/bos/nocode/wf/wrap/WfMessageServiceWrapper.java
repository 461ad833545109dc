// Stand-in for the platform's class kd.bos.nocode.wf.wrap.WfMessageServiceWrapper.
package kd.bos.nocode.wf.wrap;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Platform;

/** Reads the records of group "messages" (content by message id). */
public class WfMessageServiceWrapper {
    public static WfMessageServiceWrapper create() {
        return new WfMessageServiceWrapper();
    }

    public Map<String, Object> getMessageById(List<Long> msgIds) {
        List<MessageInfo> infos = new ArrayList<>();
        for (Long id : msgIds) {
            JSONObject message = Platform.group("messages").getJSONObject(String.valueOf(id));
            if (message != null) {
                infos.add(new MessageInfo(id, message.getString("content")));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("messageInfos", infos);
        return result;
    }
}
