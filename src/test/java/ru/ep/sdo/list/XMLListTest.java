/*
 * Writes the EMP list to XML with getXML before each test, then reads it back through
 * XMLListModel. The XML is given as a string, a file, an InputSource, or a source set later. The
 * tests check paging over a string source, entity handler events while loading, and find against
 * rows read from the database. The last test checks that a file keeps non-ASCII names through its
 * declared encoding.
 */
package ru.ep.sdo.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import ru.ep.sdo.Session;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.fixture.TestDb;

/** Job 10: lists read from the ROWSET XML that getXML writes. */
public class XMLListTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Session session;
  private String xml;

  @Before
  public void open() throws Exception {
    session = TestDb.open();
    xml = session.getListModel("EMP").getXML();
  }

  @After
  public void close() {
    TestDb.close(session);
  }

  @Test
  public void pagesOfAStringSource() {
    XMLListModel emps = new XMLListModel(session, "EMP", xml);
    emps.setPageSize(3);
    // With pages of three, the first getSize reports just the first page of the XML.
    assertEquals(3, emps.getSize());
    assertEquals(LoadTest.ALL, Lists.all(emps));
  }

  @Test
  public void fileAndInputSourceWithFinderAndHandler() throws Exception {
    File file = folder.newFile("emps.xml");
    Files.writeString(file.toPath(), xml);
    assertEquals(LoadTest.ALL, Lists.all(new XMLListModel(session, "EMP", file)));

    EntityHandlerTest.Recorder recorder = new EntityHandlerTest.Recorder();
    session.addEntityHandler(recorder);
    XMLListModel emps = new XMLListModel(session, "EMP", new InputSource(new StringReader(xml)));
    emps.fetchAll();
    // Seven rows produce 14 recorded events, two per row.
    assertEquals(14, recorder.events.size());
    XMLListModel db = session.getListModel("EMP");
    db.fetchAll();
    // find matches a database row to the XML list's own object at the same position.
    assertSame(emps.get(3), emps.find(db.get(3)));
  }

  @Test
  public void emptyWithoutASourceUntilOneIsSet() {
    XMLListModel emps = new XMLListModel(session, "EMP");
    // Without a source the list is empty, and refresh keeps it so, until setStringSource loads the
    // rows.
    assertEquals(0, emps.getSize());
    emps.refresh();
    emps.setStringSource(xml);
    assertEquals(LoadTest.ALL, Lists.all(emps));
  }

  @Test
  public void fileIsReadInItsDeclaredEncoding() throws Exception {
    XMLListModel emps = session.getListModel("EMP");
    emps.fetchAll();
    ((Emp) emps.get(0)).setName("Иванов");
    File file = folder.newFile("cp1251.xml");
    // The first row is written with Windows-1251 declared; reading it back must give the same
    // name, so the reader follows the declaration.
    Utils.xml2file(Utils.convertEntityListToDocument(emps.subList(0, 1), "Windows-1251"), file.getPath());
    XMLListModel read = new XMLListModel(session, "EMP", file);
    read.fetchAll();
    assertEquals("Иванов", ((Emp) read.get(0)).getName());
  }
}
