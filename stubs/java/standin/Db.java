// Stand-in runtime: the business database, H2 in memory in MSSQLServer mode; writes go to the journal.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Db {
    private static int runs;
    private static Connection connection;

    private Db() {
    }

    static void reset() {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection("jdbc:h2:mem:run" + (++runs) + ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE");
            execute("create sequence standin_ids start with 100001");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Connection connection() {
        if (connection == null) {
            reset();
        }
        return connection;
    }

    /** The next id of the run's sequence (ids start at 100001, so they differ from a scenario's own). */
    public static long nextId() {
        return ((Number) query("select next value for standin_ids").get(0).values().iterator().next()).longValue();
    }

    /** Runs a scenario's set-up statement; not journalled. */
    public static void execute(String sql) {
        try (Statement statement = connection().createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Runs a select with its parameters; each row maps lower-case column names to values, in column order. */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Runs an insert, update or delete with its parameters and journals it; gives the count of rows changed. */
    public static int update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            int count = statement.executeUpdate();
            Journal.add("db", sql, params, count);
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** The lower-case column names of a table, in order; empty when there is no such table. */
    public static List<String> columns(String table) {
        List<String> columns = new ArrayList<>();
        for (Map<String, Object> row : query("select column_name from information_schema.columns where lower(table_name) = ? order by ordinal_position", table.toLowerCase())) {
            columns.add(row.get("column_name").toString().toLowerCase());
        }
        return columns;
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
