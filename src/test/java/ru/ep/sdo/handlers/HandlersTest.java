/*
 * Runs the field handlers of Doc against a fresh H2 database built from handlers/schema.sql for
 * each test. The handlers convert column values on list load, convert back on commit where the
 * mapping asks, give the string forms used in XML, and cache LOBs whose CRC column is set. Setup
 * writes the binary, text, note and zipped columns of row ID 1 straight over JDBC, points the
 * static BLOB and CLOB cache directories at a temporary folder, and only then opens the session
 * from handlers/session.xml. Teardown closes the session and restores both directories. List row 0
 * is the filled row ID 1, and row 1 has NULLs.
 */
package ru.ep.sdo.handlers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.Session;
import ru.ep.sdo.SessionFactory;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.fixture.TestDb;
import ru.ep.sdo.handlers.builders.DefaultFieldHandlerBuilder;
import ru.ep.sdo.handlers.builders.FieldHandlerBuilderProvider;
import ru.ep.sdo.lob.blob.RuntimeZipBlob;
import ru.ep.sdo.lob.blob.SqlBlob;
import ru.ep.sdo.lob.blob.StreamBlob;
import ru.ep.sdo.lob.clob.SDOClob;
import ru.ep.sdo.lob.clob.SqlClob;

/** Field handlers on list load, on save and in XML, over the DOC table (handlers/schema.sql). */
public class HandlersTest {
  /**
   * Content for the BIN column; the static block fills it with a byte pattern that changes at
   * every position, so a truncated or misordered read fails the comparisons.
   */
  static final byte[] BIN = new byte[5000];
  /**
   * Plain content that setup zips before storing, so the ZIP handler must unzip it back to exactly
   * these bytes.
   */
  static final byte[] ZIPPED = "zipped content".getBytes(UTF_8);
  /**
   * Long non-ASCII text for the CLOB column, 400 repeats of one phrase.
   */
  static final String TXT = "Текст в CLOB. ".repeat(400);

  static {
    for (int i = 0; i < BIN.length; i++) {
      BIN[i] = (byte) (i * 7);
    }
  }

  @Rule
  public TemporaryFolder cache = new TemporaryFolder();
  /**
   * Kept because the cache directory names are static fields; close puts them back so other tests
   * see the original values.
   */
  private final String blobCache = SqlBlob.cacheDirName;
  private final String clobCache = SqlClob.cacheDirName;
  private String url;
  private Session session;

  /**
   * Reads a stream to its end and closes it; package-visible so LobValuesTest can reuse it.
   */
  static byte[] bytes(InputStream in) throws Exception {
    try (InputStream stream = in) {
      return stream.readAllBytes();
    }
  }

  /**
   * Reads every character of a CLOB through its reader and closes the reader afterwards.
   */
  static String text(SDOClob clob) throws Exception {
    StringWriter out = new StringWriter();
    try (Reader in = clob.getCharacterStream()) {
      Utils.copy(in, out);
    }
    return out.toString();
  }

  @Before
  public void open() throws Exception {
    url = TestDb.newUrl();
    TestDb.execute(url, new String(TestDb.read("handlers/schema.sql"), UTF_8));
    // Produces the stored ZIP column bytes by zipping ZIPPED on the fly, the form the zip handler
    // reads back.
    byte[] zip = bytes(new RuntimeZipBlob(new StreamBlob(new ByteArrayInputStream(ZIPPED))).openStream());
    try (Connection c = DriverManager.getConnection(url, "sa", "");
        PreparedStatement ps = c.prepareStatement("UPDATE DOC SET BIN = ?, BIN_CRC = 'bin1', TXT = ?, "
            + "TXT_CRC = 'txt1', NOTE = ?, ZIP = ? WHERE ID = 1")) {
      ps.setBytes(1, BIN);
      ps.setString(2, TXT);
      ps.setBytes(3, "Привет".getBytes(UTF_8));
      ps.setBytes(4, zip);
      ps.executeUpdate();
    }
    // The cache paths must be set before the session opens, so every LOB the test reads caches
    // into the temporary folder.
    SqlBlob.cacheDirName = cache.getRoot().getPath();
    SqlClob.cacheDirName = cache.getRoot().getPath();
    session = SessionFactory.getInstance().createSessionFromFile("handlers/session.xml", TestDb.properties(url));
  }

