/*
 * Checks how list edits turn into merged entries of the session's change summary. Repeated updates
 * of a row collapse into one entry, and inserts and deletes keep their order. Dirty events fire on
 * both the session and the summary, and clearing the summary clears both. Each test gets a fresh
 * session whose DEPT list starts with four rows.
 */
package ru.ep.sdo.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.ep.sdo.ChangeObject;
import ru.ep.sdo.ChangeSummary;
import ru.ep.sdo.Entity;
import ru.ep.sdo.Session;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.fixture.TestDb;
import ru.ep.sdo.list.Lists;
import ru.ep.sdo.list.SDOListModel;

/** Job 3: list edits recorded and merged in the session's ChangeSummary. */
public class ChangeTrackingTest {
  private Session session;
  private SDOListModel depts;

  @Before
  public void open() throws Exception {
    session = TestDb.open(SessionLifecycleTest.CONFIG);
    depts = session.getListModel("DEPT");
    assertEquals(4, depts.getSize());
  }

  @After
  public void close() {
    TestDb.close(session);
  }

  /** "status class id name" of each merged change. */
  private List<String> changes() {
    List<String> result = new ArrayList<>();
    // Walks the changed objects in recorded order, so the expected lists below also pin the order
    // of the changes.
    for (ChangeObject change : session.getChangeSummary().getChangedObjects()) {
      Entity e = change.getEntity();
      result.add(e.getDmlStatus() + " " + e.getClass().getSimpleName() + " " + e.getPropertyValue("id") + " "
          + e.getPropertyValue("name"));
    }
    return result;
  }

  private Dept newDept(long id, String name) {
    Dept dept = new Dept();
    dept.setId(id);
    dept.setName(name);
    return dept;
  }

  @Test
  public void listEditsAreRecordedAndMadeDirty() {
    ChangeSummary summary = session.getChangeSummary();
    List<Object> sessionDirty = new ArrayList<>();
    List<Object> summaryDirty = new ArrayList<>();
    session.addPropertyChangeListener(e -> {
      // The listener receives every session property change, so it keeps only the dirty ones.
      if (Session.PROPERTYNAME_DIRTY.equals(e.getPropertyName())) {
        sessionDirty.add(e.getNewValue());
      }
    });
    summary.addPropertyChangeListener(ChangeSummary.PROPERTYNAME_DIRTY, e -> summaryDirty.add(e.getNewValue()));
    assertFalse(session.isDirty());

    Dept accounting = (Dept) depts.getElementAt(0);
    // Two updates of one row merge into a single update entry carrying the last name, A2, while
    // its old value keeps the loaded ACCOUNTING.
    accounting.setName("A1");
    accounting.setName("A2");
    // The new row is added with no name and named after the add; the merged insert still shows
    // NEW.
    Dept dept = newDept(50, null);
    depts.add(dept);
    dept.setName("NEW");
    // Index 3 is the fourth loaded row, OPERATIONS with id 40, recorded as a delete.
    depts.remove(3);

    assertEquals(List.of("update Dept 10 A2", "insert Dept 50 NEW", "delete Dept 40 OPERATIONS"), changes());
    assertEquals("ACCOUNTING", summary.getChangedObjects().get(0).getEntity().getOldValue().getPropertyValue("name"));
    assertTrue(session.isDirty());
    assertTrue(summary.isDirty());
    // The session fires dirty only once for all these edits, on its change from false to true.
    assertEquals(List.of(true), sessionDirty);
    // Only the summary's latest dirty value is checked, not how many events it fired.
    assertEquals(Boolean.TRUE, summaryDirty.get(summaryDirty.size() - 1));

    // Clearing the summary also makes the session clean and fires the session's second dirty
    // event, false.
    summary.clear();
    assertFalse(session.isDirty());
    assertEquals(List.of(true, false), sessionDirty);
    assertEquals(Boolean.FALSE, summaryDirty.get(summaryDirty.size() - 1));
  }

  @Test
  public void mergeFillsAndDropsRows() {
    SDOListModel emps = session.getListModel("EMP");
    assertEquals(7, emps.getSize());
    // mandatory name of an insert filled from a later, non-adjacent update
    Emp emp = new Emp();
    emp.setId(50L);
    emps.add(emp);
    ((Emp) emps.getElementAt(0)).setSalary(BigDecimal.ONE);
    emp.setName("LATE");
    // useLastChange name of an insert taken from the latest update
    Dept dept = newDept(50, "FIRST");
    depts.add(dept);
    ((Dept) depts.getElementAt(0)).setLoc("X");
    dept.setName("LAST");
    // an incomplete insert that is deleted leaves nothing, a complete one is kept
    Emp incomplete = new Emp();
    incomplete.setId(60L);
    emps.add(incomplete);
    // The just-added incomplete Emp 60 is the last row, so removing it leaves no entry for it at
    // all.
    emps.remove(emps.size() - 1);
    depts.add(newDept(70, "KEPT"));
    // Dept 70 has its name, so both its insert and its delete stay in the summary.
    depts.remove(depts.size() - 1);

    // The insert and the update of Emp 50 both show LATE, and the insert of Dept 50 shows LAST.
    // The update of ACCOUNTING keeps its name because only LOC changed.
    assertEquals(List.of("insert Emp 50 LATE", "update Emp 1 KING", "update Emp 50 LATE",
        "insert Dept 50 LAST", "update Dept 10 ACCOUNTING", "update Dept 50 LAST",
        "insert Dept 70 KEPT", "delete Dept 70 KEPT"), changes());
  }

  @Test
  public void rollbackRestoresLoadedRowsWhateverTheMergeDrops() {
    SDOListModel emps = session.getListModel("EMP");
    List<Object> loaded = Lists.all(emps);
    // an update that empties the mandatory name, then a delete of that row
    Emp fourth = (Emp) emps.getElementAt(3);
    fourth.setName(null);
    emps.remove(fourth);
    // an incomplete insert deleted after a later row was removed
    Emp incomplete = new Emp();
    incomplete.setId(60L);
    // The insert goes to index 0 and shifts the others, so the removal below takes the last loaded
    // row, not the new one.
    emps.add(0, incomplete);
    emps.remove(emps.getSize() - 1);
    emps.remove(incomplete);

    // Rollback must bring back the loaded rows even though the merge dropped or folded these
    // edits, and it must leave the session clean.
    session.rollback();
    assertEquals(loaded, Lists.names(emps));
    assertFalse(session.isDirty());
  }
}
