/*
 * Database-backed session that keeps one JDBC connection with auto-commit off and writes tracked
 * entity changes through it. Opening builds driver properties from the session metadata, connects
 * (optionally through an Oracle proxy session), runs an optional logon trigger, and prepares the
 * savepoint statements and a statement cache bound to that connection. getConnection reconnects
 * transparently when the JDBC connection is found closed. save writes pending changes under a
 * savepoint so a failed write is undone back to it; commit saves and then commits; rollback undoes
 * the database work and reverts the change summary. The session counts as closed whenever the
 * connection field is null.
 */
package ru.ep.sdo.sql;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.w3c.dom.Document;

import ru.ep.sdo.AsyncSession;
import ru.ep.sdo.ChangeObject;
import ru.ep.sdo.ChangeSummary;
import ru.ep.sdo.Entity;
import ru.ep.sdo.LogonTrigger;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.SessionFactory;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.def.SessionMetaData;
import ru.ep.sdo.filter.SQLFilterProcessorFactory;
import ru.ep.sdo.list.SQLListModel;
import ru.ep.sdo.list.XMLListModel;
import ru.ep.sdo.tree.SQLTreeListModel;
import ru.ep.sdo.tree.XMLTreeListModel;

public class SQLSession extends AsyncSession {
    private static final String GMT_OFFSET = "+00:00";
    private static final String GMT = "GMT";
    private static final String ERROR_WHEN_ROLLBACK_TO_SAVEPOINT = "Error when rollback to savepoint ";
    private static final String FAILED = "FAILED";
    private static final String SESSION_TRACE = " session trace ... ";
    private static final String STOP = "Stop";
    private static final String START = "Start";
    private static final String ROLLBACK_TO_SAVEPOINT = "rollback to savepoint ";
    private static final String SAVEPOINT = "savepoint ";
    private static final String SQL_SELECT_SYSDATE = "SELECT CURRENT_TIMESTAMP FROM DUAL";
    private static final String SQL_TRACE_OFF = "BEGIN ADM_TRACE.SET_CUR_USR_SESSION_TRACE_OFF; END;";
    private static final String SQL_TRACE_ON = "BEGIN ADM_TRACE.SET_CUR_USR_SESSION_TRACE_ON; END;";
    private static final String SAVEPOINT_NAME = "sdoSavePoint";

    private Connection connection;
    /**
     * Both refer to the one fixed savepoint name and belong to the current connection, so they are
     * closed and prepared again whenever the connection is replaced.
     */
    private PreparedStatement createSavePoint;
    private PreparedStatement rollbackSavePoint;
    private final SQLEntitySave entitySave = new SQLEntitySave();
    private StatementCache statementCache;

    private SessionMetaData sessionMetaData;
    private boolean traceActive = false;
    /**
     * True only while reopen runs close, so that close keeps the session registered with
     * SessionFactory.
     */
    private boolean reopening;
    private final PropertyChangeHandler propertyChangeHandler = new PropertyChangeHandler();

    private boolean useXmlOnSave;
    private boolean useXmlOnLoad;

    private List<String> logBuffer;

    /**
     * Создает сессию по конфигурации сессии.
     * 
     * @param reader       конфигурация сессии.
     * @param properties   дополнительные свойства сессии.
     */
    public SQLSession(Reader reader, Properties properties) {
        this(Utils.parse(reader), properties);
    }

    /**
     * Создает сессию по конфигурации сессии.
     * 
     * @param stream       конфигурация сессии.
     * @param properties   дополнительные свойства сессии.
     */
    public SQLSession(InputStream stream, Properties properties) {
        this(Utils.parse(stream), properties);
    }

