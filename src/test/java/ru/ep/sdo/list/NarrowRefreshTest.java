/*
 * Checks that narrow returns a filtered copy of an EMP list, narrowed either by a filter or by one
 * entity, while the source keeps its rows. It also checks that refresh re-reads single rows in
 * place after the database at url is changed directly. The url is kept so TestDb.execute writes to
 * the same database the session reads. The last test refreshes a Label row whose handler also
 * reads LOC.
 */
package ru.ep.sdo.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.ep.sdo.Entity;
import ru.ep.sdo.ObjectNotFoundException;
import ru.ep.sdo.Session;
import ru.ep.sdo.filter.EqualFilter;
import ru.ep.sdo.filter.MoreFilter;
import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.fixture.TestDb;
import ru.ep.sdo.handlers.builders.DefaultFieldHandlerBuilder;

/** Job 7: narrowed copies of a list, and re-reading single rows in place. */
public class NarrowRefreshTest {
  private String url;
  private Session session;

  @Before
  public void open() throws Exception {
    url = TestDb.newUrl();
    session = Lists.open(url);
  }

  @After
  public void close() {
    TestDb.close(session);
  }

  @Test
  public void narrowGivesAFilteredCopy() {
    XMLListModel emps = session.getListModel("EMP");
    // A salary over 1000 keeps five rows; WARD, with no salary, and SMITH drop out.
    emps.setFilter(new MoreFilter(new String[] {"salary"}, new Object[] {new BigDecimal(1000)}));
    List<Object> rich = List.of("KING", "CLARK", "FORD", "ALLEN", "BLAKE");
    assertEquals(rich, Lists.all(emps));
    // The copy keeps the source filter as well, so department 30 gives ALLEN and BLAKE, without
    // WARD.
    assertEquals(List.of("ALLEN", "BLAKE"), Lists.all(emps.narrow(new EqualFilter("deptId", 30L))));
    // Narrowing by an entity leaves that row alone; index 2 of the filtered list is FORD.
    assertEquals(List.of("FORD"), Lists.all(emps.narrow((Entity) emps.get(2))));
    assertEquals(rich, Lists.names(emps));
  }

  @Test
  public void refreshRereadsOneRow() throws Exception {
    XMLListModel emps = session.getListModel("EMP");
    emps.fetchAll();
    Emp ford = (Emp) emps.get(3);
    // The database is changed behind the list: row 4 is renamed and row 5's salary becomes 1.
    TestDb.execute(url, "UPDATE EMP SET NAME = 'FORDE' WHERE ID = 4; UPDATE EMP SET SALARY = 1 WHERE ID = 5");
    emps.refresh(ford);
    // refresh by entity updates the same object in its position.
    assertSame(ford, emps.get(3));
    assertEquals("FORDE", ford.getName());
    // refresh by position re-reads index 4 and picks up the salary of 1.
    emps.refresh(4);
    assertEquals(0, BigDecimal.ONE.compareTo(((Emp) emps.get(4)).getSalary()));

    TestDb.execute(url, "DELETE FROM EMP WHERE ID = 4");
    try {
      // Once row 4 is gone, refresh throws ObjectNotFoundException, and FORD also leaves the list.
      emps.refresh(ford);
      fail();
    } catch (ObjectNotFoundException expected) {
    }
    assertEquals(List.of("KING", "CLARK", "SMITH", "ALLEN", "WARD", "BLAKE"), Lists.names(emps));
  }

  @Test
  public void refreshReadsHandlerExtraColumns() throws Exception {
    // Registers a builder for NameAtLoc so LABEL's handler annotation can be served.
    session.getFieldHandlerBuilderProvider().addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<>(Label.NameAtLoc.class));
    XMLListModel labels = session.getListModel("LABEL");
    Label accounting = (Label) labels.getElementAt(0);
    assertEquals("ACCOUNTING@NEW YORK", accounting.getName());
    // Only LOC changes, and the re-read name carries the new location.
    TestDb.execute(url, "UPDATE DEPT SET LOC = 'PARIS' WHERE ID = 10");
    labels.refresh(accounting);
    assertEquals("ACCOUNTING@PARIS", accounting.getName());
  }
}
