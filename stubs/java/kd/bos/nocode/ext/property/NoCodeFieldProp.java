// Stand-in for the platform's class kd.bos.nocode.ext.property.NoCodeFieldProp: a runtime property built from a designer item.
package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

import java.util.Map;

public class NoCodeFieldProp implements IDataEntityProperty {
    private final String name;
    private final Map<String, Object> item;

    public NoCodeFieldProp(String name, Map<String, Object> item) {
        this.name = name;
        this.item = item;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getId() {
        return (String) item.get("Id");
    }

    /** A custom property is the item's value under the capitalised name ("showType" reads ShowType). */
    @Override
    public Object getCustomProperty(String key) {
        return item.get(Character.toUpperCase(key.charAt(0)) + key.substring(1));
    }
}
