/*
 * Exercises Entity equality, cloning and field copying, the two EntityComparator orders,
 * BeanComparator, change tracking and the mandatory-field check at commit. Each test opens its own
 * session from TestDb before it runs and closes it after, so a salary edit or an added row does
 * not reach the next test. Rows are taken from the EMP list model by index, so the assertions
 * depend on the fixture's row order, with KING, CLARK and WARD at indexes 0, 1 and 5.
 */
package ru.ep.sdo.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.ep.sdo.Entity;
import ru.ep.sdo.MandatoryException;
import ru.ep.sdo.Session;
import ru.ep.sdo.common.BeanComparator;
import ru.ep.sdo.common.EntityComparator;
import ru.ep.sdo.common.MandatoryExceptionConverter;
import ru.ep.sdo.def.AttributeMetaData;
import ru.ep.sdo.def.AttributeMetaDataList;
import ru.ep.sdo.def.EntityMetaData;
import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.fixture.TestDb;
import ru.ep.sdo.list.XMLListModel;

/** Entity.equals, clone, copyFields, isPropertyChanged and validate, and BeanComparator. */
public class EntityCompareTest {
  private Session session;

  @Before
  public void open() throws Exception {
    session = TestDb.open();
  }

  @After
  public void close() {
    TestDb.close(session);
  }

  /**
   * Asks the session for the EMP list model on every call, so two calls with one index give two
   * loaded objects for the same row rather than one shared instance.
   */
  private Emp emp(int index) {
    return (Emp) session.getListModel("EMP").getElementAt(index);
  }

  @Test
  public void entitiesAreEqualByIdsAndAttributes() {
    Emp king = emp(0);
    Emp clark = emp(1);
    assertEquals(king, emp(0)); // another load of the same row
    assertNotEquals(king, clark);
    // The clone is a separate object whose attribute values feed equals, which is why changing its
    // salary below breaks equality with the row it came from.
    Emp copy = (Emp) king.clone();
    assertEquals(king, copy);
    copy.setSalary(new BigDecimal("1"));
    assertNotEquals(king, copy);

    Emp fresh = new Emp();
    // copyFields carries the property values across but not the metadata, and equals needs the
    // metadata, as the next assertions show.
    fresh.copyFields(king);
    assertEquals(king.getName(), fresh.getName());
    assertEquals(king.getHired(), fresh.getHired());
    assertNotEquals(king, fresh); // without metadata an entity equals only itself
    fresh.setMetaData(king.getMetaData());
    assertEquals(king, fresh);

    // the equals comparator decides by ids first, the ordering one by the other attributes first
    assertTrue(new EntityComparator(true).compare(king, clark) < 0);
    // With the attributes compared ahead of the ids, the sign flips against the id-first
    // comparator above, so KING comes after CLARK in this order.
    assertTrue(new EntityComparator().compare(king, clark) > 0);
    Emp ward = emp(5);
    Emp paid = (Emp) ward.clone();
    paid.setSalary(BigDecimal.ONE);
    assertTrue(new EntityComparator().compare(ward, paid) > 0); // a null salary sorts last

    assertTrue(BeanComparator.equals(new Point(1, 2), new Point(1, 2)));
    assertFalse(BeanComparator.equals(new Point(1, 2), new Point(1, 3)));
    // Two nulls are not equal for BeanComparator, unlike Objects.equals.
    assertFalse(BeanComparator.equals(null, null));
    assertFalse(BeanComparator.equals(new Random(1), new Random(2))); // its seed is write-only
  }

  @Test
  public void handBuiltMetaDataAndUnrelatedObjects() {
    EntityMetaData meta = new EntityMetaData();
    meta.setClassName(Emp.class.getName());
    meta.setAttributes(new AttributeMetaDataList());
    meta.getAttributes().add(new AttributeMetaData()); // its id flag stays null
    meta.getAttributes().get(0).setName(Emp.PROPERTYNAME_NAME);
    EntityMetaData same = new EntityMetaData();
    same.setClassName(meta.getClassName());
    same.setAttributes(meta.getAttributes());
    // The HashSet finds a separately built instance, so EntityMetaData equality and hash code
    // follow the class name and attribute list, not identity.
    assertTrue(new HashSet<>(List.of(meta)).contains(same));

    Emp a = new Emp();
    a.setName("A");
    a.setMetaData(meta);
    Emp b = new Emp();
    b.setName("B");
    b.setMetaData(same);
    // The name is the only attribute in this metadata and neither entity has an id, so "A" against
    // "B" settles the order.
    assertTrue(new EntityComparator().compare(a, b) < 0);
    // unrelated objects are ordered by hash code, without overflow
    assertTrue(new EntityComparator().compare(Integer.MAX_VALUE, -1) > 0);
  }

  @Test
  public void changedPropertiesAndMandatoryFields() {
    // Changing a property on a row held by the list records that row in the session's change
    // summary, which is read back below.
    XMLListModel emps = session.getListModel("EMP");
    ((Emp) emps.getElementAt(0)).setSalary(new BigDecimal("5100"));
    Entity changed = session.getChangeSummary().getChangedObjects().get(0).getEntity();
    assertTrue(changed.isPropertyChanged(Emp.PROPERTYNAME_SALARY));
    assertFalse(changed.isPropertyChanged(Emp.PROPERTYNAME_NAME));

    Emp emp = new Emp();
    emp.validate(); // no metadata yet: nothing to check
    emp.setId(8L);
    emp.setName("");
    emps.add(emp);
    // The row with an empty name is only checked at commit, and an empty string counts as a
    // missing mandatory value.
    MandatoryException error = assertThrows(MandatoryException.class, session::commit);
    assertEquals(Emp.PROPERTYNAME_NAME, error.getFieldName());
    assertTrue(error.getMessage(), error.getMessage().contains("ru.ep.sdo.fixture.Emp.name"));
    // The converter gives the class-qualified field name that the exception message also contains.
    assertEquals("ru.ep.sdo.fixture.Emp.name", new MandatoryExceptionConverter().convert(error));
    emp.setName("SCOTT");
    // The same added row is committed again once its name is set, so the failed commit left it
    // pending rather than dropping it.
    session.commit();
  }
}
