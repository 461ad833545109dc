// Stand-in for the platform's class kd.bos.metadata.domainmodel.Property.
package kd.bos.metadata.domainmodel;

import java.util.Map;

public class Property {
    private final Map<String, Object> map;

    public Property(Map<String, Object> map) {
        this.map = map;
    }

    public String getPropertyName() {
        return (String) map.get("propertyName");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getEditor() {
        Map<String, Object> editor = (Map<String, Object>) map.get("editor");
        return editor == null ? Map.of() : editor;
    }
}
