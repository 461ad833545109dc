// Stand-in for the platform's class kd.bos.servicehelper.operation.DeleteServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }

    public static int delete(MainEntityType entityType, Object[] pkIds) {
        return Orm.delete(entityType.getName(), new QFilter("id", "in", pkIds).toArray());
    }
}
