/*
 * Passes bytes through from a wrapped stream and copies each byte read into a temporary file in
 * dirName. On close, that file is renamed to fileName only if the last read returned end of data
 * and nothing was skipped; otherwise it is deleted. The directory and temp file are created lazily
 * on the first byte actually read. A stream that is closed unread, or an empty source, therefore
 * leaves no file behind.
 */
package ru.ep.sdo.lob.stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.ep.utils.RandomGUID;

/**
 * Обертка для кеширующегося потока
 *
 * @see FilterInputStream
 */
public class CachedInputStream extends FilterInputStream {

    private final String dirName;
    private final String fileName;
    private final String tempFileName;

    private File file;
    private FileOutputStream out;

    private boolean skipped = false;
    private boolean eof = false;
    private boolean writed = false;

    public CachedInputStream(final InputStream in, final String dirName, final String fileName) {
        super(in);

        this.dirName = dirName;
        this.fileName = fileName;
        // A random temp name keeps concurrent readers of the same key from writing into one file;
        // only the rename exposes the finished copy under fileName.
        tempFileName = "temp_" + RandomGUID.newValue();
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        }
        finally {
            // The copy is flushed and closed in finally, so the temp file is released even if
            // closing the wrapped stream throws.
            if (out != null) {
                out.flush();
                out.close();
            }
        }
        onClosed();
    }

    protected void onClosed() throws IOException {
        if (file != null) {
            // eof reflects only the most recent read, so a stream closed before any read returned
            // -1 counts as partial. A skip leaves a gap in the copy.
            if (eof && !skipped) {
                file.renameTo(new File(dirName, fileName));
            }
            else {
                file.delete();
            }
        }
    }

    private OutputStream getOutputStream() throws IOException {
        if (out == null) {
            final File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            file = new File(dir, tempFileName);
            file.createNewFile();
            out = new FileOutputStream(file);
        }

        return out;
    }

    @Override
    public long skip(final long n) throws IOException {
        // Once a positive skip happens the flag stays set; a count of zero or less does not set
        // it.
        skipped = skipped || n > 0;
        return super.skip(n);
    }

    @Override
    public int read() throws IOException {
        // The flag is reset before delegating and set after copying, so a nested call into another
        // overridden read copies the data only once.
        writed = false;
        final int ch = super.read();
        if ((ch != -1) && !writed) {
            write(ch);
            writed = true;
        }
        eof = ch == -1;
        return ch;
    }

    @Override
    public int read(final byte[] bts, final int off, final int len) throws IOException {
        writed = false;
        final int n = super.read(bts, off, len);
        if ((n != -1) && !writed) {
            write(bts, off, n);
            writed = true;
        }
        // Only a read that returned -1 marks the end of data; a short read may come before it.
        eof = n == -1;
        return n;
    }

    @Override
    public int read(final byte[] bts) throws IOException {
        // FilterInputStream.read(byte[]) calls the overridden three-argument read, which already
        // copies the bytes and sets the flag, so the outer write is skipped.
        writed = false;
        final int n = super.read(bts);
        if ((n != -1) && !writed) {
            write(bts, 0, n);
            writed = true;
        }
        eof = n == -1;
        return n;
    }

    private void write(final int ch) throws IOException {
        // The first byte written opens the temp file through getOutputStream; later bytes reuse
        // the same stream.
        getOutputStream().write(ch);
    }

    private void write(final byte[] bts, final int off, final int len) throws IOException {
        getOutputStream().write(bts, off, len);
    }
}
