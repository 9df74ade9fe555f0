/*
 * Zips a source on the fly and unzips it back, and checks that a read error in the source surfaces
 * from the zipped stream.
 */
package ru.ep.sdo.lob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

import ru.ep.sdo.lob.blob.RuntimeUnzipBlob;
import ru.ep.sdo.lob.blob.RuntimeZipBlob;
import ru.ep.sdo.lob.blob.StreamBlob;
import ru.ep.sdo.lob.stream.RuntimeZipInputStream;

public class RuntimeZipBlobTest {

  /**
   * Closes the given stream when done, even on failure, and returns everything read from it.
   */
  static byte[] read(InputStream in) throws Exception {
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      stream.transferTo(out);
      return out.toByteArray();
    }
  }

  @Test
  public void zipOnTheFlyAndUnzipGiveTheSameBytes() throws Exception {
    byte[] data = new byte[200000];
    for (int i = 0; i < data.length; i++) {
      // Far more data than the 4096 passed to RuntimeZipBlob.
      data[i] = (byte) (i % 251 + i / 1000);
    }
    RuntimeZipBlob zipped = new RuntimeZipBlob(new StreamBlob(new ByteArrayInputStream(data)), 4096);
    RuntimeUnzipBlob unzipped = new RuntimeUnzipBlob(zipped);
    assertArrayEquals(data, read(unzipped.openStream()));
    // the compressed size is not known in advance
    assertEquals(-1, zipped.getSize());
  }

  @Test
  public void aSourceFailingMidwayFailsTheZippedStream() {
    // Gives 10000 zero bytes and then throws on the next read.
    InputStream failing = new SequenceInputStream(new ByteArrayInputStream(new byte[10000]), new InputStream() {
      @Override
      public int read() throws IOException {
        throw new IOException("read error");
      }
    });
    // The error must come out of the zipped stream as an IOException, not end it early as if the
    // data were complete.
    assertThrows(IOException.class, () -> read(new RuntimeZipInputStream(failing, 4096)));
  }
}