  @After
  public void close() {
    TestDb.close(session);
    SqlBlob.cacheDirName = blobCache;
    SqlClob.cacheDirName = clobCache;
  }

  private Doc doc(int index) {
    return (Doc) session.getListModel("DOC").getElementAt(index);
  }

  /**
   * Reads the given comma-separated columns of row ID 1 straight over JDBC, bypassing the session,
   * to see what a commit actually wrote.
   */
  private Object[] row(String columns) throws Exception {
    try (Connection c = DriverManager.getConnection(url, "sa", "");
        ResultSet rs = c.createStatement().executeQuery("SELECT " + columns + " FROM DOC WHERE ID = 1")) {
      rs.next();
      Object[] result = new Object[rs.getMetaData().getColumnCount()];
      for (int i = 0; i < result.length; i++) {
        result[i] = rs.getObject(i + 1);
      }
      return result;
    }
  }

  @Test
  public void listLoadConvertsEveryHandledField() throws Exception {
    Doc doc = doc(0);
    assertEquals(Boolean.TRUE, doc.getFlag());
    assertEquals(new BigDecimal("1234.50"), doc.getAmount());
    assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, doc.getBytes());
    assertEquals("12,5", doc.getNum());
    assertEquals("17.11.1981", doc.getDay()); // the older @Xml(fieldHandler) form
    assertEquals("17.11.1981 10:20", doc.getMoment());
    assertEquals("1981-11-17 10:20", doc.getStamp()); // pattern from params
    assertEquals(Timestamp.from(Instant.parse("1981-11-17T07:20:30Z")), doc.getLtz());
    assertEquals("Report", doc.getTitle());
    assertArrayEquals(BIN, bytes(doc.getBin().openStream()));
    assertEquals(TXT, text(doc.getTxt()));
    assertEquals("Привет", doc.getNote());
    assertArrayEquals(ZIPPED, bytes(doc.getZip().openStream()));

