/*
 * Checks saving against a fresh database per test. Commit writes updates, inserts and deletes and
 * fires a commit event, running lock statements before the DML; saving through XML keeps value
 * precision. Rollback reverts both the database and the lists, and a failed save leaves earlier
 * saved work in place. committed reads over a separate connection and sees only committed rows,
 * while seen uses the session's own connection and also sees rows that were saved but not yet
 * committed.
 */
package ru.ep.sdo.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.ep.sdo.MandatoryException;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.SessionListener;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.fixture.TestDb;
import ru.ep.sdo.list.SDOListModel;
import ru.ep.sdo.sql.SQLSession;

/** Jobs 4 and 5: save, commit and rollback, directly and through the change summary's XML. */
public class SaveTest {
  /**
   * DEPT rows as seeded, in the format rows returns.
   */
  static final Map<Long, String> INITIAL = Map.of(10L, "ACCOUNTING NEW YORK", 20L, "RESEARCH DALLAS",
      30L, "SALES CHICAGO", 40L, "OPERATIONS BOSTON");

  private String url;
  private SQLSession session;
  private SDOListModel depts;
  /**
   * Commit and rollback events in firing order, filled by the listener added in setup.
   */
  private final List<String> events = new ArrayList<>();

  /** DEPT rows as id -> "NAME LOC", as the connection sees them. */
  static Map<Long, String> rows(Connection connection) throws Exception {
    Map<Long, String> rows = new TreeMap<>();
    try (Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery("SELECT ID, NAME, LOC FROM DEPT")) {
      while (rs.next()) {
        rows.put(rs.getLong(1), rs.getString(2) + " " + rs.getString(3));
      }
    }
    return rows;
  }

