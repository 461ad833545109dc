// Stand-in for the platform's class kd.bos.db.DBRoute: every route leads to the run's one database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");

    public DBRoute(String routeKey) {
    }
}
