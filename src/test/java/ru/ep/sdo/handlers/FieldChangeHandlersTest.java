/*
 * Checks two property-change handlers on Doc that link the id property deptId, the object property
 * dept and a list held in the depts property. ReferenceFieldChangeHandler looks up the element
 * whose id matches deptId whenever the id or the list changes, and writes the id back when dept is
 * set. EmbededFieldChangeHandler takes the first element when the list arrives and holds a newly
 * set id until the next change of the list.
 */
package ru.ep.sdo.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.swing.DefaultListModel;

import org.junit.Test;

import ru.ep.sdo.Session;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.TestDb;
import ru.ep.sdo.list.XMLListModel;

/** ReferenceFieldChangeHandler and EmbededFieldChangeHandler keep deptId, dept and the list in step. */
public class FieldChangeHandlersTest {

  /**
   * Builds a detached Dept with only an id and a name, enough for the handlers, which match
   * elements by the id property.
   */
  private static Dept dept(long id, String name) {
    Dept dept = new Dept();
    dept.setId(id);
    dept.setName(name);
    return dept;
  }

  @Test
  public void referenceHandlerFindsTheFieldByIdInTheList() {
    DefaultListModel<Dept> depts = new DefaultListModel<>();
    Dept accounting = dept(10, "ACCOUNTING");
    Dept research = dept(20, "RESEARCH");
    depts.addElement(accounting);
    depts.addElement(research);
    Doc doc = new Doc();
    doc.addPropertyChangeListener(new ReferenceFieldChangeHandler("deptId", "dept", "id", "depts"));

    doc.setDeptId(20L);
    assertNull(doc.getDept()); // no list yet
    // Setting the list resolves the pending id 20 to the research element.
    doc.setPropertyValue("depts", depts);
    assertSame(research, doc.getDept());
    doc.setDeptId(10L);
    assertSame(accounting, doc.getDept());
    doc.setDept(research);
    assertEquals(Long.valueOf(20), doc.getDeptId());
    // An id absent from the list clears dept instead of keeping the old element.
    doc.setDeptId(99L);
    assertNull(doc.getDept());
    doc.setDept(null);
    assertNull(doc.getDeptId());
  }

  @Test
  public void embededHandlerTakesTheFirstElementOfTheList() throws Exception {
    Session session = TestDb.open();
    try {
      XMLListModel depts = session.getListModel("DEPT");
      Doc doc = new Doc();
      doc.addPropertyChangeListener(new EmbededFieldChangeHandler("deptId", "dept", "id", "depts"));

      doc.setPropertyValue("depts", depts);
      assertEquals("ACCOUNTING", doc.getDept().getName());
      // Element 2 of the fixture list is SALES with id 30, so setting it writes 30 back into
      // deptId.
      doc.setDept((Dept) depts.getElementAt(2));
      assertEquals(Long.valueOf(30), doc.getDeptId());

      // a new id waits for the next change of the list, once
      doc.setDeptId(10L);
      // Setting id 10 leaves dept on SALES for now; the refresh below then resolves it to
      // ACCOUNTING.
      assertEquals("SALES", doc.getDept().getName());
      depts.refresh();
      assertEquals("ACCOUNTING", doc.getDept().getName());
      Dept other = dept(10, "OTHER");
      doc.setDept(other); // the same id: nothing waits for the list
      // The id of other already equals deptId, so nothing is pending and the refresh leaves other
      // in place instead of putting the list's element there.
      depts.refresh();
      assertSame(other, doc.getDept());
    } finally {
      TestDb.close(session);
    }
  }
}
