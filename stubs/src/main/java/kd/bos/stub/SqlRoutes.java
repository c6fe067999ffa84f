/* Stand-in for the host platform (kd.bos): one in-memory H2 database per DB route, for raw SQL. The tables come from the
 * script db/<route>.sql; before each statement they are filled from the entity store (the table comment names the entity,
 * a column comment its field), so raw SQL and the ORM see the same records. Not the platform's code. */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SqlRoutes {

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    public static synchronized <T> T query(String route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            Connection connection = connection(route);
            // Tables are refilled before every query, so each query sees the store as it is now,
            // at the cost of reloading every table of the route.
            fillTables(connection);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    return handler.handle(resultSet);
                }
            }
        } catch (Exception e) {
            // Each failure, a missing script included, is wrapped in IllegalStateException naming
            // the route and the SQL.
            throw new IllegalStateException("SQL failed on route " + route + ": " + sql, e);
        }
    }

    private static Connection connection(String route) throws SQLException, IOException {
        Connection connection = CONNECTIONS.get(route);
        if (connection == null) {
            String script;
            try (InputStream in = SqlRoutes.class.getResourceAsStream("/db/" + route + ".sql")) {
                if (in == null) {
                    throw new IllegalArgumentException("no database for route " + route);
                }
                script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive for the life of the JVM
            // rather than of one connection; the connection is cached per route and never closed.
            connection = DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1");
            try (Statement statement = connection.createStatement()) {
                statement.execute(script);
            }
            CONNECTIONS.put(route, connection);
        }
        return connection;
    }

    /** Replaces the rows of every table with the records of its entity. */
    private static void fillTables(Connection connection) throws SQLException {
        Map<String, String> tableEntity = new LinkedHashMap<>();
        Map<String, Map<String, String>> tableColumns = new HashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet tables = statement.executeQuery("SELECT TABLE_NAME, REMARKS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
            while (tables.next()) {
                tableEntity.put(tables.getString(1), tables.getString(2));
            }
        }
        try (Statement statement = connection.createStatement();
             ResultSet columns = statement.executeQuery("SELECT TABLE_NAME, COLUMN_NAME, REMARKS FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY ORDINAL_POSITION")) {
            while (columns.next()) {
                tableColumns.computeIfAbsent(columns.getString(1), k -> new LinkedHashMap<>()).put(columns.getString(2), columns.getString(3));
            }
        }
        for (Map.Entry<String, String> table : tableEntity.entrySet()) {
            Map<String, String> columns = tableColumns.get(table.getKey());
            // Fields keep the column order, so the i-th placeholder of the insert gets the value
            // of the i-th column's field.
            List<String> fields = new ArrayList<>(columns.values());
            try (Statement statement = connection.createStatement()) {
                statement.execute("DELETE FROM " + table.getKey());
            }
            String insert = "INSERT INTO " + table.getKey() + " (" + String.join(",", columns.keySet()) + ") VALUES ("
                    + String.join(",", Collections.nCopies(fields.size(), "?")) + ")";
            DynamicObject[] rows = new HRBaseServiceHelper(table.getValue()).queryOriginalArray(String.join(",", fields), new QFilter[0]);
            try (PreparedStatement statement = connection.prepareStatement(insert)) {
                for (DynamicObject row : rows) {
                    for (int i = 0; i < fields.size(); i++) {
                        statement.setObject(i + 1, columnValue(row, fields.get(i)));
                    }
                    statement.executeUpdate();
                }
            }
        }
    }

    private static Object columnValue(DynamicObject row, String field) {
        Object value = row.get(field);
        // Booleans go in as the text "1" or "0", dates as Timestamp, and map values as their
        // string form.
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Map) {
            return row.getString(field);
        }
        return value;
    }
}
