/*
 * Reads a JDBC Clob into an SqlClob wrapper tagged with a CRC string, and passes SDOClob values to
 * the SQL side unchanged. The CRC comes from the first extra value, so extra values must be set
 * before convertUponSet. useConvertion returns false whatever the argument, and both string
 * conversions return null.
 */
package ru.ep.sdo.handlers;

import java.sql.Clob;
import java.sql.Connection;

import ru.ep.sdo.lob.clob.SDOClob;
import ru.ep.sdo.lob.clob.SqlClob;

public class SDOClobFieldHandler extends AbstractFieldHandler<SDOClob, Clob, SDOClob> implements HasConnection {
    private Connection connection;

    private String getCRC() {
        // Null when no extra values are set. The cast requires the first extra value to be a
        // String, or a ClassCastException follows.
        if (getExtraValues()!=null && getExtraValues().length>0) {
            return (String) getExtraValues()[0];
        }
        return null;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public SDOClob convertFromString(String value) {
        return null;
    }

    public String convertToString(SDOClob value) {
        return null;
    }

    public SDOClob convertUponGet(SDOClob obj) {
        return obj;
    }

    public SDOClob convertUponSet(Clob obj) {
        // A null Clob gives null, and no wrapper or CRC lookup happens.
        if (obj == null) return null;
        final SqlClob sqlObj = new SqlClob(obj);
        sqlObj.setCrc(getCRC());
        return sqlObj;
    }

    public Class<? extends SDOClob> getJavaFieldType() {
        return SDOClob.class;
    }

    public Class<? extends SDOClob> getSqlOutFieldType() {
        return SDOClob.class;
    }

    public Class<? extends Clob> getSqlInFieldType() {
        return Clob.class;
    }

    @Override
    public boolean useConvertion(boolean useConvertion) {
        return false;
    }
}
