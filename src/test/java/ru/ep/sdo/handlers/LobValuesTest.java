/*
 * Checks the LOB wrappers: each blob and clob gives back the bytes or text it was built from, the
 * caching stream and reader write their cache file only after a complete read with no skip, and
 * zipping on the fly over a file or a directory tree round-trips. Files live in a JUnit
 * TemporaryFolder that is removed after each test. The bytes and text helpers come from
 * HandlersTest.
 */
package ru.ep.sdo.handlers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.ep.sdo.handlers.HandlersTest.bytes;
import static ru.ep.sdo.handlers.HandlersTest.text;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.ep.sdo.lob.blob.FileBlob;
import ru.ep.sdo.lob.blob.FilterBlob;
import ru.ep.sdo.lob.blob.RuntimeUnzipBlob;
import ru.ep.sdo.lob.blob.RuntimeZipBlob;
import ru.ep.sdo.lob.blob.StreamBlob;
import ru.ep.sdo.lob.clob.FileClob;
import ru.ep.sdo.lob.clob.ReaderClob;
import ru.ep.sdo.lob.stream.CachedInputStream;
import ru.ep.sdo.lob.stream.CachedReader;

/** LOB values from files, streams and readers; the cache streams; zip on the fly over a FileBlob. */
public class LobValuesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void lobValuesGiveBackTheirContent() throws Exception {
    // The Cyrillic word makes bytes and characters differ: "Строка LOB" is 10 characters but 16
    // UTF-8 bytes (six letters of two bytes, a space and three ASCII letters), so the blob sizes
    // below count bytes and the ReaderClob size counts characters.
    String text = "Строка LOB";
    byte[] data = text.getBytes(UTF_8);
    File file = tmp.newFile("lob.txt");
    Files.write(file.toPath(), data);

    FileBlob fileBlob = new FileBlob(file, "f1");
    assertArrayEquals(data, bytes(fileBlob.openStream()));
    assertEquals(data.length, fileBlob.getSize());
    assertEquals("f1", fileBlob.getId());
    // No id is passed to this FileClob, yet one is still expected to be present.
    FileClob fileClob = new FileClob(file, "UTF-8");
    assertEquals(text, text(fileClob));
    assertNotNull(fileClob.getId());

    // A ByteArrayInputStream can be read through only once, so the second openStream below depends
    // on StreamBlob having kept the bytes.
    StreamBlob streamBlob = new StreamBlob(new ByteArrayInputStream(data));
    assertArrayEquals(data, bytes(streamBlob.openStream()));
    assertArrayEquals(data, bytes(streamBlob.openStream())); // read again from memory
    // FilterBlob hands id, size and content through from the blob it wraps.
    FilterBlob filterBlob = new FilterBlob(streamBlob);
    assertArrayEquals(data, bytes(filterBlob.openStream()));
    assertEquals(streamBlob.getId(), filterBlob.getId());
    assertEquals(data.length, filterBlob.getSize());

