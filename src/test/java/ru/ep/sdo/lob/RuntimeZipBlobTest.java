/*
 * Round-trips a 200000-byte array through an on-the-fly zipping blob and an unzipping blob stacked
 * on it, and checks that reading the outer blob's stream gives back exactly the input bytes.
 */
package ru.ep.sdo.lob;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

import ru.ep.sdo.lob.blob.RuntimeUnzipBlob;
import ru.ep.sdo.lob.blob.RuntimeZipBlob;
import ru.ep.sdo.lob.blob.StreamBlob;

public class RuntimeZipBlobTest {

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
      // Mod 251 plus a step every 1000 bytes keeps the data from being one short repeat; e.g. i =
      // 1500 gives 245 + 1 = 246, stored as the byte -10.
      data[i] = (byte) (i % 251 + i / 1000);
    }
    RuntimeZipBlob zipped = new RuntimeZipBlob(new StreamBlob(new ByteArrayInputStream(data)), 4096);
    RuntimeUnzipBlob unzipped = new RuntimeUnzipBlob(zipped);
    assertArrayEquals(data, read(unzipped.openStream()));
  }
}
