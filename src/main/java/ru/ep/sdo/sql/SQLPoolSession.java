/*
 * Opens session connections from a DBCP BasicDataSource pool instead of the driver manager, and
 * otherwise behaves like SQLSession. A pool must be supplied through setDataSource before the
 * session opens. On each connection, any pool driver, URL, user or password that is missing is
 * filled from the session properties. The values the pool ends up with are then written back to
 * the session metadata.
 */
package ru.ep.sdo.sql;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.w3c.dom.Document;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.def.SessionMetaData;

public class SQLPoolSession extends SQLSession {
    /**
     * Held as BasicDataSource because initDataSource reads and sets its connection settings;
     * setDataSource refuses any other DataSource type.
     */
    private BasicDataSource dataSource;

    public SQLPoolSession(Reader reader, Properties properties) {
        super(reader, properties);
    }

    public SQLPoolSession(InputStream stream, Properties properties) {
        super(stream, properties);
    }

    public SQLPoolSession(Document sessionConfig, Properties properties) {
        super(sessionConfig, properties);
    }

    private void initDataSource (Properties properties) {
        String driverClassName = properties.getProperty(SessionMetaData.PROPERTY_DRIVER_CLASS_NAME);
        String url = properties.getProperty(SessionMetaData.PROPERTY_CONNECTION_STRING);
        String username = properties.getProperty(SessionMetaData.PROPERTY_USER);
        String password = properties.getProperty(SessionMetaData.PROPERTY_PASSWORD);
        // Only blank pool settings are filled, so values already configured on the pool take
        // precedence. For example, a URL set on the pool by the caller stays even if the
        // properties carry a different one.
        if (dataSource.getDriverClassName() == null && driverClassName != null) {
            dataSource.setDriverClassName(driverClassName);
        }
        if (dataSource.getUrl() == null && url != null) {
            dataSource.setUrl(url);
        }
        if (dataSource.getUsername() == null && username != null) {
            dataSource.setUsername(username);
        }
        if (dataSource.getPassword() == null && password != null) {
            dataSource.setPassword(password);
        }
        if (!dataSource.isAccessToUnderlyingConnectionAllowed()) {
            dataSource.setAccessToUnderlyingConnectionAllowed(true);
        }
        // Copied back so the session metadata reports the settings the pool actually uses,
        // including ones the pool already had.
        getSessionMetaData().putProperty(SessionMetaData.PROPERTY_DRIVER_CLASS_NAME, dataSource.getDriverClassName());
        getSessionMetaData().putProperty(SessionMetaData.PROPERTY_CONNECTION_STRING, dataSource.getUrl());
        getSessionMetaData().putProperty(SessionMetaData.PROPERTY_USER, dataSource.getUsername());
        getSessionMetaData().putProperty(SessionMetaData.PROPERTY_PASSWORD, dataSource.getPassword());
    }

    @Override
    protected Connection createConnection(Properties properties) throws SDOException {
        // Reached through openConnection with a copy of the string session properties. Without a
        // pool the call fails with an SDOException wrapping a NullPointerException.
        if (dataSource != null) {
            initDataSource(properties);
            // The current user is the pool's user name, which after initDataSource is either the
            // pool's own value or the one from the properties.
            setCurrentUser(dataSource.getUsername());
            try {
                return dataSource.getConnection();
            } catch (SQLException e) {
                throw SDOException.createException(e);
            }
        } else {
            throw SDOException.createException(new NullPointerException("dataSource must be not null"));
        }
    }

    public PreparedStatement getPreparedStatement(String sql) {
        try {
            return getConnection().prepareStatement(sql);
        } catch (SQLException e) {
            throw SDOException.createException(e);
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        // Only a BasicDataSource is accepted, because initDataSource needs its getters and
        // setters; any other DataSource, including null, is rejected with an
        // IllegalArgumentException wrapped in SDOException.
        if (dataSource instanceof BasicDataSource) {
            this.dataSource = (BasicDataSource)dataSource;
        } else {
            throw SDOException.createException(new IllegalArgumentException("dataSource must be instance of BasicDataSource"));
        }
    }
}
