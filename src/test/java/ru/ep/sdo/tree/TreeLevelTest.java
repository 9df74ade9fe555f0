/*
 * Checks that a sort, where clause or filter set on a tree level applies to every child list of
 * that level. Also checks that refreshing a node or the whole tree updates rows and fires the
 * matching tree events. Rows are changed in the database directly through TestDb.execute on the
 * same url, so only a refresh can bring those changes into the tree.
 */
package ru.ep.sdo.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import ru.ep.sdo.ObjectNotFoundException;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.filter.LikeFilter;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.TestDb;
import ru.ep.sdo.list.QueryPagingArrayListModel.RefreshParam;
import ru.ep.sdo.list.XMLListModel;

/** Job 3: level parameters and refresh. */
public class TreeLevelTest extends TreeFixture {

  @Test
  public void copiesLevelParametersToEveryListOfTheLevel() {
    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    XMLListModel emps = tree.getLevel("EMP");
    // Settings on this level list reach the employee list under every department, as the iterator
    // output shows.
    emps.setWhereClauseAndParams("$salary$ >= ?", new BigDecimal(2000));
    emps.sort(new String[] {"name"}, new int[] {-1});
    tree.getLevel("DEPT").setFilter(new LikeFilter(new String[] {"name"}, new Object[] {"%S%"}));
    // Trace: only departments whose name contains S pass, and below them only employees earning at
    // least 2000, in descending name order; that leaves FORD and BLAKE, and OPERATIONS stays with
    // no children.
    assertEquals(List.of("RESEARCH", "FORD", "SALES", "BLAKE", "OPERATIONS"), names(tree.iterator()));
    try {
      tree.getLevel("NOPE");
      fail();
    } catch (SDOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("\"NOPE\""));
    }
  }

  @Test
  public void refreshesNodesAndLevels() throws Exception {
    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    TreeModelTest.Events events = new TreeModelTest.Events();
    Object root = tree.getRoot();
    Dept research = (Dept) tree.getChild(root, 1);
    assertEquals(List.of("SMITH", "FORD"), children(tree, research));
    TestDb.execute(url, "UPDATE DEPT SET NAME = 'LAB' WHERE ID = 20; INSERT INTO EMP (ID, DEPT_ID, NAME) VALUES (9, 20, 'ADAMS')");
    // Added after loading, so that only the events of the refresh are recorded.
    tree.addTreeModelListener(events);
    tree.refresh(research);
    // Refreshing the node reports a change of the node itself at index 1 under the root, then a
    // structure change below it, after which its children are read again.
    assertEquals(List.of("changed [null] [1]", "structure [null, LAB] []"), events.events);
    assertEquals("LAB", research.getName());
    // The node object is updated in place, so holders of the old reference see the new name.
    assertSame(research, tree.getChild(root, 1));
    assertEquals(List.of("SMITH", "FORD", "ADAMS"), children(tree, research));

    // on the client the loaded lists take the level's sort, nodes stay
    tree.getLevel("EMP").sort(new String[] {"name"}, new int[] {1});
    // On the client the loaded lists are reordered by the level's ascending name sort, so ADAMS
    // comes first.
    tree.refresh(RefreshParam.REFRESH_ON_CLIENT);
    assertSame(research, tree.getChild(root, 1));
    assertEquals(List.of("ADAMS", "FORD", "SMITH"), children(tree, research));

    // on the server everything is read again
    TestDb.execute(url, "UPDATE DEPT SET NAME = 'LAB2' WHERE ID = 20");
    tree.refresh(RefreshParam.REFRESH_ON_SERVER);
    Object lab = tree.getChild(root, 1);
    // On the server the rows are read again into new node objects, and the level sort still holds.
    assertNotSame(research, lab);
    assertEquals("LAB2", name(lab));
    assertEquals(List.of("ADAMS", "FORD", "SMITH"), children(tree, lab));

    // a node whose row is gone leaves the tree
    TestDb.execute(url, "DELETE FROM DEPT WHERE ID = 40");
    try {
      // Row 40 is gone, so refreshing its node throws ObjectNotFoundException, and by then the
      // node has left the root's children.
      tree.refresh(tree.getChild(root, 3));
      fail();
    } catch (ObjectNotFoundException e) {
      assertEquals(List.of("ACCOUNTING", "LAB2", "SALES"), children(tree, root));
    }
  }
}
