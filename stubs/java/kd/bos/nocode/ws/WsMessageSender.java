// Stand-in for the platform's class kd.bos.nocode.ws.WsMessageSender.
package kd.bos.nocode.ws;

import java.util.Map;

import kd.bos.nocode.constant.MessageType;
import standin.Journal;

public final class WsMessageSender {
    private WsMessageSender() {
    }

    public static void sendMessageNotice(Long userId, Long id, String title, String content, MessageType type, Map<String, Object> showParams) {
        // Nothing reaches the user here; the notice is only journaled, unlike the platform.
        Journal.add("ws", userId, type.name(), id, title, content, showParams);
    }
}
