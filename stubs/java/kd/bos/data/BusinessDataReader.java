// Stand-in for the platform's class kd.bos.data.BusinessDataReader.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Orm;

import java.util.LinkedHashMap;
import java.util.Map;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : Orm.select(entityName, "*", filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }
}
