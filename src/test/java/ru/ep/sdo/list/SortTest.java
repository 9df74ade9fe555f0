/*
 * Checks server-side sorting through ORDER BY and client-side sorting through a comparator on the
 * EMP list. sort records fields, directions (1 ascending, -1 descending) and null handling, and
 * apply makes the order take effect. A client-sorted model must then agree with the server result,
 * including for a row added later.
 */
package ru.ep.sdo.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.list.QueryPagingArrayListModel.RefreshParam;

/** Job 3: sorting on the server (ORDER BY) and on the client (sort comparator). */
public class SortTest extends ListSessionTest {
  @Test
  public void serverSort() {
    XMLListModel emps = session.getListModel("EMP");
    // With -1 in the third array, WARD's null salary sorts lowest in both directions: first here,
    // last below.
    emps.sort(new String[] {"salary"}, new int[] {1}, new int[] {-1});
    emps.apply();
    assertEquals(List.of("WARD", "SMITH", "ALLEN", "CLARK", "BLAKE", "FORD", "KING"), Lists.all(emps));
    emps.sort(new String[] {"salary"}, new int[] {-1}, new int[] {-1});
    emps.apply();
    assertEquals(List.of("KING", "FORD", "BLAKE", "CLARK", "ALLEN", "SMITH", "WARD"), Lists.all(emps));

    emps.sort("deptId", false, true);
    // Successive sort calls add keys: department first, then name, so names ascend within each
    // department.
    emps.sort("name", true, false);
    emps.apply();
    assertEquals(List.of("CLARK", "KING", "FORD", "SMITH", "ALLEN", "BLAKE", "WARD"), Lists.all(emps));
    // Repeating the name key turns it to descending within each department.
    emps.sort("name", true, false);
    emps.apply();
    assertEquals(List.of("KING", "CLARK", "SMITH", "FORD", "WARD", "BLAKE", "ALLEN"), Lists.all(emps));

    try {
      // A directions array shorter than the field array is rejected.
      emps.sort(new String[] {"name"}, new int[0]);
      fail();
    } catch (RuntimeException expected) {
    }
    // no sort fields: the view's order-by
    emps.sort(null, null);
    emps.apply();
    assertEquals(LoadTest.ALL, Lists.all(emps));
  }

  @Test
  public void clientSortAgreesWithServer() {
    String[] fields = {"deptId", "salary"};
    int[] directions = {1, -1};
    XMLListModel server = session.getListModel("EMP");
    server.sort(fields, directions);
    server.apply();
    List<Object> expected = List.of("KING", "CLARK", "FORD", "SMITH", "WARD", "BLAKE", "ALLEN");
    assertEquals(expected, Lists.all(server));

    XMLListModel client = session.getListModel("EMP");
    // REFRESH_ON_CLIENT sorts the rows already loaded instead of querying again.
    client.setSortParam(RefreshParam.REFRESH_ON_CLIENT);
    client.sort(fields, directions);
    client.apply();
    assertEquals(expected, Lists.names(client));

    Emp adams = new Emp();
    adams.setId(8L);
    adams.setDeptId(10L);
    adams.setName("ADAMS");
    adams.setSalary(new BigDecimal(1100));
    client.add(adams);
    // calcIndexAdded reports 8, but indexOf finds ADAMS at 2, after KING and CLARK of department
    // 10, whose salaries are higher.
    assertEquals(8, client.calcIndexAdded(adams));
    assertEquals(2, client.indexOf(adams));
  }
}
