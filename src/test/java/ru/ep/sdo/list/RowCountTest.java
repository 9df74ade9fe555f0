package ru.ep.sdo.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;

import ru.ep.sdo.filter.EqualFilter;
import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.list.SQLListModel.RowCountPolicy;

/** Job 5: the row count of a partly loaded list, by a separate query or in the same query. */
public class RowCountTest extends ListSessionTest {
  private void countFollowsInsertsAndDeletes(RowCountPolicy policy) {
    SQLListModel emps = (SQLListModel) session.getListModel("EMP");
    emps.setRowCountPolicy(policy);
    emps.setPageSize(2);
    assertEquals(2, emps.getSize());
    assertEquals(7, emps.getRowCount());
    assertFalse(emps.isEof());
    Emp emp = new Emp();
    emp.setId(8L);
    emp.setName("ADAMS");
    emps.add(emp);
    assertEquals(8, emps.getRowCount());
    emps.remove(0);
    emps.remove(0);
    assertEquals(6, emps.getRowCount());

    emps.setFilter(new EqualFilter("deptId", 30L));
    emps.refresh();
    emps.setPageSize(1);
    assertEquals(1, emps.getSize());
    assertEquals(3, emps.getRowCount());
    // the view's order-by still orders the rows
    assertEquals(List.of("ALLEN", "WARD", "BLAKE"), Lists.all(emps));
  }

  @Test
  public void separateQuery() {
    countFollowsInsertsAndDeletes(RowCountPolicy.SEPARATE_QUERY);
  }

  @Test
  public void sameQuery() {
    countFollowsInsertsAndDeletes(RowCountPolicy.SAME_QUERY);
    // a result shorter than a page is read whole before the count
    SQLListModel emps = (SQLListModel) session.getListModel("EMP");
    emps.setRowCountPolicy(RowCountPolicy.SAME_QUERY);
    emps.setPageSize(10);
    emps.setFilter(new EqualFilter("deptId", 30L));
    assertEquals(3, emps.getRowCount());
  }
}
