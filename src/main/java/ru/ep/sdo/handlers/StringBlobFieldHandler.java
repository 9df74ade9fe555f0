/*
 * Stores an entity String in a Blob column as UTF-8 bytes. Writing wraps the bytes in a StreamBlob
 * over an in-memory stream. Reading copies the whole Blob binary stream into memory and decodes it
 * as UTF-8, so the full content is held at once. useConvertion reports true whatever the caller
 * passes.
 */
package ru.ep.sdo.handlers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Blob;
import java.sql.Connection;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.lob.blob.SDOBlob;
import ru.ep.sdo.lob.blob.StreamBlob;
import ru.ep.utils.FileManager;

public class StringBlobFieldHandler extends AbstractFieldHandler<String, Blob, SDOBlob> implements HasConnection {
    private Connection connection;

    public StringBlobFieldHandler() {
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public String convertFromString(String value) {
        return value;
    }

    public String convertToString(String value) {
        return value;
    }

    public SDOBlob convertUponGet(String obj) {
        if (obj == null) return null;
        try {
            // getBytes with a charset name declares UnsupportedEncodingException, which is why the
            // call sits in a try. Any failure becomes SDOException.
            return new StreamBlob(
                    new ByteArrayInputStream(obj.getBytes("utf-8")));
        } catch (Exception e) {
            throw SDOException.createException(e);
        }
    }

    public String convertUponSet(Blob obj) {
        if (obj == null) return null;

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // The whole stream is copied before decoding, so a multi-byte character split across
            // reads is still decoded as one.
            FileManager.copyStream(obj.getBinaryStream(), outputStream);

            // UTF-8 here matches the encoding used in convertUponGet, so a string survives a write
            // and read round trip.
            return new String(outputStream.toByteArray(), "utf-8");
        } catch (Exception e) {
            throw SDOException.createException(e);
        }
    }

    public Class<? extends String> getJavaFieldType() {
        return String.class;
    }

    public Class<? extends SDOBlob> getSqlOutFieldType() {
        return SDOBlob.class;
    }

    public Class<? extends Blob> getSqlInFieldType() {
        return Blob.class;
    }

    @Override
    public boolean useConvertion(boolean useConvertion) {
        return true;
    }
}
