/*
 * Checks that entities survive conversion to XML and back, keeping class, DML status, values and
 * old value. The conversion is tested for a single element, for a list as a string and through a
 * file. Then the Saver writes the changes of every tracked session to files and commits each
 * session to its own database.
 */
package ru.ep.sdo.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import ru.ep.sdo.Entity;
import ru.ep.sdo.Session;
import ru.ep.sdo.SessionFactory;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.extras.Saver;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.fixture.TestDb;

/** Job 6: entities as XML, and the Saver over all open sessions. */
public class EntityXmlTest {
  /**
   * JUnit creates and deletes this folder around each test, so written files need no cleanup.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** "status class id name salary hired / old name" of an entity. */
  static String describe(Entity e) {
    String text = e.getDmlStatus() + " " + e.getClass().getSimpleName() + " " + e.getPropertyValue("id") + " "
        + e.getPropertyValue("name");
    if (e instanceof Emp) {
      text += " " + ((Emp) e).getSalary() + " " + ((Emp) e).getHired();
    }
    // The old value's name is appended after a slash only when an old value is set.
    return e.getOldValue() == null ? text : text + " / " + e.getOldValue().getPropertyValue("name");
  }

  static List<String> describe(List<Entity> entities) {
    List<String> result = new ArrayList<>();
    for (Entity e : entities) {
      result.add(describe(e));
    }
    return result;
  }

  @Test
  public void entitiesRoundTripWithStatusAndOldValue() throws Exception {
    Emp emp = new Emp();
    emp.setId(1L);
    emp.setName("KING");
    emp.setSalary(new BigDecimal("5000.25"));
    emp.setHired(Timestamp.valueOf("1981-11-17 10:20:30.123"));
    emp.setDmlStatus(Entity.STATUS_UPDATED);
    // The old value is a clone of the updated entity with just the name changed, so the round trip
    // must keep the two names apart.
    Emp old = (Emp) emp.clone();
    old.setName("OLD KING");
    emp.setOldValue(old);
    Dept dept = new Dept();
    dept.setId(10L);
    // A deleted Dept with only its id set; describe prints its missing name as null.
    dept.setDmlStatus(Entity.STATUS_DELETED);
    List<String> expected = List.of("update Emp 1 KING 5000.25 1981-11-17 10:20:30.123 / OLD KING",
        "delete Dept 10 null");

    // An empty ROWSET document is handed to toXml, and fromXml turns the element it returns back
    // into an entity.
    Document doc = Utils.parse(new StringReader("<ROWSET/>"));
    assertEquals(expected.get(0), describe(Entity.fromXml(Entity.toXml(emp, null, doc), null)));

    List<Entity> entities = List.of(emp, dept);
    assertEquals(expected, describe(Utils.convertXmlToEntityList(Utils.convertEntityListToXml(entities))));

    File file = folder.newFile("rows.xml");
    // The third route writes a UTF-8 document to a file and parses it back from that file.
    Utils.xml2file(Utils.convertEntityListToDocument(entities, "UTF-8"), file.getPath());
    try (InputStream in = new FileInputStream(file)) {
      assertEquals(expected, describe(Utils.convertDocumentToEntityList(Utils.parse(in))));
    }
  }

  @Test
  public void saverWritesAndCommitsEveryOpenSession() throws Exception {
    // Two separate databases, so each session's commit can be checked against its own URL.
    String[] urls = {TestDb.newUrl(), TestDb.newUrl()};
    Session[] sessions = new Session[2];
    try {
      for (int i = 0; i < 2; i++) {
        sessions[i] = SessionFactory.getInstance().createSessionFromFile(SessionLifecycleTest.CONFIG,
            TestDb.properties(urls[i]));
        ((Dept) sessions[i].getListModel("DEPT").getElementAt(i)).setName("SAVER" + i);
      }
      String[] names = Saver.saveSessionChangedObjects(folder.getRoot().getPath() + File.separator);
      // One name is returned per tracked session, including any other sessions still open in the
      // factory.
      assertEquals(SessionFactory.getInstance().getSessions().length, names.length);
      List<String> written = new ArrayList<>();
      for (String name : names) {
        assertTrue(name.startsWith(folder.getRoot().getPath()));
        try (InputStream in = new FileInputStream(name + "_data.xml")) {
          written.addAll(describe(Utils.convertDocumentToEntityList(Utils.parse(in))));
        }
      }
      // containsAll rather than equality, since other tracked sessions may add entries to the
      // written files.
      assertTrue(written.toString(), written.containsAll(List.of("update Dept 10 SAVER0 / ACCOUNTING",
          "update Dept 20 SAVER1 / RESEARCH")));

      Saver.saveAllSessions();
      for (int i = 0; i < 2; i++) {
        try (Connection connection = DriverManager.getConnection(urls[i], "sa", "")) {
          // For i = 0 the test expects id 10 as SAVER0 NEW YORK, and for i = 1 id 20 as SAVER1
          // DALLAS. Both are read over a fresh connection, so only committed data counts.
          assertEquals("SAVER" + i + (i == 0 ? " NEW YORK" : " DALLAS"),
              SaveTest.rows(connection).get(10L + 10 * i));
        }
      }
    } finally {
      for (Session session : sessions) {
        if (session != null) {
          TestDb.close(session);
        }
      }
    }
  }
}
