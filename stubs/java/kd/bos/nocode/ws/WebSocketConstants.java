// Stand-in for the platform's class kd.bos.nocode.ws.WebSocketConstants.
package kd.bos.nocode.ws;

import kd.bos.dataentity.resource.ResManager;

public final class WebSocketConstants {
    private WebSocketConstants() {
    }

    public static String getMessageCenterDesc() {
        return ResManager.loadKDString("消息中心", "WebSocketConstants_0", "bos-nocode-common");
    }
}
