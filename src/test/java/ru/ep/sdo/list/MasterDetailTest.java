/*
 * Checks EMP lists bound to a DEPT master. setMaster limits the rows to the master's key, follows
 * later changes to that key and writes the key into rows added afterwards. The EMP_P view passes
 * the key through a where-clause parameter instead, and does not write it into added rows.
 * addDetail works the other way, keeping only departments that have matching detail rows. Embedded
 * fields give each department its own emps list, and every employee one shared depts list. The
 * depts list is loaded before each test so rows can be picked by index.
 */
package ru.ep.sdo.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ru.ep.sdo.filter.LikeFilter;
import ru.ep.sdo.filter.MoreFilter;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.Emp;

/** Job 6: detail lists follow their master; embedded detail lists and reference lists. */
public class MasterDetailTest extends ListSessionTest {
  private XMLListModel depts;

  @Before
  public void load() {
    depts = session.getListModel("DEPT");
    depts.fetchAll();
  }

  private static Emp emp(long id, String name) {
    Emp emp = new Emp();
    emp.setId(id);
    emp.setName(name);
    return emp;
  }

  @Test
  public void detailFollowsMaster() {
    // Index 2 is SALES, the department of ALLEN, WARD and BLAKE.
    Dept sales = (Dept) depts.get(2);
    XMLListModel emps = session.getListModel("EMP");
    emps.setMaster("DEPT", sales);
    assertEquals(List.of("ALLEN", "WARD", "BLAKE"), Lists.all(emps));
    // Changing the master's id alone repoints the detail list: the next fetch returns department
    // 20.
    sales.setId(20L);
    assertEquals(List.of("SMITH", "FORD"), Lists.all(emps));
    Emp adams = emp(8, "ADAMS");
    // The added row receives the master's current key, 20.
    emps.add(adams);
    assertEquals(Long.valueOf(20), adams.getDeptId());

    List<String> log = new ArrayList<>();
    emps.setLogBuffer(log);
    // With no master, the list is empty and no SELECT runs.
    emps.setMaster("DEPT", null);
    assertEquals(0, emps.getSize());
    assertFalse(log.toString().contains("SELECT"));
  }

  @Test
  public void paramIndexLinkFillsTheWhereClause() {
    XMLListModel emps = session.getListModel("EMP_P");
    // Through EMP_P, ACCOUNTING's key arrives as a where-clause parameter.
    emps.setMaster("DEPT", depts.get(0));
    assertEquals(List.of("KING", "CLARK"), Lists.all(emps));
    Emp adams = emp(8, "ADAMS");
    List<String> events = new ArrayList<>();
    adams.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
    emps.add(adams);
    // With this link, adding a row fires no event without a property name and leaves deptId unset.
    assertFalse(events.contains(null));
    assertEquals(null, adams.getDeptId());
  }

  @Test
  public void detailsRestrictTheMaster() {
    XMLListModel rich = session.getListModel("EMP");
    rich.setFilter(new MoreFilter(new String[] {"salary"}, new Object[] {new java.math.BigDecimal(2900)}));
    XMLListModel a = session.getListModel("EMP_P");
    a.setFilter(new LikeFilter(new String[] {"name"}, new Object[] {"A%"}));
    XMLListModel masters = session.getListModel("DEPT");
    // Only departments with a row in the salary-over-2900 list remain: ACCOUNTING and RESEARCH.
    masters.addDetail(rich);
    assertEquals(List.of("ACCOUNTING", "RESEARCH"), Lists.all(masters));
    // A second detail adds SALES through ALLEN, so a department with rows in either detail list is
    // kept.
    masters.addDetail(a);
    assertEquals(List.of("ACCOUNTING", "RESEARCH", "SALES"), Lists.all(masters));
  }

  @Test
  public void embeddedAndReferenceLists() {
    XMLListModel accounting = ((Dept) depts.get(0)).getEmbededField("emps");
    assertEquals(List.of("KING", "CLARK"), Lists.all(accounting));
    XMLListModel operations = ((Dept) depts.get(3)).getEmbededField("emps");
    assertEquals(0, operations.getSize());
    // Each department has its own emps list; OPERATIONS, at index 3, has none.
    assertNotSame(accounting, operations);

    XMLListModel emps = session.getListModel("EMP");
    emps.fetchAll();
    XMLListModel referenced = ((Emp) emps.get(0)).getEmbededField("depts");
    // Every employee shares a single depts list, which holds all four departments.
    assertSame(referenced, ((Emp) emps.get(6)).getEmbededField("depts"));
    assertEquals(4, referenced.getSize());
  }
}
