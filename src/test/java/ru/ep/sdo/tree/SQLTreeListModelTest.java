/*
 * Checks that a tree built with per-list custom SQL loads lists with that SQL. Its log buffer must
 * reach both the levels already made and those made after a refresh.
 */
package ru.ep.sdo.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** Job 5: a tree over custom queries, and its log buffer. */
public class SQLTreeListModelTest extends TreeFixture {

  /**
   * True when a single log entry contains every part; parts spread over different entries do not
   * count.
   */
  private static boolean logged(List<String> log, String... parts) {
    for (String line : log) {
      boolean all = true;
      for (String part : parts) {
        all &= line.contains(part);
      }
      if (all) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void loadsNamedListsWithTheGivenSql() {
    HashMap<Object, String> queries = new HashMap<>();
    // Custom SQL keyed by list id; DEPT has no entry here and so loads with its configured SQL.
    queries.put("EMP", "SELECT E.ID, E.DEPT_ID, E.NAME, E.SALARY, E.HIRED FROM EMP E WHERE E.SALARY > 2000");
    SQLTreeListModel tree = new SQLTreeListModel(session, "DEPT_EMP", queries);
    // The EMP level exists before the buffer is set, so the buffer must be passed on to it.
    tree.getLevel("EMP");
    List<String> log = new ArrayList<>();
    tree.setLogBuffer(log);
    assertSame(log, tree.getLevel("EMP").getLogBuffer());
    assertEquals(List.of("ACCOUNTING", "KING", "CLARK", "RESEARCH", "FORD", "SALES", "BLAKE", "OPERATIONS"),
        names(tree.iterator()));
    assertTrue(logged(log, "id = \"DEPT\"", "FROM DEPT D"));
    assertTrue(logged(log, "id = \"EMP\"", "E.SALARY > 2000"));

    // lists made after a refresh get the buffer too
    tree.refresh();
    log.clear();
    // Only KING and CLARK of ACCOUNTING pass the salary filter.
    assertEquals(List.of("KING", "CLARK"), children(tree, tree.getChild(tree.getRoot(), 0)));
    assertTrue(logged(log, "id = \"EMP\"", "E.SALARY > 2000"));
  }
}