    /**
     * Создает сессию по конфигурации сессии.
     * 
     * @param sessionConfig  конфигурация сессии
     * @param properties     дополнительные свойства сессии
     */
    public SQLSession(Document sessionConfig, Properties properties) {
        // The metadata object must exist before loadMapping fills it from the configuration.
        setSessionMetaData(new SessionMetaData());
        setUseXmlOnSave(false);
        setUseXmlOnLoad(false);
        loadMapping(sessionConfig);
        // Переопределяем свойства, заданные в конфиге каталога XML
        sessionMetaData.putProperties(properties);
        sessionMetaData.putProperty(SessionMetaData.PROPERTY_FILTER_PROCESSOR_FACTORY, new SQLFilterProcessorFactory());
        // The connection is still null at this point; openConnection replaces this cache with one
        // bound to the real connection.
        statementCache = new StatementCache(connection);
        entitySave.setSession(this);
        // Keeps the session's dirty flag in step with the change summary's, through
        // PropertyChangeHandler.
        this.getChangeSummary().addPropertyChangeListener(propertyChangeHandler);
        
        setProcessor(SQLLobMetaData.class, new SQLLobMetaDataProcessor());
        setProcessor(SQLMetaData.class, new SQLMetaDataProcessor<>());
        setProcessor(SQLTableMetaData.class, new SQLMetaDataProcessor<>());
    }

    /**
     * Collects the entity of every changed object, in change-summary order, and saves them
     * directly; an SQLException is rethrown as SDOException.
     */
    private void saveWithoutXML() {
        ArrayList<ChangeObject> changedObjects = getChangeSummary().getChangedObjects();
        ArrayList<Entity> list = new ArrayList<Entity>(changedObjects.size());
        for (ChangeObject changeObject : changedObjects) {
            list.add(changeObject.getEntity());
        }
        try {
            entitySave.save(list);
        } catch (SQLException e) {
            throw SDOException.createException(e);
        }
    }

    /**
     * Passes the change summary through its XML form and saves the object list rebuilt from that
     * XML; any failure, including parsing, is rethrown as SDOException.
     */
    private void saveWithXML() {
        try {
            String xml = getChangeSummary().getXML();
            entitySave.save(ChangeSummary.getObjectList(xml));
        } catch (Exception e) {
            throw SDOException.createException(e);
        }
    }
    @Override
    public synchronized void save() throws SDOException {
        // The superclass save runs first. A savepoint is set only when changes exist, so an empty
        // save leaves the database untouched.
        super.save();
        boolean isSavePoint = false;
        try {
            if (getChangeSummary().getChangedObjects().size() > 0) {
                createSavePoint.execute();
                isSavePoint = true;
                if (isUseXmlOnSave()) {
                    saveWithXML();
                } else {
                    saveWithoutXML();
                }
                // After a successful write the summary is flushed, but dirty is set to true
                // because the database now holds uncommitted writes that commit or rollback must
                // resolve.
                getChangeSummary().flush();
                setDirty(true);
            }
        } catch (Exception e) {
            // Rolling back to the savepoint undoes only this save's partial writes; work saved
            // earlier but not yet committed stays. If that rollback fails, the original error is
            // reported under the rollback message.
            try {
                if (isSavePoint) {
                    rollbackSavePoint.execute();
                }
            } catch (SQLException e1) {
                throw new SDOException(ERROR_WHEN_ROLLBACK_TO_SAVEPOINT + SAVEPOINT_NAME, e);
            }
            throw SDOException.createException(e);
        }
    }

    @Override
    public synchronized void commit() throws SDOException {
        // A closed session ignores commit. Otherwise pending changes are saved first so they join
        // the committed transaction, and the summary is cleared and listeners notified only after
        // the commit succeeds.
        if (!isClosed()) {
            save();
            try {
                connection.commit();
                getChangeSummary().clear();
                setDirty(false);
                fireAfterCommit();
            } catch (Exception e) {
                throw SDOException.createException(e);
            }
        }
    }

    @Override
    public synchronized void rollback() throws SDOException {
        try {
            // Without dirty state nothing reaches the database or the listeners. Dirty is set by
            // save, and by the change summary through PropertyChangeHandler.
            if (isDirty()) {
                connection.rollback();
                getChangeSummary().revert();
                setDirty(false);
                fireAfterRollback();
            }
        } catch (Exception e) {
            throw SDOException.createException(e);
        }
    }

    @Override
    public synchronized XMLListModel getListModel(Object listId) {
        return new SQLListModel(this, listId);
    }

    @Override
    public synchronized XMLTreeListModel  getTreeListModel(Object treeId) {
        return new SQLTreeListModel(this, treeId);
    }

