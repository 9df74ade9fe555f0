/*
 * Lets a caller hand a JDBC Connection to handlers that hold one for their conversions.
 */
package ru.ep.sdo.handlers;

import java.sql.Connection;

public interface HasConnection {
    Connection getConnection();
    void setConnection(Connection connection);
}
