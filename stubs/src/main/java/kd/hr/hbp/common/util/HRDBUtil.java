/* Stand-in for the HR base layer (kd.hr.hbp): raw SQL through the platform's DB.query, on the in-memory H2 database of the route. Not the platform's code. */
package kd.hr.hbp.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class HRDBUtil {

    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(dbRoute, sql, params, handler);
    }
}
