// Stand-in for the platform's interface kd.bos.message.api.IMsgEventListener.
package kd.bos.message.api;

import java.util.Map;

public interface IMsgEventListener {
    void subFailMsgInfo(Long msgId, Map<String, Object> data);
}