    // Reading the ReaderClob twice must give the full text both times even though the StringReader
    // under it is used up after the first pass.
    ReaderClob readerClob = new ReaderClob(new StringReader(text), "r1");
    assertEquals(text, text(readerClob));
    assertEquals(text, text(readerClob));
    assertEquals(text.length(), readerClob.getSize());
    assertEquals("r1", readerClob.getId());
  }

  @Test
  public void onlyACompleteUnskippedReadMakesTheCacheFile() throws Exception {
    String dir = tmp.getRoot().getPath();
    byte[] head = "first part ".getBytes(UTF_8);
    byte[] tail = "second part".getBytes(UTF_8);
    // a short read (the end of the first part) before the end of the data
    try (InputStream in = new CachedInputStream(new SequenceInputStream(new ByteArrayInputStream(head),
        new ByteArrayInputStream(tail)), dir, "short")) {
      // SequenceInputStream does not cross from one part to the next within a single read, so
      // asking for 100 bytes returns the 11 bytes of "first part " while more data remains; the
      // stream is then closed before its end.
      assertEquals(head.length, in.read(new byte[100]));
    }
    assertFalse(new File(dir, "short").exists());
    // The FilterReader caps every read at 5 characters, giving the reader a short read with text
    // still left.
    try (Reader in = new CachedReader(new FilterReader(new StringReader("first part second part")) {
      @Override
      public int read(char[] buffer, int offset, int length) throws IOException {
        return super.read(buffer, offset, Math.min(length, 5));
      }
    }, "UTF-8", dir, "shortText")) {
      assertEquals(5, in.read(new char[100]));
    }
    // Neither short read reached the end of the source, so no cache file may exist under either
    // name.
    assertFalse(new File(dir, "shortText").exists());

    // a later skip(0) keeps the mark of an earlier skip
    try (InputStream in = new CachedInputStream(new ByteArrayInputStream(tail), dir, "skipped")) {
      // Skipping 7 bytes leaves part of the data unread into the cache; the readAllBytes that
      // follows still runs to the end.
      in.skip(7);
      in.skip(0);
      in.readAllBytes();
    }
    // The data was read to its end, so the missing file is due to the skip alone.
    assertFalse(new File(dir, "skipped").exists());
    try (Reader in = new CachedReader(new StringReader("second part"), "UTF-8", dir, "skippedText")) {
      in.skip(7);
      in.skip(0);
      in.read(new char[100]);
      // A -1 here proves the reader reached its end, so again only the skip keeps the cache file
      // from being written.
      assertEquals(-1, in.read(new char[100]));
    }
    assertFalse(new File(dir, "skippedText").exists());

    try (InputStream in = new CachedInputStream(new ByteArrayInputStream(tail), dir, "full")) {
      in.readAllBytes();
    }
    // A full read with no skip writes the cache file under the given name in the given directory,
    // holding exactly the source bytes.
    assertArrayEquals(tail, Files.readAllBytes(new File(dir, "full").toPath()));
  }

  @Test
  public void zipOnTheFlyOverAFileAndADirectoryTree() throws Exception {
    // 100000 bytes of a varying pattern, far more than the 4096 passed to RuntimeZipBlob.
    byte[] data = new byte[100000];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (i % 253 + i / 997);
    }
    File file = tmp.newFile("data.bin");
    Files.write(file.toPath(), data);
    assertArrayEquals(data, bytes(new RuntimeUnzipBlob(new RuntimeZipBlob(new FileBlob(file), 4096)).openStream()));
    // a file given by a relative path is named by its own name
    File relative = Path.of("").toAbsolutePath().relativize(file.toPath()).toFile();
    // The single entry takes the file's own name, not the relative path it was given by.
    try (ZipInputStream zip = new ZipInputStream(new RuntimeZipBlob(new FileBlob(relative)).openStream())) {
      assertEquals("data.bin", zip.getNextEntry().getName());
    }

    // newFolder creates tree/sub and returns the sub directory, so the parent passed to FileBlob
    // below is the tree directory itself.
    File tree = tmp.newFolder("tree", "sub");
    Files.write(new File(tree, "b.bin").toPath(), data);
    // A TreeMap sorts the entry names, so the check does not depend on the order the zip writes
    // them in.
    Map<String, byte[]> entries = new TreeMap<>();
    try (ZipInputStream zip = new ZipInputStream(new RuntimeZipBlob(new FileBlob(tree.getParentFile())).openStream())) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        entries.put(entry.getName(), zip.readAllBytes());
      }
    }
    // Each directory gets its own entry, ending in a slash, ahead of the files below it.
    assertEquals("[tree/, tree/sub/, tree/sub/b.bin]", entries.keySet().toString());
    assertArrayEquals(data, entries.get("tree/sub/b.bin"));
    // unzipping skips the directory entries and gives the first file
    assertArrayEquals(data, bytes(new RuntimeUnzipBlob(new RuntimeZipBlob(new FileBlob(tree.getParentFile()))).openStream()));
  }
}
