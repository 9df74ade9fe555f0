/*
 * Reads a JDBC Blob into an SqlBlob wrapper tagged with a CRC string, and passes SDOBlob values to
 * the SQL side unchanged. The CRC comes from the first extra value, so extra values must be set
 * before convertUponSet. useConvertion returns false whatever the argument, and both string
 * conversions return null.
 */
package ru.ep.sdo.handlers;

import java.sql.Blob;
import java.sql.Connection;

import ru.ep.sdo.lob.blob.SDOBlob;
import ru.ep.sdo.lob.blob.SqlBlob;

public class SDOBlobFieldHandler extends AbstractFieldHandler<SDOBlob, Blob, SDOBlob> implements HasConnection {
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

    public SDOBlob convertFromString(String value) {
        return null;
    }

    public String convertToString(SDOBlob value) {
        return null;
    }

    public SDOBlob convertUponGet(SDOBlob obj) {
        return obj;
    }

    public SDOBlob convertUponSet(Blob obj) {
        // A null Blob gives null, and no wrapper or CRC lookup happens.
        if (obj == null) return null;
        final SqlBlob sqlBlob = new SqlBlob(obj);
        sqlBlob.setCrc(getCRC());
        return sqlBlob;
    }

    public Class<? extends SDOBlob> getJavaFieldType() {
        return SDOBlob.class;
    }

    public Class<? extends SDOBlob> getSqlOutFieldType() {
        return SDOBlob.class;
    }

    public Class<? extends Blob> getSqlInFieldType() {
        return Blob.class;
    }

    @Override
    public boolean useConvertion(boolean useConvertion) {
        return false;
    }
}