    /**
     * Loads the JDBC driver and opens a connection, either as a proxy user acting for the
     * configured user or directly. It then records the current user and, for Oracle, sets the
     * session time zone. Any failure closes what was opened and is rethrown as a
     * database-unavailable SDOException.
     */
    protected Connection createConnection(Properties properties) throws SDOException {
        Connection result = null;
        try {
            String driverClassName = properties.getProperty(SessionMetaData.PROPERTY_DRIVER_CLASS_NAME);
            Class.forName(driverClassName);
            
            String proxyConnectionType = properties.getProperty(SessionMetaData.PROPERTY_PROXY_TYPE);
            String oraProxyUser = properties.getProperty(SessionMetaData.PROPERTY_PROXY_USER);
            String oraProxyPassword = properties.getProperty(SessionMetaData.PROPERTY_PROXY_PASSWORD);
            boolean oraProxyUserDefined;
            // Proxy credentials count only when both the proxy user and the proxy password contain
            // non-blank text.
            oraProxyUserDefined = ((oraProxyUser!=null) && (!oraProxyUser.trim().isEmpty()) && (oraProxyPassword!=null) && (!oraProxyPassword.trim().isEmpty()) );
            
            String user = properties.getProperty(SessionMetaData.PROPERTY_USER);
            boolean userEqualsProxyUser;
            // The comparison ignores case, so user "app" and proxy user "APP" count as the same
            // account and take the direct path.
            userEqualsProxyUser = ((user!=null) && oraProxyUserDefined && user.toUpperCase().equals(oraProxyUser.toUpperCase()));
            
            // The proxy path runs only for proxy type user name with proxy credentials that differ
            // from the user. Any other non-null type besides none, combined with such credentials,
            // is rejected as an invalid proxyType; every remaining case connects directly.
            if (SessionMetaData.PROXY_TYPE_USER_NAME.equals(proxyConnectionType) && oraProxyUserDefined && !userEqualsProxyUser) { 
                 // установка подключения для псевдопользователя
                 Properties mainConnectionProps = new Properties();
                 mainConnectionProps.put(SessionMetaData.PROPERTY_USER, oraProxyUser);
                 mainConnectionProps.put(SessionMetaData.PROPERTY_PASSWORD, oraProxyPassword);
                 result = DriverManager.getConnection(properties.getProperty(SessionMetaData.PROPERTY_CONNECTION_STRING), mainConnectionProps);
                 // Only an Oracle connection gets the proxy session; with any other driver the
                 // connection stays logged in as the proxy user.
                 if (result instanceof oracle.jdbc.driver.OracleConnection) {
                     // переключение подключения для текущего пользователя
                     Properties proxySessionConnectionProps = new Properties();
                     proxySessionConnectionProps.put(oracle.jdbc.OracleConnection.PROXY_USER_NAME, user);
                    ((oracle.jdbc.driver.OracleConnection)  result).openProxySession( oracle.jdbc.OracleConnection.PROXYTYPE_USER_NAME, proxySessionConnectionProps);
                 }
            } else {
                // credentials NONE, null or way of connection not implemented
                if ((proxyConnectionType !=null) && (!SessionMetaData.PROXY_TYPE_NONE.equals(proxyConnectionType)) && oraProxyUserDefined && (!oraProxyUserDefined || !userEqualsProxyUser)) {                     throw new Exception("Invalid value for property proxyType");
                }
                // вернёмся к обычному соединению с базой
                if (oraProxyUserDefined && userEqualsProxyUser) {
                    // When the user is the proxy user, the proxy password is used as the user's
                    // password. When called from openConnection this changes only the copied
                    // properties, not the session metadata.
                    properties.put(SessionMetaData.PROPERTY_PASSWORD, properties.get(SessionMetaData.PROPERTY_PROXY_PASSWORD));                    
                }
                 result = DriverManager.getConnection(properties.getProperty(SessionMetaData.PROPERTY_CONNECTION_STRING), properties);
            }
            
            if (result instanceof oracle.jdbc.driver.OracleConnection) {
                // The session time zone follows the JVM's default zone, which TIMESTAMP WITH LOCAL
                // TIME ZONE values need; GMT is given as an offset.
                String timeZone = TimeZone.getDefault().getID();
                ((oracle.jdbc.driver.OracleConnection) result).setSessionTimeZone(GMT.equals(timeZone) ? GMT_OFFSET : timeZone);
            }

            // The configured user is recorded even on the proxy path, since the proxy session acts
            // for that user.
            setCurrentUser(user);
            return result;
        } catch(Exception e) {
            // A connection opened here but not handed back, such as the proxy user's, is released.
            closeSilently(result);
            throw SDOException.createException("База данных не доступна. Обратитесь к системному администратору", e);
        }
    }

