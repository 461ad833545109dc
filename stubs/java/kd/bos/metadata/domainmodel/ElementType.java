// Stand-in for the platform's class kd.bos.metadata.domainmodel.ElementType.
package kd.bos.metadata.domainmodel;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** A field type: {"id", "baseType", "accept": {...}, "properties": [{"propertyName", "editor": {"default"}}]}. */
public class ElementType {
    private final Map<String, Object> map;

    public ElementType(Map<String, Object> map) {
        this.map = map;
    }

    public String getId() {
        return (String) map.get("id");
    }

    public String getBaseType() {
        return (String) map.get("baseType");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getAccept() {
        return (Map<String, Object>) map.get("accept");
    }

    @SuppressWarnings("unchecked")
    public List<Property> getProperties() {
        List<Map<String, Object>> properties = (List<Map<String, Object>>) map.get("properties");
        return properties == null ? List.of() : properties.stream().map(Property::new).collect(Collectors.toList());
    }
}
