// Stand-in for the platform's class kd.bos.metadata.dao.AlterTableUtil.
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.database.DbMetadataTable;
import standin.Db;

import java.util.List;

public class AlterTableUtil {
    /** The table's columns in the run's database; null when there is no such table. */
    public static DbMetadataTable getTableSchema(String dbRouteKey, String tableName, boolean flag) {
        List<String> columns = Db.columns(tableName);
        if (columns.isEmpty()) {
            return null;
        }
        DbMetadataTable table = new DbMetadataTable();
        columns.forEach(c -> table.getColumns().put(c, c));
        return table;
    }
}
