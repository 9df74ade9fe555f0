/*
 * Follows Example's path on the DEPT fixture: load, add a row, rename the first, remove the
 * second, commit, then ask the session for DEPT again and compare the names.
 */
package ru.ep.sdo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.TestDb;
import ru.ep.sdo.list.SDOListModel;

/** The example's path: open a session, load a list, edit it, commit, reload. */
public class ExamplePathTest {

  /**
   * Casts each element to Dept, so it fails with ClassCastException on a list that holds anything
   * else.
   */
  static List<String> names(SDOListModel list) {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < list.getSize(); i++) {
      result.add(((Dept) list.getElementAt(i)).getName());
    }
    return result;
  }

  @Test
  public void editCommitAndReload() throws Exception {
    Session session = TestDb.open();
    try {
      SDOListModel depts = session.getListModel("DEPT");
      assertEquals(List.of("ACCOUNTING", "RESEARCH", "SALES", "OPERATIONS"), names(depts));
      Dept dept = new Dept();
      dept.setId(50L);
      dept.setName("SUPPORT");
      depts.add(dept);
      ((Dept) depts.getElementAt(0)).setName("FINANCE");
      // Index 1 is RESEARCH, because index 0 was only renamed in place.
      depts.remove(1);
      session.commit();

      assertEquals(List.of("FINANCE", "SALES", "OPERATIONS", "SUPPORT"), names(session.getListModel("DEPT")));
    } finally {
      TestDb.close(session);
    }
  }
}
