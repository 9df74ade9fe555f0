/*
 * The character counterpart of the caching byte stream. It copies each char read from the wrapped
 * reader into a temporary file, encoded with the given charset. On close, the temp file is renamed
 * to fileName in dirName only when the last read hit end of data and no skip happened; otherwise
 * it is deleted. The file and directory are created on the first char read, so an unread or empty
 * reader leaves nothing on disk. SqlClob relies on this: the cache entry exists only after one
 * full, unskipped read followed by close.
 */
package ru.ep.sdo.lob.stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import ru.ep.utils.RandomGUID;

/**
 * Обертка для читателя с кешированием
 *
 * @see FilterReader
 */
public class CachedReader extends FilterReader {

    private final String charset;
    private final String dirName;
    private final String fileName;
    private final String tempFileName;

    private File file;
    private Writer out;

    private boolean skipped = false;
    private boolean eof = false;
    private boolean writed = false;

    public CachedReader(final Reader in, final String charset, final String dirName, final String fileName) {
        super(in);

        this.charset = charset;
        this.dirName = dirName;
        this.fileName = fileName;
        // Each reader writes to its own randomly named temp file, so two readers caching the same
        // fileName don't interleave their output.
        tempFileName = "temp_" + RandomGUID.newValue();
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        }
        finally {
            // Flushing the writer in finally pushes buffered encoded chars into the file before
            // onClosed decides whether to rename it.
            if (out != null) {
                out.flush();
                out.close();
            }
        }
        onClosed();
    }

    protected void onClosed() throws IOException {
        if (file != null) {
            // A rename that returns false is not checked, so an existing target or a failed move
            // keeps the temp file in place.
            if (eof && !skipped) {
                file.renameTo(new File(dirName, fileName));
            }
            else {
                file.delete();
            }
        }
    }

    private Writer getWriter() throws IOException {
        if (out == null) {
            final File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            file = new File(dir, tempFileName);
            file.createNewFile();
            // The charset here must match the one used to read the cache back; SqlClob passes the
            // same name for both.
            out = new OutputStreamWriter(new FileOutputStream(file), charset);
        }

        return out;
    }

    @Override
    public long skip(final long n) throws IOException {
        // Any positive skip marks the copy as incomplete for good, even if the reader later
        // reaches the end.
        skipped = skipped || n > 0;
        return super.skip(n);
    }

    @Override
    public int read() throws IOException {
        // FilterReader.read() goes straight to the wrapped reader and re-enters no overridden
        // method, so no guard flag is needed here.
        final int ch = super.read();
        if (ch != -1) {
            write(ch);
        }
        eof = ch == -1;
        return ch;
    }

    @Override
    public int read(final char[] cbuf, final int off, final int len) throws IOException {
        // The flag is reset before delegating and set after copying, so a re-entrant path through
        // this method copies the chars only once.
        writed = false;
        final int n = super.read(cbuf, off, len);
        if ((n != -1) && !writed) {
            write(cbuf, off, n);
            writed = true;
        }
        // Only a read that returned -1 marks the end of data; a short read may come before it.
        eof = n == -1;
        return n;
    }

    @Override
    public int read(final char[] cbuf) throws IOException {
        // Reader.read(char[]) delegates to read(char[], int, int), which already copies the chars.
        // The flag stops the outer call from writing them a second time.
        writed = false;
        final int n = super.read(cbuf);
        if ((n != -1) && !writed) {
            write(cbuf, 0, n);
            writed = true;
        }
        eof = n == -1;
        return n;
    }

    private void write(final int ch) throws IOException {
        getWriter().write(ch);
    }

    private void write(final char[] cbuf, final int off, final int len) throws IOException {
        getWriter().write(cbuf, off, len);
    }
}
