// Stand-in runtime: the runner's workflow designer steps wfSync and wfConvert; each runs one node class on a model.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroService;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.convert.node.WfModelAutoMicroServiceConvert;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

public final class WfModelSteps {
    private WfModelSteps() {
    }

    /**
     * wfSync {"class","model","oldModel","node"}; wfConvert {"class","action":"disp|save|fixup","model","oldModel","node"}.
     * Models are platform records "wfModels": {key: {"nodes":[...], "variables": {node id: [variables other nodes gave]}}}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean run(JSONObject step) {
        String name = step.getString("step");
        if (!"wfSync".equals(name) && !"wfConvert".equals(name)) {
            return false;
        }
        JSONObject model = Platform.group("wfModels").getJSONObject(step.getString("model"));
        NoCodeWfMetaData meta = NoCodeWfMetaHelper.deserializeFromMap(model, null);
        NoCodeWfMetaData old = step.containsKey("oldModel")
                ? NoCodeWfMetaHelper.deserializeFromMap(Platform.group("wfModels").getJSONObject(step.getString("oldModel")), null) : null;
        WfDesignerCtx ctx = new WfDesignerCtx(meta);
        JSONObject vars = model.getJSONObject("variables");
        if (vars != null) {
            vars.forEach((id, v) -> ctx.getVariables().computeIfAbsent(id, k -> new JSONArray()).addAll((JSONArray) v));
        }
        NoCodeWfNode node = node(meta, step.getString("node"));
        NoCodeWfNodeAutoMicroService auto = node instanceof NoCodeWfNodeAutoMicroService ? (NoCodeWfNodeAutoMicroService) node : null;
        try {
            Constructor<?> constructor = Class.forName(step.getString("class")).getConstructors()[0];
            if ("wfSync".equals(name)) {
                WfDesignerMetaSyncEvent event = new WfDesignerMetaSyncEvent();
                Object sync = constructor.getParameterCount() == 4 ? constructor.newInstance(ctx, event, meta, old)
                        : constructor.newInstance(ctx, event, meta);
                ((AbstractWfModelSync) sync).sync(node);
                JSONObject result = event.getNodes().getJSONObject(node.getId());
                Journal.add("wfVars", node.getId(), result.get("vars"));
                Journal.add("wfErrors", node.getId(), result.get("errors"));
                return true;
            }
            WfModelAutoMicroServiceConvert convert = (WfModelAutoMicroServiceConvert) constructor.newInstance(ctx, meta);
            switch (step.getString("action")) {
                case "disp" -> Journal.add("wfDisp", convert.convertToDisp(auto));
                case "save" -> {
                    convert.onBeforeSave(auto, old == null ? null : node(old, node.getId()));
                    Journal.add("wfSave", node);
                }
                default -> {
                    convert.fixupOutParams(auto);
                    Journal.add("wfFixup", node);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot run " + step.getString("class"), e);
        }
        return true;
    }

    private static <N extends NoCodeWfNode> N node(NoCodeWfMetaData meta, String id) {
        return (N) meta.getNodes().stream().filter(n -> n.getId().equals(id)).findFirst().orElse(null);
    }
}
