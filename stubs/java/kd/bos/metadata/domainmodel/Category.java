// Stand-in for the platform's class kd.bos.metadata.domainmodel.Category.
package kd.bos.metadata.domainmodel;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Category {
    private final Map<String, Object> map;

    public Category(Map<String, Object> map) {
        this.map = map;
    }

    public String getId() {
        return (String) map.get("id");
    }

    @SuppressWarnings("unchecked")
    public List<ElementType> getElementTypes() {
        List<Map<String, Object>> types = (List<Map<String, Object>>) map.get("elementTypes");
        return types == null ? List.of() : types.stream().map(ElementType::new).collect(Collectors.toList());
    }
}
