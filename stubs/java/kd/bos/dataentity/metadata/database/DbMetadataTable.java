// Stand-in for the platform's class kd.bos.dataentity.metadata.database.DbMetadataTable.
package kd.bos.dataentity.metadata.database;

import java.util.Map;
import java.util.TreeMap;

public class DbMetadataTable {
    private final Map<String, Object> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** Column name (any case) to its name. */
    public Map<String, Object> getColumns() {
        return columns;
    }
}
