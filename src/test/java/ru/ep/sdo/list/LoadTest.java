/*
 * Checks that an EMP model fetches rows in pages only as reads reach them, and that iterators pull
 * later pages. It also checks that a model over a hand-written SELECT loads the same way. ALL
 * holds the seven names in the view's order and is reused by other list tests.
 */
package ru.ep.sdo.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;

import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.sql.SQLSession;

/** Job 1: a mapped view loads as a paged, lazily fetched list. */
public class LoadTest extends ListSessionTest {
  static final List<Object> ALL = List.of("KING", "CLARK", "SMITH", "FORD", "ALLEN", "WARD", "BLAKE");

  @Test
  public void pagesAreFetchedOnDemand() {
    XMLListModel emps = session.getListModel("EMP");
    emps.setPageSize(2);
    // With pages of two, the first getSize loads one page and reports only those rows.
    assertEquals(2, emps.getSize());
    assertEquals("KING", ((Emp) emps.getElementAt(0)).getName());
    assertEquals(4, emps.size());
    // Reaching index 3 leaves six rows loaded, and the end is not yet known.
    assertEquals("FORD", ((Emp) emps.getElementAtImmediate(3)).getName());
    assertEquals(6, emps.size());
    assertFalse(emps.isEof());
    // fetchAllImmediate loads the remaining page and reaches the end.
    emps.fetchAllImmediate();
    assertEquals(ALL, Lists.names(emps));
    assertTrue(emps.isEof());

    XMLListModel fresh = session.getListModel("EMP");
    fresh.setPageSize(2);
    // getSizeImmediate on a fresh model also loads just one page.
    assertEquals(2, fresh.getSizeImmediate());
    fresh.fetchAll();
    assertEquals(7, fresh.size());
  }

  @Test
  public void iteratorsFetchAsTheyGo() {
    XMLListModel emps = session.getListModel("EMP");
    emps.setPageSize(2);
    List<Object> names = new ArrayList<>();
    // The for-each loop fetches pages as it advances and so collects all seven rows.
    for (Object emp : emps) {
      names.add(((Emp) emp).getName());
    }
    assertEquals(ALL, names);

    XMLListModel again = session.getListModel("EMP");
    again.setPageSize(2);
    ListIterator<?> it = again.listIterator(0);
    while (it.hasNext()) {
      it.next();
    }
    // After the last row, nextIndex equals the row count, and previous steps back onto BLAKE.
    assertEquals(7, it.nextIndex());
    assertEquals("BLAKE", ((Emp) it.previous()).getName());
    // An iterator starting at 6 returns index 5 from previous.
    assertEquals("WARD", ((Emp) again.listIterator(6).previous()).getName());
  }

  @Test
  public void ownSelect() {
    // The model takes its own SELECT with the view name "EMP"; its WHERE keeps salaries above
    // 2000.
    SQLListModel rich = new SQLListModel((SQLSession) session,
        "SELECT E.ID, E.DEPT_ID, E.NAME, E.SALARY, E.HIRED FROM EMP E WHERE E.SALARY > 2000", "EMP");
    assertEquals(List.of("KING", "CLARK", "FORD", "BLAKE"), Lists.all(rich));
  }
}
