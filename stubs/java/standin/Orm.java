// Stand-in runtime: the ORM helpers' shared work — an entity's table and its rows as DynamicObjects.
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Orm {
    private Orm() {
    }

    /** The table of an entity: a form id resolves to its number through the forms records. */
    public static String table(String entityName) {
        return Platform.formNumber(entityName);
    }

    public static DynamicObjectCollection select(String entityName, String fields, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String columns = fields == null || fields.isBlank() ? "*" : fields;
        String sql = "select " + columns + " from " + table(entityName) + QFilter.where(filters, params);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> row : Db.query(sql, params.toArray())) {
            DynamicObject object = new DynamicObject(entityName);
            row.forEach(object::set);
            rows.add(object);
        }
        return rows;
    }

    /** Inserts the object, or updates its row when one with its id exists; a missing id is generated. */
    public static void save(DynamicObject object) {
        String table = table(object.getEntityName());
        List<String> columns = Db.columns(table);
        if (object.getPkValue() == null || "0".equals(object.getPkValue().toString())) {
            object.set("id", Db.nextId());
        }
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        object.getValues().forEach((name, value) -> {
            if (columns.contains(name) && !"id".equals(name)) {
                names.add(name);
                values.add(value);
            }
        });
        values.add(object.getPkValue());
        if (!Db.query("select id from " + table + " where id = ?", object.getPkValue()).isEmpty()) {
            if (!names.isEmpty()) {
                Db.update("update " + table + " set " + String.join(" = ?, ", names) + " = ? where id = ?", values.toArray());
            }
        } else {
            names.add("id");
            Db.update("insert into " + table + " (" + String.join(", ", names) + ") values ("
                    + "?, ".repeat(names.size() - 1) + "?)", values.toArray());
        }
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        return Db.update("delete from " + table(entityName) + QFilter.where(filters, params), params.toArray());
    }
}
