/*
 * Wraps a JDBC Clob. Once a crc key is set, its text is cached as a UTF-8 file in a shared
 * directory: when the file already exists, it is read instead of the database. Otherwise the
 * database stream goes through a CachedReader, which writes that file as it is read. With no crc
 * set, every read goes straight to the database.
 */
package ru.ep.sdo.lob.clob;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Clob;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.lob.stream.CachedReader;

/**
 * Клоб из БД
 *
 * @see AbstractSDOClob
 */
public class SqlClob extends AbstractSDOClob {

    /**
     * Public and mutable, so changing it redirects every later cache lookup and write of all
     * instances.
     */
    public static String cacheDirName = System.getProperty("java.io.tmpdir") + "/sdo-cache";
    private static final String CHARSET = "utf8";

    private final Clob clob;
    private String crc;

    public SqlClob(final Clob clob, final String id) {
        super(id);
        this.clob = clob;
    }

    public SqlClob(final Clob clob) {
        this(clob, null);
    }

    public String getCrc() {
        return crc;
    }

    public void setCrc(final String crc) {
        this.crc = crc;
    }

    @Override
    public Reader getCharacterStream() {
        try {
            if (crc != null) {
                // The crc is the file name, so clobs with equal crc values share a single cache
                // file.
                final File file = new File(cacheDirName + "/" + crc);
                if (file.exists()) {
                    return new InputStreamReader(new FileInputStream(file), CHARSET);
                }
                // The file appears only after the caller reads this reader to its end without
                // skipping and then closes it.
                return new CachedReader(clob.getCharacterStream(), CHARSET, cacheDirName, crc);
            }
            return clob.getCharacterStream();
        }
        catch (final Exception e) {
            throw SDOException.createException(e);
        }
    }

    public Clob getClob() {
        return clob;
    }

    @Override
    public long getSize() {
        try {
            return clob.length();
        }
        catch (final Exception e) {
            throw SDOException.createException(e);
        }
    }
}