    public PreparedStatement getPreparedStatement(String sql) {
        try {
            return getConnection().prepareStatement(sql);
        } catch (SQLException e) {
            throw SDOException.createException(e);
        }
    }

    /**
     * Swallows every exception from close, including the NullPointerException raised for a null
     * argument, so callers can pass statements or connections that were never created.
     */
    private void closeSilently(AutoCloseable closable) {
        try {
            closable.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns null for a closed session. For an open session whose JDBC connection has been closed
     * underneath it, the cached and savepoint statements of the dead connection are discarded and
     * a new connection is opened, which also runs the logon trigger again.
     */
    public Connection getConnection() {
        if (!isClosed()) {
            try {
                if (connection.isClosed()) {
                    if (statementCache != null) {
                        statementCache.clear();
                    }
                    closeSilently(createSavePoint);
                    closeSilently(rollbackSavePoint);
                    
                    openConnection();
                }
            } catch (Exception e) {
                throw SDOException.createException(e);
            }
        }
        return connection;
    }

    /**
     * Возвращает метаданные сессии, в том числе свойства сессии, переданные в конструктор SQLSession
     */
    public SessionMetaData getSessionMetaData() {
        return sessionMetaData;
    }

    public void setSessionMetaData(SessionMetaData sessionMetaData) {
        this.sessionMetaData = sessionMetaData;
    }

    @Override
    public synchronized void close() {
        try {
            if (!isClosed()) {
                super.close();
                try {
                    // A recoverable SQL error from a broken connection is ignored so closing still
                    // proceeds; any other SQLException aborts the close and is rethrown as
                    // SDOException.
                    connection.rollback();
                } catch (SQLRecoverableException e) {
                    // ignore
                }
                getChangeSummary().clear();
                // Tracing is switched off while the connection still exists, because trace needs
                // the connection and does nothing once it is null.
                trace(false);
                if (statementCache != null) {
                    statementCache.clear();
                }
                closeSilently(createSavePoint);
                closeSilently(rollbackSavePoint);

                closeSilently(connection);
                // Clearing the field is what marks the session as closed for isClosed.
                connection = null;
                if (!reopening) {
                    SessionFactory.getInstance().closeSession(this);
                }
            }
        } catch (SQLException e) {
            throw SDOException.createException(e);
        }
    }

    @Override
    public synchronized void open() {
        try {
            // Failures arrive as RuntimeException because openConnection wraps every exception in
            // SDOException.
            openConnection();
        } catch (RuntimeException e) {
            // A connection left by a failing logon trigger or savepoint is released, so the
            // session stays closed.
            closeSilently(connection);
            connection = null;
            throw e;
        }
    }
    /**
     * Builds a fresh connection from the metadata properties, along with everything bound to it:
     * the logon trigger run, the savepoint statements and the statement cache.
     */
    private void openConnection() {
        try {
            Properties properties = sessionMetaData.getProperties();
            Properties connectionProperties = new Properties();
            for (Map.Entry<Object,Object> entry : properties.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Only String keys and values go to the driver. Object values, such as the filter
                // processor factory or a logon trigger instance, stay in the metadata.
                if (key instanceof String && value instanceof String) {
                    connectionProperties.setProperty((String)key, (String)value);
                }
            }
            connection = createConnection(connectionProperties);
            // Auto-commit is turned off so that save, commit and rollback control the transaction
            // and the savepoint can be used.
            connection.setAutoCommit(false);

            // A LogonTrigger object stored in the properties takes precedence over a class name. A
            // named class is created with its no-argument constructor, and a value of any other
            // type is ignored.
            Object logonTrigger = properties.get(SessionMetaData.PROPERTY_LOGON_TRIGGER);
            if (logonTrigger == null) {
                String logonTriggerClassName = properties.getProperty(SessionMetaData.PROPERTY_LOGON_TRIGGER_CLASS);
                if (logonTriggerClassName != null) {
                    logonTrigger = Class.forName(logonTriggerClassName).newInstance();
                }
            }
            if (logonTrigger instanceof LogonTrigger) {
                ((LogonTrigger) logonTrigger).onLogon(this);
            }

            // Prepared after the logon trigger and on the new connection, so both statements
            // belong to it.
            createSavePoint = connection.prepareStatement(SAVEPOINT + SAVEPOINT_NAME);
            rollbackSavePoint = connection.prepareStatement(ROLLBACK_TO_SAVEPOINT + SAVEPOINT_NAME);
            statementCache = new StatementCache(connection);
        } catch (Exception e) {
            throw SDOException.createException(e);
        }
    }
    /**
     * A full close, with rollback of uncommitted work, followed by a fresh connection. The
     * session stays in the factory.
     */
    @Override
    public synchronized void reopen() {
        // The flag is reset in finally so a failing close cannot leave later closes skipping
        // factory deregistration; open runs only if close succeeded.
        reopening = true;
        try {
            close();
        } finally {
            reopening = false;
        }
        open();
    }

    @Override
    public synchronized void loadMapping(Document sessionConfig) {
        sessionMetaData.loadMappings(sessionConfig);
    }

    @Override
    public void trace(boolean flag) {
        // Does nothing without a connection or when tracing is already in the requested state. If
        // the SQL call fails the flag stays unchanged, so a later call tries again.
        if (connection == null || isTraceActive() == flag) {
            return;
        }
        System.out.print((flag ? START : STOP) + SESSION_TRACE);
        System.out.flush();
        try (CallableStatement stm = connection.prepareCall(flag ? SQL_TRACE_ON : SQL_TRACE_OFF)) {
            stm.execute();
            // The session's hash code tells sessions apart in the console output.
            System.out.println("OK (" + hashCode() + ")");
            setTraceActive(flag);
        } catch (SQLException e) {
            System.out.println(FAILED);
            System.out.println(e);
        }
        System.out.flush();
    }
    
    @Override
    public Timestamp getServerDate() {
       
        Timestamp serverDate = null;
        // Goes through getPreparedStatement, and so through getConnection, which reconnects if
        // needed. Both the statement and the result set are closed by try-with-resources.
        try (PreparedStatement statement = getPreparedStatement(SQL_SELECT_SYSDATE);
             ResultSet resultSet = statement.executeQuery();) {
            if (resultSet.next()) {
                serverDate = resultSet.getTimestamp(1);              
            }
        } catch (SQLException e) {
            throw SDOException.createException(e);
        }
        // Null when the query returned no row.
        return serverDate;
    }
   
    
    /**
     * Copies the change summary's dirty flag into the session, so edits made before any save still
     * give rollback something to act on.
     */
    private class PropertyChangeHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals(ChangeSummary.PROPERTYNAME_DIRTY)) {
                setDirty(getChangeSummary().isDirty());
            }
        }
    }

    public boolean isUseXmlOnSave() {
        return useXmlOnSave;
    }

    public void setUseXmlOnSave(boolean useXML) {
        this.useXmlOnSave = useXML;
    }

    public boolean isUseXmlOnLoad() {
        return useXmlOnLoad;
    }

    public void setUseXmlOnLoad(boolean useXmlOnLoad) {
        this.useXmlOnLoad = useXmlOnLoad;
    }

    public boolean isTraceActive() {
        return traceActive;
    }

    public void setTraceActive(boolean isTraceActive) {
        this.traceActive = isTraceActive;
    }

    @Override
    public boolean isClosed() {
        // The null connection field is the only closed marker: openConnection sets it, while close
        // and a failed open clear it.
        return connection == null;
    }

    public List<String> getLogBuffer() {
        return logBuffer;
    }

    public void setLogBuffer(List<String> buffer) {
        logBuffer = buffer;
    }
}
