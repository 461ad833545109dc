// Stand-in for the platform's class kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp.
package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.nocode.ext.form.control.NoCodeBizButton;

import java.util.Map;

/** A business button of the designer metadata: one formmeta item (_Type_ NoCodeBizButtonAp, Key, Name ...), kept as its map. */
public class NoCodeBizButtonAp {
    private final Map<String, Object> item;

    public NoCodeBizButtonAp(Map<String, Object> item) {
        this.item = item;
    }

    @SuppressWarnings("unchecked")
    public LocaleString getName() {
        Object name = item.get("Name");
        return name instanceof Map ? LocaleString.fromMap((Map<String, String>) name) : new LocaleString(String.valueOf(name));
    }

    public Control buildRuntimeControl() {
        NoCodeBizButton button = new NoCodeBizButton();
        button.setKey((String) item.get("Key"));
        return button;
    }

    public void setTriggerProcess(String value) {
        item.put("TriggerProcess", value);
    }

    public void setTriggerProcessAfterInput(String value) {
        item.put("TriggerProcessAfterInput", value);
    }

    public void setInputForm(String value) {
        item.put("InputForm", value);
    }

    public void setInputContent(String value) {
        item.put("InputContent", value);
    }
}
