// Stand-in for the platform's class kd.bos.db.DB: runs the given SQL on the run's H2 database.
package kd.bos.db;

import kd.bos.dataentity.SqlParameter;
import standin.Db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DB {
    public static long genGlobalLongId() {
        return Db.nextId();
    }

    /**
     * Ignores route, unlike the platform, which chooses the database by it.
     */
    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = Db.connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i].getValue());
            }
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }
}
