// Stand-in for the platform's class kd.bos.nocode.ext.form.control.NoCodeFormDesigner.
package kd.bos.nocode.ext.form.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.DesignerBarListener;
import kd.bos.form.control.DesignerCallListener;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.DesignerCallEvent;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.nocode.ext.defvalue.NoCodeFilterConfigListener;
import kd.bos.nocode.ext.defvalue.RuleListener;
import standin.DesignerSteps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The form designer: holds the content the person edited and hands the designer's calls to its listeners. */
public class NoCodeFormDesigner extends Control {
    private final List<DesignerBarListener> bars = new ArrayList<>();
    private final List<DesignerCallListener> calls = new ArrayList<>();
    private final List<ShortCutKeyListener> keys = new ArrayList<>();
    private final Set<Object> designers = new LinkedHashSet<>();
    private JSONObject content;

    /** The stand-in creates no UI elements. */
    public void addCreateUIElemntListener(Object listener) {
    }

    public void addBarListener(DesignerBarListener listener) {
        bars.add(listener);
    }

    public void addCallListener(DesignerCallListener listener) {
        calls.add(listener);
    }

    public void addShortCutKeyListener(ShortCutKeyListener listener) {
        keys.add(listener);
    }

    public void addFormDesignerListeners(NoCodeFilterConfigListener listener) {
        designers.add(listener);
    }

    public void addRuleListener(RuleListener listener) {
        designers.add(listener);
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }

    /** The edited content as the client sends it: a fresh copy each time, or null before any edit. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getContent() {
        return content == null ? null : (Map<String, Object>) DesignerSteps.plain(content);
    }

    public void barClick(DesignerBarEvent e) {
        bars.forEach(l -> l.designerBarClick(e));
    }

    public void call(DesignerCallEvent e) {
        calls.forEach(l -> l.doCall(e));
    }

    public void keyDown(KeyPressArgs e) {
        keys.forEach(l -> l.keyDown(e));
    }

    /** Calls the listeners' public method of that name with the arguments; gives the last non-null result. */
    public Object invoke(String name, JSONArray args) {
        Object result = null;
        boolean found = false;
        for (Object listener : designers) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        values[i] = Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)
                                ? DesignerSteps.plain(args.get(i)) : TypeUtils.cast(args.get(i), type, ParserConfig.getGlobalInstance());
                    }
                    found = true;
                    try {
                        Object value = method.invoke(listener, values);
                        result = value == null ? result : value;
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    break;
                }
            }
        }
        if (!found) {
            throw new IllegalArgumentException("no designer method " + name);
        }
        return result;
    }
}
