/*
 * Serves a clob whose text is stored in a file. Each call to getCharacterStream opens a new
 * buffered reader that decodes the file with the stored encoding, and the caller must close that
 * reader. getSize reports the file length in bytes, so with a multibyte encoding it can differ
 * from the number of characters. When deleteOnFinalize is set, the file is removed once the object
 * is finalized.
 */
package ru.ep.sdo.lob.clob;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import ru.ep.sdo.SDOException;

/**
 * Clob из файла
 *
 * @see AbstractSDOClob
 */
public class FileClob extends AbstractSDOClob {

    private final File file;
    private final boolean deleteOnFinalize;
    private final String encoding;

    public FileClob(final File file, final String id, final boolean deleteOnFinalize, final String encoding) {
        super(id);
        // Checked only when assertions are enabled; otherwise a null file fails later, on the
        // first read or size call.
        assert file != null;

        this.file = file;
        this.deleteOnFinalize = deleteOnFinalize;
        this.encoding = encoding;
    }

    public FileClob(final File file, final boolean deleteOnFinalize, final String encoding) {
        this(file, null, deleteOnFinalize, encoding);
    }

    public FileClob(final File file, final String id, final String encoding) {
        this(file, id, false, encoding);
    }

    public FileClob(final File file, final String encoding) {
        this(file, null, false, encoding);
    }

    /**
     * Falls back to the platform default charset, so the same file can decode differently on
     * another machine.
     */
    public FileClob(final File file) {
        this(file, Charset.defaultCharset().name());
    }

    @Override
    public Reader getCharacterStream() {
        try {
            // Any failure, such as a missing file or an unknown or null encoding name, is rethrown
            // through SDOException.createException.
            return new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
        }
        catch (final Exception e) {
            throw SDOException.createException(e);
        }
    }

    @Override
    public long getSize() {
        try {
            return file.length();
        }
        catch (final Exception e) {
            throw SDOException.createException(e);
        }
    }

    public File getFile() {
        return file;
    }

    @Override
    protected void finalize() throws Throwable {
        // The delete is tied to garbage collection, so the file stays on disk for as long as the
        // object is reachable. A false result from delete is not reported, and exceptions are only
        // printed.
        super.finalize();
        try {
            if (deleteOnFinalize) {
                file.delete();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
