// Stand-in runtime: the runner's workflow steps handleEvent and msgEvent; each builds the event and calls the plug-in.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.JsonEvent;
import kd.bos.message.api.IMsgEventListener;

public final class WfSteps {
    private WfSteps() {
    }

    /** handleEvent {"plugin","source","variables","eventId"}; msgEvent {"plugin","msgId","data"}. */
    public static boolean run(JSONObject step) {
        String name = step.getString("step");
        if (!"handleEvent".equals(name) && !"msgEvent".equals(name)) {
            return false;
        }
        Object plugin;
        try {
            plugin = Class.forName(step.getString("plugin")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no plug-in " + step.getString("plugin"), e);
        }
        if ("handleEvent".equals(name)) {
            ((IEventServicePlugin) plugin).handleEvent(new JsonEvent(step.getLong("eventId"), text(step.get("source")), text(step.get("variables"))));
        } else {
            ((IMsgEventListener) plugin).subFailMsgInfo(step.getLong("msgId"), step.getJSONObject("data"));
        }
        return true;
    }

    /** Scenario JSON is handed on as the text the event service would send. */
    private static String text(Object value) {
        return value == null || value instanceof String ? (String) value : JSON.toJSONString(value);
    }
}
