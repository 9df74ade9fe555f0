/*
 * Wraps one PreparedStatement so several users can share it: every JDBC call is forwarded
 * unchanged, while close() only lowers a reference count. incRefCount() must be called once for
 * each user who takes the statement, and each user's close() balances it. When the count falls to
 * zero, the ChangeListeners added through addStatementListener are told, and only closeInternal()
 * really closes the wrapped statement. Because the wrapped statement is shared, its parameters,
 * batch, limits and current result set carry over from one user to the next.
 */
package ru.ep.sdo.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Подготовленный запрос из кэша StatementCache. Все вызовы передаются обёрнутому запросу, а close()
 * не закрывает его: когда последний получатель его закрыл, слушатели получают ChangeEvent и кэш
 * забирает запрос обратно. По-настоящему запрос закрывает closeInternal().
 */
public class SQLStatement implements PreparedStatement {
    /**
     * Text the statement was prepared from. It is kept only for getSql, because execution always
     * uses what was already prepared into the wrapped statement.
     */
    private final String sql;
    /**
     * The real statement; closeInternal is the only method here that closes it.
     */
    private final PreparedStatement statement;
    /**
     * Receives a ChangeEvent each time the reference count drops to zero.
     */
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Number of users currently holding the statement: raised by incRefCount, lowered by close,
     * never below zero.
     */
    private int refCount;
    /**
     * Total number of acquisitions so far; unlike refCount, it is never lowered.
     */
    private int useCount;

    /**
     * Takes ownership of stm without touching it. refCount and useCount start at 0, so close()
     * does nothing until incRefCount has been called.
     */
    public SQLStatement(String sql, PreparedStatement stm) {
        this.sql = sql;
        this.statement = stm;
    }

    public String getSql() {
        return sql;
    }

    /**
     * Listeners are kept in the EventListenerList under ChangeListener.class, the same key close()
     * reads them back with.
     */
    public void addStatementListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    /**
     * Called once for each hand-out. After two calls, refCount and useCount are both 2, and two
     * close() calls are then needed before listeners are told.
     */
    public void incRefCount() {
        refCount++;
        useCount++;
    }

    /**
     * Counts every incRefCount since construction. A statement handed out three times and returned
     * each time reports 3, while refCount is back to 0.
     */
    public int getUseCount() {
        return useCount;
    }

    /**
     * The only path that closes the wrapped statement. After it, isClosed() reports true, and
     * forwarded calls reach a closed statement, which JDBC answers with SQLException.
     */
    public void closeInternal() throws SQLException {
        statement.close();
    }

    /**
     * Returns one user's hold on the statement instead of closing it.
     */
    @Override
    public void close() throws SQLException {
        // With refCount 2, the first close() leaves 1 and does nothing else; the second reaches 0
        // and notifies listeners. A further close() finds 0, so the && stops before the decrement:
        // the count never goes negative and listeners are not told twice.
        if (refCount > 0 && --refCount == 0) {
            // A single event, with this wrapper as its source, is shared by all listeners for this
            // drop to zero.
            ChangeEvent event = new ChangeEvent(this);
            // getListeners returns a fresh array, so a listener that adds another does not disturb
            // this loop. A listener that throws stops the remaining ones from being told, and the
            // exception leaves close().
            for (ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
                listener.stateChanged(event);
            }
        }
    }

    /**
     * The batch collects on the shared statement and stays there until executeBatch or clearBatch,
     * so one user's unfinished batch is seen by the next.
     */
    @Override
    public void addBatch() throws SQLException {
        statement.addBatch();
    }

    @Override
    public void addBatch(String p0) throws SQLException {
        statement.addBatch(p0);
    }

    /**
     * JDBC allows cancel from another thread; it stops whatever the wrapped statement is running,
     * whichever user started it.
     */
    @Override
    public void cancel() throws SQLException {
        statement.cancel();
    }

    @Override
    public void clearBatch() throws SQLException {
        statement.clearBatch();
    }

    /**
     * Parameters bound by earlier users persist on the shared statement until they are overwritten
     * or cleared here.
     */
    @Override
    public void clearParameters() throws SQLException {
        statement.clearParameters();
    }

    @Override
    public void clearWarnings() throws SQLException {
        statement.clearWarnings();
    }

    /**
     * Forwarded as is, so the wrapped statement closes itself once its result sets are closed,
     * regardless of refCount or closeInternal.
     */
    @Override
    public void closeOnCompletion() throws SQLException {
        statement.closeOnCompletion();
    }

