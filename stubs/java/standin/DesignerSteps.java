// Stand-in runtime: the designer's steps, handed to the designer control or to the designer plug-in.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.DesignerCallEvent;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.nocode.ext.form.control.NoCodeFormDesigner;

import java.util.Map;
import java.util.Set;

public final class DesignerSteps {
    private static final Set<String> STEPS = Set.of("designerBar", "keyDown", "designerCall", "propertyClick", "beforeShowPropertyEdit", "designer");

    private DesignerSteps() {
    }

    /** A step with "content" first sets what the person edited in the designer. */
    @SuppressWarnings("unchecked")
    public static boolean run(JSONObject step) {
        if (Host.view() == null || !STEPS.contains(step.getString("step"))) {
            return false;
        }
        NoCodeFormDesigner designer = Host.view().getControl("nocodeformdesigner");
        if (step.containsKey("content")) {
            designer.setContent(step.getJSONObject("content"));
        }
        switch (step.getString("step")) {
            case "designerBar" -> designer.barClick(new DesignerBarEvent(DesignerBarAction.Click, step.getString("key")));
            case "keyDown" -> designer.keyDown(new KeyPressArgs(step.getBooleanValue("ctrl"), step.getIntValue("keyCode")));
            case "designerCall" -> designer.call(new DesignerCallEvent(step.getString("actionId"), plain(step.get("param"))));
            case "propertyClick" -> plugin().click(new PropertyEvent(step.getString("property"), (Map<String, Object>) plain(step.get("param"))));
            case "beforeShowPropertyEdit" -> plugin().showPropertyEdit(
                    new PropertyEvent(step.getString("property"), (Map<String, Object>) plain(step.get("param"))), step.getString("formId"));
            case "designer" -> {
                if (step.containsKey("method")) {
                    JSONArray args = step.containsKey("args") ? step.getJSONArray("args") : new JSONArray();
                    Object result = designer.invoke(step.getString("method"), args);
                    if (result != null) {
                        Journal.add("designer", step.getString("method"), result);
                    }
                }
            }
        }
        return true;
    }

    private static AbstractFormDesignerPlugin plugin() {
        return (AbstractFormDesignerPlugin) Host.plugin();
    }

    /** JSON as plain Java maps and lists (HashMap, ArrayList), explicit nulls kept, as the client's calls arrive. */
    public static Object plain(Object json) {
        try {
            return json == null ? null : new ObjectMapper().readValue(JSON.toJSONString(json, SerializerFeature.WriteMapNullValue), Object.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
