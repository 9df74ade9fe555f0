/*
 * Checks the tree against the Swing TreeModel contract: child counts and indexes, leaf rules,
 * depth-first walking, and the events produced by loading and by edits of child lists. The Events
 * listener turns each TreeModelEvent into a string of its type, the names along its path and its
 * child indices. Whole event sequences can therefore be compared as lists of strings.
 */
package ru.ep.sdo.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.Test;

import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.list.MasterDetailListModel;

/** Job 2: the tree as a Swing TreeModel. */
public class TreeModelTest extends TreeFixture {

  /** Records events as "type [path names] [indices]". */
  static class Events implements TreeModelListener {
    /**
     * Also read by the threaded and level tests in this package.
     */
    final List<String> events = new ArrayList<>();

    private void add(String type, TreeModelEvent e) {
      List<String> path = new ArrayList<>();
      for (Object node : e.getPath()) {
        // Nodes that are neither Dept nor Emp, such as the root, appear as null.
        path.add(name(node));
      }
      events.add(type + " " + path + " " + Arrays.toString(e.getChildIndices()));
    }

    public void treeNodesChanged(TreeModelEvent e) {
      add("changed", e);
    }

    public void treeNodesInserted(TreeModelEvent e) {
      add("inserted", e);
    }

    public void treeNodesRemoved(TreeModelEvent e) {
      add("removed", e);
    }

    public void treeStructureChanged(TreeModelEvent e) {
      add("structure", e);
    }
  }

  @Test
  public void answersAsTreeModel() {
    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    Events events = new Events();
    tree.addTreeModelListener(events);
    Object root = tree.getRoot();
    assertEquals(4, tree.getChildCount(root));
    Object accounting = tree.getChild(root, 0);
    Object sales = tree.getChild(root, 2);
    Object operations = tree.getChild(root, 3);
    Object king = tree.getChild(accounting, 0);
    // Asking for the root's children loads them and fires one insert for all four. Asking for
    // ACCOUNTING's first child fires the insert of its two employees. The children of SALES and
    // OPERATIONS were never asked for, so they fire nothing.
    assertEquals(List.of("inserted [null] [0, 1, 2, 3]", "inserted [null, ACCOUNTING] [0, 1]"), events.events);
    assertEquals(2, tree.getIndexOfChild(root, sales));
    assertEquals(0, tree.getIndexOfChild(accounting, king));
    // -1 for a node that is not a direct child of the given parent.
    assertEquals(-1, tree.getIndexOfChild(root, king));

    // DefaultLeafCondition: only nodes of a level without child levels
    assertFalse(tree.isLeaf(root));
    // Under the default condition a department is never a leaf, even OPERATIONS, which has no
    // employees.
    assertFalse(tree.isLeaf(operations));
    assertTrue(tree.isLeaf(king));
    tree.setLeafCondition(new ExactLeafCondition());
    // Under ExactLeafCondition the childless OPERATIONS is a leaf and SALES, with three employees,
    // is not.
    assertTrue(tree.isLeaf(operations));
    assertFalse(tree.isLeaf(sales));
    assertTrue(tree.isLeaf(king));
    tree.setLeafCondition(new PropertyLeafCondition("loc", new String[] {"CHICAGO"}));
    // Under PropertyLeafCondition on loc with CHICAGO, SALES becomes a leaf and OPERATIONS does
    // not, while employees stay leaves.
    assertTrue(tree.isLeaf(sales));
    assertFalse(tree.isLeaf(operations));
    assertTrue(tree.isLeaf(king));
  }

  @Test
  public void reportsChangesOfLoadedChildren() {
    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    Object sales = tree.getChild(tree.getRoot(), 2);
    Emp ward = (Emp) tree.getChild(sales, 1);
    Events events = new Events();
    // Added after SALES is loaded, so that only the edits below are recorded.
    tree.addTreeModelListener(events);

    // This is the employee list of SALES, so its edits surface as tree events under SALES.
    MasterDetailListModel emps = tree.findLevelListByNode(ward);
    Emp turner = new Emp();
    turner.setId(8L);
    turner.setName("TURNER");
    // Adding fires an insert at index 3 and also gives TURNER the deptId 30 of its master, as
    // checked below.
    emps.add(turner);
    // A property change on a loaded node is reported as changed at its index, here 1.
    ward.setSalary(java.math.BigDecimal.TEN);
    // Removing ALLEN fires a remove at index 0, leaving WARD, BLAKE and TURNER.
    emps.remove(0);
    assertEquals(List.of("inserted [null, SALES] [3]", "changed [null, SALES] [1]", "removed [null, SALES] [0]"),
        events.events);
    assertEquals(Long.valueOf(30), turner.getDeptId());
    assertEquals(List.of("WARD", "BLAKE", "TURNER"), children(tree, sales));
  }

  @Test
  public void walksDepthFirst() {
    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    Object root = tree.getRoot();
    // Counts come back directly, with no events awaited: 4 departments, 2 under ACCOUNTING, 0
    // under OPERATIONS.
    assertEquals(4, tree.getChildCountImmediate(root));
    Object accounting = tree.getChild(root, 0);
    assertEquals(2, tree.getChildCountImmediate(accounting));
    Object operations = tree.getChild(root, 3);
    assertEquals(0, tree.getChildCountImmediate(operations));
    // After CLARK, the last child of ACCOUNTING, the walk moves to RESEARCH, the next sibling of
    // its parent.
    assertSame(tree.getChild(root, 1), tree.getNextNode(tree.getChild(accounting, 1)));
    assertSame(tree.getChild(accounting, 0), tree.getNextNode(accounting));
    // OPERATIONS is the last node, so it has no next node.
    assertNull(tree.getNextNode(operations));
    assertEquals(List.of("ACCOUNTING", "KING", "CLARK", "RESEARCH", "SMITH", "FORD", "SALES", "ALLEN", "WARD",
        "BLAKE", "OPERATIONS"), names(tree.iterator()));
  }
}
