/*
 * Exercises an EMP model's find, transient iteration over DEPT, XML export with the SQL log, and
 * reporting of a failing query. find is checked on a model paging by two, against rows of a
 * separately fetched model. The transient iterator is checked for live embedded lists and for an
 * empty model afterwards. A string bound to a numeric id must surface both in the exception
 * message and in getErrorTrace.
 */
package ru.ep.sdo.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.Emp;

/** Job 8: find, transient iteration, XML export, the SQL log and the error trace. */
public class FindExportTest extends ListSessionTest {
  @Test
  public void findThroughTheFinder() {
    XMLListModel emps = session.getListModel("EMP");
    // With pages of two, index 6 lies well past the first page, yet find returns the very object
    // that get(6) gives.
    emps.setPageSize(2);
    XMLListModel other = session.getListModel("EMP");
    other.fetchAll();
    Object king = emps.find(other.get(0));
    assertSame(emps.get(0), king);
    Object blake = emps.find(other.get(6));
    assertEquals("BLAKE", ((Emp) blake).getName());
    assertSame(emps.get(6), blake);
    // A Dept is not an EMP row, so find returns null.
    assertNull(emps.find(new Dept()));
  }

  @Test
  public void transientIteratorStreamsInstalledRows() {
    XMLListModel depts = session.getListModel("DEPT");
    depts.setPageSize(3);
    List<Integer> sizes = new ArrayList<>();
    // Each row comes with metadata and working embedded lists, yet depts.size() is still 0
    // afterwards, so the model keeps none of the rows.
    for (Iterator<?> it = depts.transientIterator(); it.hasNext();) {
      Dept dept = (Dept) it.next();
      assertNotNull(dept.getMetaData());
      sizes.add(dept.getEmbededField("emps").getSize());
    }
    // Employees per department: two, two, three, and none for the fourth department.
    assertEquals(List.of(2, 2, 3, 0), sizes);
    assertEquals(0, depts.size());
    Emp king = (Emp) session.getListModel("EMP").transientIterator().next();
    assertEquals(4, king.getEmbededField("depts").getSize());
  }

  @Test
  public void xmlAndLog() {
    XMLListModel emps = session.getListModel("EMP");
    List<String> log = new ArrayList<>();
    emps.setLogBuffer(log);
    // $deptId$ names a view field and ? takes 30L, which the log shows as VAR_0 = 30.
    emps.setWhereClauseAndParams("$deptId$ = ?", 30L);
    String xml = emps.getXML();
    assertEquals(List.of("ALLEN", "WARD", "BLAKE"), Lists.names(Utils.convertXmlToEntityList(xml)));
    String text = String.join("\n", log);
    assertTrue(text, text.contains("FROM EMP E") && text.contains("VAR_0 = 30"));
  }

  @Test
  public void errorTraceNamesTheFailingQuery() {
    SQLListModel bad = (SQLListModel) session.getListModel("EMP");
    // The text cannot be used as a numeric id, so the first query, run by getSize, fails.
    bad.setWhereClauseAndParams("$id$ = ?", "forty-two");
    try {
      bad.getSize();
      fail();
    } catch (SDOException expected) {
      assertTrue(expected.getMessage().contains("FROM EMP E"));
    }
    // The trace names the statement and also carries the bound value.
    String trace = bad.getErrorTrace();
    assertTrue(trace, trace.contains("FROM EMP E") && trace.contains("VAR_0 = forty-two"));
  }
}
