/*
 * Produces a ZIP archive on the fly from a single file, a directory tree or an input stream. A
 * background thread running run() writes ZIP data through a PipedOutputStream connected to this
 * PipedInputStream, and the consumer reads compressed bytes as they are produced. pipeSize is both
 * the pipe capacity and the copy chunk size, so the packer blocks whenever the reader falls
 * behind. A failure in the packing thread is stored and rethrown to the reader when the pipe
 * signals end of data. close releases the pipe, the sources and the zip stream.
 */
package ru.ep.sdo.lob.stream;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Поток, запаковывающий файл или файлы в рантайме
 *
 * @see PipedInputStream
 */
public class RuntimeZipInputStream extends PipedInputStream implements Runnable {

    /**
     * Name of the only entry when the source is a stream rather than a file.
     */
    public static final String STREAM_ENTRY_NAME = "stream.data";

    private ZipOutputStream zipOut;
    private PipedOutputStream pipedStream;
    private Exception error;
    private InputStream sourceStream;
    private File sourceFile;

    private InputStream openedStream;
    private Thread writeThread;
    private int pipeSize;

    /**
     * Exactly one of sourceStream and sourceFile is set per instance; PipedInputStream rejects a
     * pipeSize of zero or less.
     */
    public RuntimeZipInputStream(final InputStream sourceStream, final int pipeSize) throws IOException {
        super(pipeSize);
        this.sourceStream = sourceStream;
        sourceFile = null;
        this.pipeSize = pipeSize;
        init();
    }

    public RuntimeZipInputStream(final File sourceFile, final int pipeSize) throws IOException {
        super(pipeSize);
        sourceStream = null;
        this.sourceFile = sourceFile;
        this.pipeSize = pipeSize;
        init();
    }

    private void init() throws IOException {
        pipedStream = new PipedOutputStream();
        zipOut = new ZipOutputStream(pipedStream);
        // The two ends are joined before any thread starts, so everything ZipOutputStream writes
        // lands in this stream's buffer.
        connect(pipedStream);
    }

    private void copyStream(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[pipeSize];
        int nread = -1;
        while ((nread = in.read(buffer)) != -1) {
            out.write(buffer, 0, nread);
        }
        out.flush();
    }

    private void zipStream(final InputStream in, final String entryName) throws IOException {
        if (zipOut == null) {
            return;
        }

        final String utf8Name = new String(entryName.getBytes("UTF-8"), "UTF-8");
        final ZipEntry ze = new ZipEntry(utf8Name);
        zipOut.putNextEntry(ze);
        // Kept so that free() can close an entry source if the reader side closes while its data
        // is being copied.
        openedStream = in;
        copyStream(in, zipOut);
        zipOut.closeEntry();
        // Closes the entry's source once its data is packed; in the stream case this is the
        // caller's sourceStream.
        in.close();
        openedStream = null;
    }

    private void zipFile(final File file, final String removingPrefix) throws FileNotFoundException, IOException {
        if (zipOut == null) {
            return;
        }

        if (!file.isDirectory()) {
            final String entryName = file.getAbsolutePath().substring(removingPrefix.length());
            zipStream(new FileInputStream(file), entryName);
        }
        else {
            final String entryName = file.getAbsolutePath().substring(removingPrefix.length());
            final String utf8Name = new String(entryName.getBytes("UTF-8"), "UTF-8");
            final ZipEntry ze = new ZipEntry(utf8Name + "/");
            zipOut.putNextEntry(ze);

            final File[] list = file.listFiles();

            // listFiles returns null when a directory can't be listed, and the directory is then
            // stored as an empty entry.
            for (int i = 0; (list != null) && (i < list.length); i++) {
                zipFile(list[i], removingPrefix);
            }

            zipOut.closeEntry();
        }
    }

    private void tryClose(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        }
        catch (final Exception e) {
        }
    }

    @Override
    public void run() {
        System.out.println("Zip start");
        try {
            // A file source takes priority. If neither source is set, only an empty archive is
            // written.
            if (sourceFile != null) {
                zipFile(sourceFile, sourceFile.getAbsoluteFile().getParent() + File.separator);
            }
            else if (sourceStream != null) {
                zipStream(sourceStream, STREAM_ENTRY_NAME);
            }
            zipOut.flush();
            // Closing the zip writes the archive's central directory and closes the pipe's write
            // end, which is what lets the reader see end of data.
            zipOut.close();
        }
        catch (final Exception e) {
            // The pipe is closed before the zip, so the archive is not finished; the reader gets
            // the error instead of the end of data and is not left blocked on the pipe.
            error = e;
            tryClose(pipedStream);
            free();
            e.printStackTrace();
        }
        System.out.println("Zip finished");
    }

    @Override
    public synchronized int read() throws IOException {
        // the packing thread is started lazily on the first read
        if (writeThread == null) {
            writeThread = new Thread(this);
            writeThread.start();
        }
        final int data = super.read();
        // A -1 with a stored error means packing failed, so the end of data is not a complete
        // archive.
        if (data == -1 && error != null) {
            throw new IOException(error);
        }
        return data;
    }

    private void free() {
        tryClose(sourceStream);
        tryClose(openedStream);
        tryClose(zipOut);
        openedStream = null;
        // With zipOut set to null, later zipStream and zipFile calls in the packing thread return
        // at once.
        zipOut = null;
    }

    @Override
    public void close() throws IOException {
        // Closing the read end makes further pipe writes from the packing thread throw, which ends
        // that thread through the catch block in run.
        super.close();
        free();
    }
}