    // NULL columns stay null through every handler; an empty zipped BLOB gives null too
    Doc empty = doc(1);
    // The flag of the NULL row comes back FALSE rather than null, unlike every other handled
    // property checked below.
    assertEquals(Boolean.FALSE, empty.getFlag());
    for (String property : new String[] {"amount", "bytes", "num", "day", "moment", "stamp", "ltz", "title",
        "bin", "txt", "note", "zip"}) {
      assertNull(property, empty.getPropertyValue(property));
    }
  }

  @Test
  public void saveConvertsWhereUseConvertionAsks() throws Exception {
    Doc doc = doc(0);
    doc.setFlag(false);
    doc.setAmount(new BigDecimal("99.5"));
    doc.setNum("7.25");
    doc.setStamp("2000-01-02 03:04");
    // The commit writes through each handler's reverse conversion where the mapping asks for it.
    session.commit();

    Object[] row = row("FLAG, AMOUNT, NUM, STAMP");
    // The boolean is stored as the string 0 and the amount as its decimal text.
    assertEquals("0", row[0]);
    assertEquals("99.5", row[1]);
    assertEquals("7.25", row[2]); // no useConvertion: written as it is, not as "7,25"
    // The stamp string is parsed with the same pattern into a timestamp column value.
    assertEquals(Timestamp.valueOf("2000-01-02 03:04:00"), row[3]);
  }

  @Test
  public void xmlUsesTheHandlersStringForms() throws Exception {
    Doc doc = doc(0);
    String xml = Utils.convertEntitiesToXml(new Entity[] {doc});
    assertTrue(xml, xml.contains("<FLAG>1</FLAG>") && xml.contains("<AMOUNT>1234.50</AMOUNT>")
        && xml.contains("<BYTES>0AFF</BYTES>") && xml.contains("<NOTE>Привет</NOTE>"));
    // LOB fields are left out of the XML, which is why the copy below has null for them.
    assertFalse(xml, xml.contains("<BIN>") || xml.contains("<TXT>") || xml.contains("<ZIP>"));

    // Reading the XML back runs each handler's reverse conversion and must restore values equal to
    // the loaded ones.
    Doc copy = (Doc) Utils.convertXmlToEntities(xml)[0];
    assertEquals(doc.getFlag(), copy.getFlag());
    assertEquals(doc.getAmount(), copy.getAmount());
    assertArrayEquals(doc.getBytes(), copy.getBytes());
    assertEquals("12,5", copy.getNum());
    assertEquals("17.11.1981", copy.getDay());
    assertEquals(doc.getMoment(), copy.getMoment());
    assertEquals(doc.getStamp(), copy.getStamp());
    assertEquals(doc.getLtz(), copy.getLtz());
    assertEquals("Report", copy.getTitle());
    assertEquals("Привет", copy.getNote());
    assertNull(copy.getBin());
  }

  @Test
  public void addedBuilderIsUsedAndHandlersArePooled() {
    // A one-element array so the anonymous builder can increment the count.
    int[] built = {0};
    FieldHandlerBuilderProvider provider = session.getFieldHandlerBuilderProvider();
    // Registers a builder whose BooleanFieldHandler takes 0 as true; the flags of both rows coming
    // back inverted show the session uses it.
    provider.addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<BooleanFieldHandler>(BooleanFieldHandler.class) {
      @Override
      public BooleanFieldHandler newInstance() {
        built[0]++;
        return new BooleanFieldHandler() {
          @Override
          public Boolean convertUponSet(String value) {
            return "0".equals(value);
          }
        };
      }
    });
    assertEquals(Boolean.FALSE, doc(0).getFlag());
    assertEquals(Boolean.TRUE, doc(1).getFlag());
    // Both rows were loaded with a single handler instance, so the handler is reused rather than
    // built per field or per row.
    assertEquals(1, built[0]);

    // Removal is asked with a new builder for the same handler class, so builders match by the
    // class they build; asking for that handler afterwards fails.
    provider.removeFieldHandlerBuilder(new DefaultFieldHandlerBuilder<>(XPathFieldHandler.class));
    assertThrows(SDOException.class, () -> provider.getFieldHandler(XPathFieldHandler.class));
  }

  @Test
  public void lobWithCrcIsCachedOnFirstFullRead() throws Exception {
    Doc doc = doc(0);
    assertEquals(BIN.length, doc.getBin().getSize());
    assertArrayEquals(BIN, bytes(doc.getBin().openStream()));
    // After one full read the content sits in the cache folder under the name held in the BIN_CRC
    // column.
    assertArrayEquals(BIN, Files.readAllBytes(new File(cache.getRoot(), "bin1").toPath()));
    assertEquals(TXT, text(doc.getTxt()));
    assertEquals(TXT, Files.readString(new File(cache.getRoot(), "txt1").toPath()));

    // the rows change but keep their CRC: the values now come from the cache
    TestDb.execute(url, "UPDATE DOC SET BIN = X'00', TXT = 'changed'");
    // Reloading gives new LOB objects, which find the cache files through the unchanged CRC
    // values.
    doc = doc(0);
    assertArrayEquals(BIN, bytes(doc.getBin().openStream()));
    assertEquals(TXT, text(doc.getTxt()));
  }

  @Test
  public void zipFieldSetToNullIsWrittenAsNull() throws Exception {
    // A null zip must reach the database as NULL rather than as an empty zipped stream.
    doc(0).setZip(null);
    session.commit();
    assertNull(row("ZIP")[0]);
  }
}