    /**
     * The enquote calls and isSimpleIdentifier are answered by the wrapped statement, so quoting
     * follows its driver.
     */
    @Override
    public String enquoteIdentifier(String p0, boolean p1) throws SQLException {
        return statement.enquoteIdentifier(p0, p1);
    }

    @Override
    public String enquoteLiteral(String p0) throws SQLException {
        return statement.enquoteLiteral(p0);
    }

    @Override
    public String enquoteNCharLiteral(String p0) throws SQLException {
        return statement.enquoteNCharLiteral(p0);
    }

    /**
     * Runs the SQL this statement was prepared from, with the parameters currently bound.
     * Re-executing closes any result set a previous user is still reading, as JDBC does for a
     * statement's current result set.
     */
    @Override
    public boolean execute() throws SQLException {
        return statement.execute();
    }

    /**
     * The execute, executeUpdate, executeLargeUpdate and executeQuery forms that take a String run
     * that text on the wrapped statement, not the prepared sql.
     */
    @Override
    public boolean execute(String p0, int[] p1) throws SQLException {
        return statement.execute(p0, p1);
    }

    @Override
    public boolean execute(String p0, String[] p1) throws SQLException {
        return statement.execute(p0, p1);
    }

    @Override
    public boolean execute(String p0, int p1) throws SQLException {
        return statement.execute(p0, p1);
    }

    @Override
    public boolean execute(String p0) throws SQLException {
        return statement.execute(p0);
    }

    /**
     * Runs the batch collected by all users since it was last cleared; the update counts come back
     * in the order the entries were added.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        return statement.executeBatch();
    }

    /**
     * Same as executeBatch, but with long counts for updates that exceed Integer.MAX_VALUE rows.
     */
    @Override
    public long[] executeLargeBatch() throws SQLException {
        return statement.executeLargeBatch();
    }

    @Override
    public long executeLargeUpdate() throws SQLException {
        return statement.executeLargeUpdate();
    }

    @Override
    public long executeLargeUpdate(String p0, int[] p1) throws SQLException {
        return statement.executeLargeUpdate(p0, p1);
    }

    @Override
    public long executeLargeUpdate(String p0, String[] p1) throws SQLException {
        return statement.executeLargeUpdate(p0, p1);
    }

    @Override
    public long executeLargeUpdate(String p0, int p1) throws SQLException {
        return statement.executeLargeUpdate(p0, p1);
    }

    @Override
    public long executeLargeUpdate(String p0) throws SQLException {
        return statement.executeLargeUpdate(p0);
    }

