/*
 * Reads the whole source reader into a string in the constructor and closes the reader. All text
 * then stays in memory, and any number of independent StringReaders can be handed out afterwards.
 * The size is the string length in chars.
 */
package ru.ep.sdo.lob.clob;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import ru.ep.sdo.SDOException;

/**
 * Реализация SDOClob из символьного потока
 *
 * @see AbstractSDOClob
 */
public class ReaderClob extends AbstractSDOClob {

    private static final int BUFFER_SIZE = 4096;

    private String str;

    public ReaderClob(final Reader reader) {
        this(reader, null);
    }

    public ReaderClob(final Reader reader, final String id) {
        super(id);

        assert reader != null;

        // Any read failure surfaces as an SDOException thrown from the constructor.
        try {
            final StringWriter writer = new StringWriter();
            copy(reader, writer);
            str = writer.toString();
        }
        catch (final Exception e) {
            throw SDOException.createException(e);
        }
    }

    /**
     * Copies in chunks of BUFFER_SIZE chars. The source reader is closed in finally, so it is
     * released even when a read fails, while the writer is closed only after a successful copy.
     */
    private static void copy(final Reader reader, final Writer writer) throws IOException {
        final char[] buffer = new char[BUFFER_SIZE];
        int nread = -1;
        try {
            // read returns -1 only at end of data; a shorter count just means fewer chars arrived
            // in that call.
            while ((nread = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, nread);
            }
            writer.flush();
        }
        finally {
            reader.close();
        }
        writer.close();
    }

    @Override
    public Reader getCharacterStream() {
        return new StringReader(str);
    }

    @Override
    public long getSize() {
        return str.length();
    }
}
