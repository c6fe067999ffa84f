/* Stand-in for the host platform (kd.bos): database access; ids come from the stand-in's one sequence. Not the platform's code. */
package kd.bos.db;

import kd.bos.orm.ORM;

public class DB {

    private DB() {
    }

    public static long[] genLongIds(String tableOrEntity, int count) {
        return ORM.create().genLongIds(tableOrEntity, count);
    }

    /** Raw SQL with its parameters on the route's in-memory H2 database (kd.bos.stub.SqlRoutes). */
    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> handler) {
        return kd.bos.stub.SqlRoutes.query(dbRoute.getRouteKey(), sql, params, handler);
    }
}
