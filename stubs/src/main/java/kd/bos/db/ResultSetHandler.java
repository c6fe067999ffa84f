/* Stand-in for the host platform (kd.bos): turns the rows of a raw SQL query into a value. Not the platform's code. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