    /**
     * The result set belongs to the wrapped statement, so it stays valid only until the statement
     * is executed again, possibly by another user.
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        return statement.executeQuery();
    }

    @Override
    public ResultSet executeQuery(String p0) throws SQLException {
        return statement.executeQuery(p0);
    }

    @Override
    public int executeUpdate() throws SQLException {
        return statement.executeUpdate();
    }

    @Override
    public int executeUpdate(String p0, int[] p1) throws SQLException {
        return statement.executeUpdate(p0, p1);
    }

    @Override
    public int executeUpdate(String p0, String[] p1) throws SQLException {
        return statement.executeUpdate(p0, p1);
    }

    @Override
    public int executeUpdate(String p0, int p1) throws SQLException {
        return statement.executeUpdate(p0, p1);
    }

    @Override
    public int executeUpdate(String p0) throws SQLException {
        return statement.executeUpdate(p0);
    }

    /**
     * Returns the wrapped statement's connection, so anything done on it applies to every user
     * sharing this statement.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return statement.getConnection();
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return statement.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws SQLException {
        return statement.getFetchSize();
    }

    /**
     * Keys come from the most recent execution on the wrapped statement, whoever ran it.
     */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        return statement.getGeneratedKeys();
    }

    @Override
    public long getLargeMaxRows() throws SQLException {
        return statement.getLargeMaxRows();
    }

    @Override
    public long getLargeUpdateCount() throws SQLException {
        return statement.getLargeUpdateCount();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        return statement.getMaxFieldSize();
    }

    @Override
    public int getMaxRows() throws SQLException {
        return statement.getMaxRows();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return statement.getMetaData();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return statement.getMoreResults();
    }

    /**
     * The int argument tells the wrapped statement what to do with its current result set when
     * moving on, using the Statement constants.
     */
    @Override
    public boolean getMoreResults(int p0) throws SQLException {
        return statement.getMoreResults(p0);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return statement.getParameterMetaData();
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return statement.getQueryTimeout();
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return statement.getResultSet();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return statement.getResultSetConcurrency();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return statement.getResultSetHoldability();
    }

    @Override
    public int getResultSetType() throws SQLException {
        return statement.getResultSetType();
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return statement.getUpdateCount();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return statement.getWarnings();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return statement.isCloseOnCompletion();
    }

    /**
     * Reports the wrapped statement's state, so it still answers false after a user's close();
     * only closeInternal makes it true.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return statement.isClosed();
    }

    /**
     * Poolability is a hint to the driver on the wrapped statement and plays no part in the
     * reference counting here.
     */
    @Override
    public boolean isPoolable() throws SQLException {
        return statement.isPoolable();
    }

    @Override
    public boolean isSimpleIdentifier(String p0) throws SQLException {
        return statement.isSimpleIdentifier(p0);
    }

    /**
     * Answered by the wrapped statement alone, so this wrapper's own class is not matched.
     */
    @Override
    public boolean isWrapperFor(Class<?> p0) throws SQLException {
        return statement.isWrapperFor(p0);
    }

    @Override
    public void setArray(int p0, Array p1) throws SQLException {
        statement.setArray(p0, p1);
    }

    @Override
    public void setAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
        statement.setAsciiStream(p0, p1, p2);
    }

    @Override
    public void setAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
        statement.setAsciiStream(p0, p1, p2);
    }

    @Override
    public void setAsciiStream(int p0, InputStream p1) throws SQLException {
        statement.setAsciiStream(p0, p1);
    }

    /**
     * Each setter binds a value on the shared statement, with parameters indexed from 1. The value
     * stays bound for later users until it is replaced.
     */
    @Override
    public void setBigDecimal(int p0, BigDecimal p1) throws SQLException {
        statement.setBigDecimal(p0, p1);
    }

    @Override
    public void setBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
        statement.setBinaryStream(p0, p1, p2);
    }

    @Override
    public void setBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
        statement.setBinaryStream(p0, p1, p2);
    }

    @Override
    public void setBinaryStream(int p0, InputStream p1) throws SQLException {
        statement.setBinaryStream(p0, p1);
    }

    @Override
    public void setBlob(int p0, InputStream p1, long p2) throws SQLException {
        statement.setBlob(p0, p1, p2);
    }

    @Override
    public void setBlob(int p0, InputStream p1) throws SQLException {
        statement.setBlob(p0, p1);
    }

    @Override
    public void setBlob(int p0, Blob p1) throws SQLException {
        statement.setBlob(p0, p1);
    }

    @Override
    public void setBoolean(int p0, boolean p1) throws SQLException {
        statement.setBoolean(p0, p1);
    }

    @Override
    public void setByte(int p0, byte p1) throws SQLException {
        statement.setByte(p0, p1);
    }

    @Override
    public void setBytes(int p0, byte[] p1) throws SQLException {
        statement.setBytes(p0, p1);
    }

    @Override
    public void setCharacterStream(int p0, Reader p1, int p2) throws SQLException {
        statement.setCharacterStream(p0, p1, p2);
    }

    @Override
    public void setCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        statement.setCharacterStream(p0, p1, p2);
    }

    @Override
    public void setCharacterStream(int p0, Reader p1) throws SQLException {
        statement.setCharacterStream(p0, p1);
    }

    @Override
    public void setClob(int p0, Reader p1, long p2) throws SQLException {
        statement.setClob(p0, p1, p2);
    }

    @Override
    public void setClob(int p0, Reader p1) throws SQLException {
        statement.setClob(p0, p1);
    }

    @Override
    public void setClob(int p0, Clob p1) throws SQLException {
        statement.setClob(p0, p1);
    }

    @Override
    public void setCursorName(String p0) throws SQLException {
        statement.setCursorName(p0);
    }

    @Override
    public void setDate(int p0, Date p1, Calendar p2) throws SQLException {
        statement.setDate(p0, p1, p2);
    }

    @Override
    public void setDate(int p0, Date p1) throws SQLException {
        statement.setDate(p0, p1);
    }

    @Override
    public void setDouble(int p0, double p1) throws SQLException {
        statement.setDouble(p0, p1);
    }

    @Override
    public void setEscapeProcessing(boolean p0) throws SQLException {
        statement.setEscapeProcessing(p0);
    }

    @Override
    public void setFetchDirection(int p0) throws SQLException {
        statement.setFetchDirection(p0);
    }

    /**
     * Fetch size, like max rows, max field size and query timeout, is a setting of the wrapped
     * statement and stays in force for every later user.
     */
    @Override
    public void setFetchSize(int p0) throws SQLException {
        statement.setFetchSize(p0);
    }

    @Override
    public void setFloat(int p0, float p1) throws SQLException {
        statement.setFloat(p0, p1);
    }

    @Override
    public void setInt(int p0, int p1) throws SQLException {
        statement.setInt(p0, p1);
    }

    @Override
    public void setLargeMaxRows(long p0) throws SQLException {
        statement.setLargeMaxRows(p0);
    }

    @Override
    public void setLong(int p0, long p1) throws SQLException {
        statement.setLong(p0, p1);
    }

    @Override
    public void setMaxFieldSize(int p0) throws SQLException {
        statement.setMaxFieldSize(p0);
    }

    @Override
    public void setMaxRows(int p0) throws SQLException {
        statement.setMaxRows(p0);
    }

    @Override
    public void setNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        statement.setNCharacterStream(p0, p1, p2);
    }

    @Override
    public void setNCharacterStream(int p0, Reader p1) throws SQLException {
        statement.setNCharacterStream(p0, p1);
    }

    @Override
    public void setNClob(int p0, Reader p1, long p2) throws SQLException {
        statement.setNClob(p0, p1, p2);
    }

    @Override
    public void setNClob(int p0, Reader p1) throws SQLException {
        statement.setNClob(p0, p1);
    }

    @Override
    public void setNClob(int p0, NClob p1) throws SQLException {
        statement.setNClob(p0, p1);
    }

    @Override
    public void setNString(int p0, String p1) throws SQLException {
        statement.setNString(p0, p1);
    }

    /**
     * Binds SQL NULL with the given java.sql.Types code; this three-argument form also names a
     * user-defined or REF type.
     */
    @Override
    public void setNull(int p0, int p1, String p2) throws SQLException {
        statement.setNull(p0, p1, p2);
    }

    @Override
    public void setNull(int p0, int p1) throws SQLException {
        statement.setNull(p0, p1);
    }

    /**
     * The fourth argument is the scale for numeric and decimal targets, or the length for stream
     * and reader values, and is passed on untouched.
     */
    @Override
    public void setObject(int p0, Object p1, int p2, int p3) throws SQLException {
        statement.setObject(p0, p1, p2, p3);
    }

    @Override
    public void setObject(int p0, Object p1, int p2) throws SQLException {
        statement.setObject(p0, p1, p2);
    }

    @Override
    public void setObject(int p0, Object p1, SQLType p2, int p3) throws SQLException {
        statement.setObject(p0, p1, p2, p3);
    }

    @Override
    public void setObject(int p0, Object p1, SQLType p2) throws SQLException {
        statement.setObject(p0, p1, p2);
    }

    @Override
    public void setObject(int p0, Object p1) throws SQLException {
        statement.setObject(p0, p1);
    }

    @Override
    public void setPoolable(boolean p0) throws SQLException {
        statement.setPoolable(p0);
    }

    @Override
    public void setQueryTimeout(int p0) throws SQLException {
        statement.setQueryTimeout(p0);
    }

    @Override
    public void setRef(int p0, Ref p1) throws SQLException {
        statement.setRef(p0, p1);
    }

    @Override
    public void setRowId(int p0, RowId p1) throws SQLException {
        statement.setRowId(p0, p1);
    }

    @Override
    public void setSQLXML(int p0, SQLXML p1) throws SQLException {
        statement.setSQLXML(p0, p1);
    }

    @Override
    public void setShort(int p0, short p1) throws SQLException {
        statement.setShort(p0, p1);
    }

    @Override
    public void setString(int p0, String p1) throws SQLException {
        statement.setString(p0, p1);
    }

    @Override
    public void setTime(int p0, Time p1, Calendar p2) throws SQLException {
        statement.setTime(p0, p1, p2);
    }

    @Override
    public void setTime(int p0, Time p1) throws SQLException {
        statement.setTime(p0, p1);
    }

    @Override
    public void setTimestamp(int p0, Timestamp p1, Calendar p2) throws SQLException {
        statement.setTimestamp(p0, p1, p2);
    }

    @Override
    public void setTimestamp(int p0, Timestamp p1) throws SQLException {
        statement.setTimestamp(p0, p1);
    }

    @Override
    public void setURL(int p0, URL p1) throws SQLException {
        statement.setURL(p0, p1);
    }

    @Override
    public void setUnicodeStream(int p0, InputStream p1, int p2) throws SQLException {
        statement.setUnicodeStream(p0, p1, p2);
    }

    /**
     * Unwraps through the wrapped statement, so the result comes from its own chain, not from this
     * wrapper. Closing that object directly skips the reference count and the listeners.
     */
    @Override
    public <T> T unwrap(Class<T> p0) throws SQLException {
        return statement.unwrap(p0);
    }
}
