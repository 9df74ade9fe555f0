/*
 * Joins the DEPT list (four rows) and the EMP list (seven rows) in one MultiListModel that indexes
 * them end to end. The setup registers a listener that records each added or removed interval,
 * with its joined indexes, into a shared event list. The tests check loading and index mapping,
 * the events when rows or whole lists are removed, copying, inserting and iterating where the two
 * lists meet, and the fetchAll callback.
 */
package ru.ep.sdo.list;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jgoodies.binding.extras.callback.AsyncCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.ep.sdo.Session;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.fixture.TestDb;

/** Job 11: one list model over several lists. */
public class MultiListTest {
  private Session session;
  private XMLListModel depts;
  private XMLListModel emps;
  private MultiListModel multi;
  private final List<String> events = new ArrayList<>();

  @Before
  public void open() throws Exception {
    session = TestDb.open();
    depts = session.getListModel("DEPT");
    emps = session.getListModel("EMP");
    multi = new MultiListModel();
    multi.addList(depts);
    multi.addList(emps);
    multi.addListDataListener(new ListDataListener() {
      public void intervalAdded(ListDataEvent e) {
        // A " loading" suffix marks events that arrive while the joined model still counts as
        // loading.
        events.add("added " + e.getIndex0() + "-" + e.getIndex1() + (multi.isLoading() ? " loading" : ""));
      }

      public void intervalRemoved(ListDataEvent e) {
        events.add("removed " + e.getIndex0() + "-" + e.getIndex1());
      }

      public void contentsChanged(ListDataEvent e) {
      }
    });
  }

  @After
  public void close() {
    TestDb.close(session);
  }

  @Test
  public void joinsItsLists() {
    assertArrayEquals(new Object[] {depts, emps}, multi.getLists());
    // 11 is 4 departments plus 7 employees, and asking for the size loads both lists.
    assertEquals(11, multi.getSize());
    // Joined index 5 is past the four departments, so it maps to employee index 1, CLARK.
    assertEquals("CLARK", ((Emp) multi.getElementAt(5)).getName());
    assertEquals(List.of("added 0-3 loading", "added 4-10 loading"), events);
    assertFalse(multi.isLoading());

    Object ford = emps.get(3);
    // FORD is employee 3, so in the joined list it sits at 4 + 3 = 7.
    assertEquals(7, multi.indexOf(ford));
    assertEquals(7, multi.lastIndexOf(ford));
    assertEquals(1, multi.indexOf(depts.get(1)));
    assertEquals(-1, multi.indexOf(new Emp()));
    assertEquals(-1, multi.lastIndexOf(new Emp()));

    emps.remove(0);
    multi.removeList(depts);
    emps.remove(0);
    // The first removal is reported at joined index 4, after the four departments; once DEPT is
    // taken out, the next employee removal is at 0. removeList itself added no interval event
    // between them.
    assertEquals(List.of("removed 4-4", "removed 0-0"), events.subList(2, 4));
    // 7 employees less the 2 removed.
    assertEquals(5, multi.getSize());

    // a copy joins the same lists and leaves the original's events single
    MultiListModel copy = (MultiListModel) multi.clone();
    assertArrayEquals(multi.getLists(), copy.getLists());
    emps.remove(0);
    assertEquals(List.of("removed 0-0"), events.subList(4, events.size()));
  }

  @Test
  public void addsAndWalksAtTheBorderOfTwoLists() {
    // Everything is fetched first, so index 4 falls on loaded rows.
    multi.fetchAll();
    Dept dept = new Dept();
    // Index 4 is just past the last department, and the row is appended to DEPT rather than put at
    // the head of EMP.
    multi.add(4, dept);
    assertSame(dept, depts.get(4));

    ListIterator<?> iterator = multi.listIterator();
    for (int i = 0; i < 6; i++) {
      iterator.next();
    }
    // Six calls to next end at joined index 5, now EMP's first row after the insert; the second
    // previous then crosses back into DEPT.
    assertSame(emps.get(0), iterator.previous());
    assertTrue(iterator.hasPrevious());
    assertSame(dept, iterator.previous());
  }

  @Test
  public void fetchAllReportsOnceEveryListIsComplete() {
    List<Object> results = new ArrayList<>();
    AsyncCallback<Map<?, ?>> callback = new AsyncCallback<>() {
      public void onSuccess(Map<?, ?> result) {
        results.add(result);
      }

      public void onFailure(Throwable caught) {
        results.add(caught);
      }
    };
    // A page size of 2 makes DEPT need more than one fetch, yet the callback comes only once,
    // after both lists are complete.
    depts.setPageSize(2);
    multi.fetchAll(callback);
    // The result maps each list's position to its row count: 4 departments and 7 employees.
    assertEquals(List.of(Map.of(0, 4, 1, 7)), results);
    multi.fetchAll(callback);
    assertEquals(2, results.size());
    // A second fetchAll on lists already complete calls back again with an equal map.
    assertEquals(results.get(0), results.get(1));

    MultiListModel other = new MultiListModel();
    other.addList(session.getListModel("DEPT"));
    other.addList(session.getListModel("EMP"));
    other.fetchAllImmediate();
    assertEquals(11, other.size());
    other.addList(session.getListModel("DEPT"));
    other.fetchAll();
    // The added DEPT model brings another 4 rows: 11 + 4 = 15.
    assertEquals(15, other.size());
  }
}
