// Stand-in runtime: the runner. It reads a scenario, opens the plug-in's form, fires each step's event the way
// the platform would, and prints the journal.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.SessionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public final class Host {
    private static View view;
    private static AbstractFormPlugin plugin;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        run(JSON.parseObject(Files.readString(Path.of(args[0])))).forEach(System.out::println);
    }

    public static View view() {
        return view;
    }

    public static AbstractFormPlugin plugin() {
        return plugin;
    }

    /** Runs a scenario and gives its journal; an exception a step ends in is journalled as the person would see it. */
    public static List<String> run(JSONObject scenario) {
        SessionManager.getCurrent().clear();
        Platform.load(scenario);
        view = null;
        plugin = null;
        try {
            if (scenario.containsKey("form")) {
                open(scenario.getJSONObject("form"));
            }
            for (Object step : scenario.getJSONArray("steps")) {
                try {
                    step((JSONObject) step);
                } catch (RuntimeException e) {
                    Journal.add("exception", e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(Journal.lines());
    }

    private static void open(JSONObject form) throws ReflectiveOperationException {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(form.getString("formId"));
        if (form.containsKey("pageId")) {
            parameter.setPageId(form.getString("pageId"));
        }
        if (form.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf(form.getString("status")));
        }
        if (form.containsKey("params")) {
            parameter.getCustomParams().putAll(form.getJSONObject("params"));
        }
        View parent = null;
        if (form.containsKey("parent")) {
            // The page that opened this form ({formId, pageId, pkId}): a view of its own with its record loaded.
            JSONObject opener = form.getJSONObject("parent");
            FormShowParameter shown = new FormShowParameter();
            shown.setFormId(opener.getString("formId"));
            shown.setPageId(opener.getString("pageId"));
            parent = new View(shown, null);
            parent.getModel().load(opener.get("pkId"));
        }
        view = new View(parameter, parent);
        if (form.containsKey("pageCache")) {
            form.getJSONObject("pageCache").forEach((key, value) -> view.getPageCache().put(key, String.valueOf(value)));
        }
        if (form.containsKey("controls")) {
            for (Map.Entry<String, Object> entry : form.getJSONObject("controls").entrySet()) {
                Control control = (Control) Class.forName(entry.getValue().toString()).getConstructor().newInstance();
                control.setKey(entry.getKey());
                view.putControl(control);
            }
        }
        plugin = (AbstractFormPlugin) Class.forName(form.getString("plugin")).getConstructor().newInstance();
        plugin.setView(view);
    }

    private static void step(JSONObject step) throws ReflectiveOperationException {
        String key = step.getString("key");
        EventObject event = view == null ? null : new EventObject(view);
        switch (step.getString("step")) {
            case "initialize" -> plugin.initialize();
            case "registerListener" -> plugin.registerListener(event);
            case "afterCreateNewData" -> plugin.afterCreateNewData(event);
            case "beforeBindData" -> plugin.beforeBindData(event);
            case "afterBindData" -> plugin.afterBindData(event);
            case "click" -> {
                Control button = view.getControl(key) != null ? view.getControl(key) : new Button();
                button.setKey(key);
                if (listened(key)) {
                    plugin.click(new EventObject(button));
                }
            }
            case "itemClick" -> {
                if (listened(key)) {
                    plugin.itemClick(new ItemClickEvent(view, step.getString("item")));
                }
            }
            case "customEvent" -> plugin.customEvent(new CustomEventArgs(view, key, step.getString("eventArgs")));
            case "onGetControl" -> {
                OnGetControlArgs args = new OnGetControlArgs(view, key);
                plugin.onGetControl(args);
                Journal.add("control", key, args.getControl() == null ? "none" : args.getControl().toString());
            }
            case "closedCallBack" -> plugin.closedCallBack(new ClosedCallBackEvent(view, step.getString("actionId")));
            case "setValue" -> {
                String target = view.getPageCache().get("targetFormPageId");
                View bill = target == null ? view : (View) SessionManager.getCurrent().getView(target);
                bill.getModel().setValue(step.getString("field"), step.get("value"));
            }
            case "call" -> call(step);
            case "query" -> Journal.add("query", Db.query(step.getString("sql")));
            default -> {
                if (!DesignerSteps.run(step) && !WfSteps.run(step) && !WfModelSteps.run(step)) {
                    throw new IllegalArgumentException("unknown step " + step.getString("step"));
                }
            }
        }
    }

    private static boolean listened(String key) {
        if (!view.isListened(key)) {
            Journal.add("notListened", key);
        }
        return view.isListened(key);
    }

    private static void call(JSONObject step) throws ReflectiveOperationException {
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        for (Method method : Class.forName(step.getString("class")).getMethods()) {
            if (method.getName().equals(step.getString("method")) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.getObject(i, method.getParameterTypes()[i]);
                }
                try {
                    Journal.add("call", step.getString("method"), method.invoke(null, values));
                } catch (InvocationTargetException e) {
                    throw (RuntimeException) e.getCause();
                }
                return;
            }
        }
        throw new IllegalArgumentException("no method " + step.getString("method"));
    }
}
