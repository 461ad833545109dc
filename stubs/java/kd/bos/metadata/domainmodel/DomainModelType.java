// Stand-in for the platform's class kd.bos.metadata.domainmodel.DomainModelType.
package kd.bos.metadata.domainmodel;

import kd.bos.dataentity.metadata.IDataEntityType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The domain model of field types: {"categories": [{"id", "elementTypes": [...]}]}. */
public class DomainModelType {
    private final Map<String, Object> map;

    public DomainModelType(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * Always a new empty list here, whereas the platform returns its domain models' entity types.
     */
    public static List<IDataEntityType> getDomainModelTypeEntityTypes() {
        return new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    public List<Category> getCategories() {
        List<Map<String, Object>> categories = (List<Map<String, Object>>) map.get("categories");
        return categories == null ? List.of() : categories.stream().map(Category::new).collect(Collectors.toList());
    }

    public ElementType getElementType(String elementTypeId) {
        return getCategories().stream().flatMap(c -> c.getElementTypes().stream())
                .filter(e -> e.getId().equals(elementTypeId)).findFirst().orElse(null);
    }
}
