/*
 * Maps an entity Timestamp to Oracle's TIMESTAMPLTZ SQL type and back. Both directions pass the
 * stored Connection to the oracle.sql API, so setConnection must be called before any non-null
 * value is converted, or SDOException is thrown. A null value passes through as null without
 * needing a connection. The string form uses FORMAT, which includes milliseconds.
 */
package ru.ep.sdo.handlers;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.sql.TIMESTAMPLTZ;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.common.Utils;

public class OracleTimestampLTZFieldHandler extends AbstractSimpleFieldHandler<Timestamp, TIMESTAMPLTZ> implements HasConnection {
    /**
     * Pattern with day, month, year, 24-hour time, and milliseconds after a comma.
     */
    public static final String FORMAT = "dd.MM.yyyy HH:mm:ss,SSS";
    private Connection connection;

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Timestamp convertFromString(String value) {
        return Utils.string2Timestamp(value, FORMAT);
    }

    @Override
    public String convertToString(Timestamp value) {
        return Utils.timestamp2String(value, FORMAT);
    }

    @Override
    public TIMESTAMPLTZ convertUponGet(Timestamp obj) {
        // The null check comes before the connection check, so nulls convert even when no
        // connection is set.
        if (obj == null) return null;
        if (connection == null) {
            throw new SDOException("No connection for "+getClass().getName());
        }

        try {
            // SQLException from the Oracle constructor is wrapped in SDOException.
            return new TIMESTAMPLTZ(connection, obj);
        } catch (SQLException e) {
            throw SDOException.createException(e);
        }
    }

    @Override
    public Timestamp convertUponSet(TIMESTAMPLTZ obj) {
        if (obj == null) return null;
        if (connection == null) {
            throw new SDOException("No connection for "+getClass().getName());
        }
        try {
            // Rebuilds the Timestamp from the raw bytes of the Oracle value, using the same
            // connection.
            return TIMESTAMPLTZ.toTimestamp(connection, obj.getBytes());
        } catch (SQLException e) {
            throw SDOException.createException(e);
        }
    }

    @Override
    public Class<? extends Timestamp> getJavaFieldType() {
        return Timestamp.class;
    }

    @Override
    public Class<? extends TIMESTAMPLTZ> getSqlFieldType() {
        return TIMESTAMPLTZ.class;
    }
}
