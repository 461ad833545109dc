// Stand-in for the platform's class kd.bos.form.control.events.PropertyEvent.
package kd.bos.form.control.events;

import java.util.Map;

public class PropertyEvent {
    private final String propertName;
    private final Map<String, Object> param;

    public PropertyEvent(String propertName, Map<String, Object> param) {
        this.propertName = propertName;
        this.param = param;
    }

    public String getPropertName() {
        return propertName;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