  private Map<Long, String> committed() throws Exception {
    try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
      return rows(connection);
    }
  }

  private Map<Long, String> seen() throws Exception {
    return rows(session.getConnection());
  }

  private Dept dept(int index) {
    return (Dept) depts.getElementAt(index);
  }

  @Before
  public void open() throws Exception {
    url = TestDb.newUrl();
    session = (SQLSession) ru.ep.sdo.SessionFactory.getInstance().createSessionFromFile(
        SessionLifecycleTest.CONFIG, TestDb.properties(url));
    session.addSessionListener(new SessionListener() {
      public void onAfterCommit() {
        events.add("commit");
      }

      public void onAfterRollback() {
        events.add("rollback");
      }
    });
    depts = session.getListModel("DEPT");
  }

  @After
  public void close() {
    TestDb.close(session);
  }

  /** Updates ACCOUNTING, inserts 50 SUPPORT, deletes OPERATIONS and commits. */
  private void editAndCommit() throws Exception {
    dept(0).setName("FINANCE");
    Dept dept = new Dept();
    dept.setId(50L);
    dept.setName("SUPPORT");
    depts.add(dept);
    // Index 3 is OPERATIONS, id 40, because the new row was appended at the end.
    depts.remove(3);
    session.commit();
    Map<Long, String> expected = new TreeMap<>(INITIAL);
    expected.put(10L, "FINANCE NEW YORK");
    // The inserted row's LOC holds the session user sa, because the DEPT insert sets the user in
    // its last parameter.
    expected.put(50L, "SUPPORT sa");
    expected.remove(40L);
    assertEquals(expected, committed());
    // Exactly one commit event and no rollback.
    assertEquals(List.of("commit"), events);
    assertFalse(session.isDirty());
  }

  @Test
  public void commitRunsLocksThenMappedStatements() throws Exception {
    List<String> log = new ArrayList<>();
    session.setLogBuffer(log);
    editAndCommit();
    // per entity: generated lock (id bound only), custom lock, then the DML
    assertTrue(log.get(0), log.get(0).endsWith("SELECT NAME FROM DEPT WHERE ID = ? FOR UPDATE NOWAIT\nПараметры:\n10\n"));
    assertTrue(log.get(1), log.get(1).contains("SELECT ID FROM DEPT WHERE ID = ? FOR UPDATE NOWAIT\nПараметры:\n10\n"));
    assertTrue(log.get(2), log.get(2).contains("UPDATE DEPT SET NAME = ?, LOC = ? WHERE ID = ?"));
  }

  @Test
  public void commitThroughXml() throws Exception {
    session.setUseXmlOnSave(true);
    Emp emp = new Emp();
    emp.setId(50L);
    emp.setName("XML");
    emp.setSalary(new BigDecimal("1234.50"));
    // The millisecond timestamp and the two-decimal salary must come back unchanged after passing
    // through XML.
    emp.setHired(Timestamp.valueOf("2001-02-03 04:05:06.789"));
    session.getListModel("EMP").add(emp);
    editAndCommit();
    try (Connection connection = DriverManager.getConnection(url, "sa", "");
        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery("SELECT NAME, SALARY, HIRED FROM EMP WHERE ID = 50")) {
      assertTrue(rs.next());
      assertEquals("XML", rs.getString(1));
      assertEquals(new BigDecimal("1234.50"), rs.getBigDecimal(2));
      assertEquals(emp.getHired(), rs.getTimestamp(3));
    }
  }

  @Test
  public void rollbackRevertsDatabaseAndLists() throws Exception {
    dept(1).setName("CHANGED");
    Dept dept = new Dept();
    dept.setId(60L);
    // Inserting at index 1 shifts the rows, so remove(3) drops SALES, not OPERATIONS.
    depts.add(1, dept);
    depts.remove(3);
    // save writes without committing, and the session's own connection already sees row 60.
    session.save();
    assertTrue(seen().containsKey(60L));
    // A change made after the save and never saved must also be undone by the rollback.
    dept(0).setLoc("UNSAVED");

    session.rollback();
    assertEquals(INITIAL, seen());
    List<String> names = new ArrayList<>();
    for (int i = 0; i < depts.getSize(); i++) {
      names.add(dept(i).getName());
    }
    // The list is back to its four loaded rows in loaded order, with SALES restored and row 60
    // gone.
    assertEquals(List.of("ACCOUNTING", "RESEARCH", "SALES", "OPERATIONS"), names);
    assertEquals("NEW YORK", dept(0).getLoc());
    assertEquals(List.of("rollback"), events);
    assertFalse(session.isDirty());
  }

  @Test
  public void failedSaveKeepsEarlierWork() throws Exception {
    SDOListModel emps = session.getListModel("EMP");
    Emp emp = new Emp();
    emp.setId(50L);
    // Emp 50 lacks its mandatory name, so the save throws a MandatoryException naming the field
    // and the entity.
    emps.add(emp);
    try {
      session.save();
      fail();
    } catch (MandatoryException e) {
      assertEquals("name", e.getFieldName());
      assertEquals(Long.valueOf(50), ((Emp) e.getSource()).getId());
    }
    // The incomplete row is removed so that later saves do not fail on it again.
    emps.remove(emps.size() - 1);

    dept(1).setName("SAVED");
    // This save succeeds, and its change to RESEARCH must survive the failure below.
    session.save();
    // another connection holds SALES: the locks of the second save fail after ACCOUNTING was updated
    try (Connection other = DriverManager.getConnection(url, "sa", "")) {
      // With autocommit off, this update keeps row 30 locked until the rollback below, so the
      // NOWAIT lock on SALES fails.
      other.setAutoCommit(false);
      other.createStatement().executeUpdate("UPDATE DEPT SET LOC = 'HELD' WHERE ID = 30");
      dept(0).setName("UNDONE");
      dept(2).setName("BLOCKED");
      try {
        session.save();
        fail();
      } catch (SDOException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("FOR UPDATE NOWAIT"));
      }
      other.rollback();
    }
    Map<Long, String> expected = new TreeMap<>(INITIAL);
    expected.put(20L, "SAVED DALLAS");
    // Only the first save remains. RESEARCH is SAVED, and ACCOUNTING keeps its loaded name even
    // though the failing save updated it before the lock error.
    assertEquals(expected, seen());
    // The unsaved edits are still pending, so the session stays dirty.
    assertTrue(session.isDirty());
  }
}
