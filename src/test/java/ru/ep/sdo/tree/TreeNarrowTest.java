/*
 * Checks narrowing. A narrowed tree keeps only the nodes that match per-level filters, or an
 * entity's key, together with their ancestors. It also keeps the master of the tree it came from.
 * Also checks that find maps a path of nodes from another tree of the same mapping onto this
 * tree's own node objects. find returns null for a null path, for an unknown node and for a path
 * longer than the tree.
 */
package ru.ep.sdo.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.List;

import javax.swing.tree.TreePath;

import org.junit.Test;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.filter.Filter;
import ru.ep.sdo.filter.LikeFilter;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.Emp;

/** Job 4: narrowed trees and paths found across trees of one mapping. */
public class TreeNarrowTest extends TreeFixture {

  private static Filter nameLike(String mask) {
    return new LikeFilter(new String[] {"name"}, new Object[] {mask});
  }

  @Test
  public void narrowsToMatchesAndTheirAncestors() {
    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    // Level ids and filters are parallel arrays: the i-th filter applies to the i-th level.
    MasterDetailTreeListModel narrow = (MasterDetailTreeListModel) tree.narrow(new Object[] {"EMP"},
        new Filter[] {nameLike("%AR%")});
    Object root = narrow.getRoot();
    // Departments stay only as ancestors of matching employees, with CLARK under ACCOUNTING and
    // WARD under SALES.
    assertEquals(List.of("ACCOUNTING", "SALES"), children(narrow, root));
    assertEquals(List.of("CLARK"), children(narrow, narrow.getChild(root, 0)));
    assertEquals(List.of("WARD"), children(narrow, narrow.getChild(root, 1)));
    assertEquals(List.of("CLARK", "WARD"), names(narrow.iterator()));

    // by key: every level whose key has the entity's key types (here both: DEPT finds no id 4)
    Emp ford = new Emp();
    ford.setId(4L);
    // Only the key of the entity is set; it matches FORD alone, which keeps RESEARCH above it.
    narrow = (MasterDetailTreeListModel) tree.narrow(ford);
    assertEquals(List.of("RESEARCH"), children(narrow, narrow.getRoot()));
    assertEquals(List.of("FORD"), names(narrow.iterator()));
    // A null entity gives no narrowed tree at all.
    assertNull(tree.narrow((Entity) null));

    // the tree's master is kept
    XMLTreeListModel emps = session.getTreeListModel("EMPS");
    emps.setMaster("DEPT", tree.getChild(tree.getRoot(), 2));
    // With SALES as master, WARD is the only %AR% match left; CLARK lies under ACCOUNTING.
    assertEquals(List.of("WARD"), names(emps.narrow(new Object[] {"EMP"}, new Filter[] {nameLike("%AR%")}).iterator()));
  }

  @Test
  public void refusesUnpairedNarrowArguments() {
    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    // Case 0 has null level ids, case 1 has no filter for its one id, and case 2 has one filter
    // for two ids; each must fail with an SDOException caused by an IllegalArgumentException.
    Object[][] levelIds = {null, {"EMP"}, {"EMP", "DEPT"}};
    Filter[][] filters = {{nameLike("%")}, {}, {nameLike("%")}};
    for (int i = 0; i < levelIds.length; i++) {
      try {
        tree.narrow(levelIds[i], filters[i]);
        fail("case " + i);
      } catch (SDOException e) {
        assertEquals(IllegalArgumentException.class, e.getCause().getClass());
      }
    }
  }

  @Test
  public void findsPathOfAnotherTree() {
    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    MasterDetailTreeListModel narrow = (MasterDetailTreeListModel) tree.narrow(new Object[] {"EMP"},
        new Filter[] {nameLike("%AR%")});
    Object sales = narrow.getChild(narrow.getRoot(), 1);
    Object ward = narrow.getChild(sales, 0);
    // The path is made of the narrowed tree's nodes; find answers with the path of the matching
    // nodes in the full tree.
    TreePath path = (TreePath) tree.find(new TreePath(new Object[] {narrow.getRoot(), sales, ward}));
    assertEquals(3, path.getPathCount());
    assertSame(tree.getRoot(), path.getPathComponent(0));
    // WARD sat at index 0 in the narrowed SALES, but it is at index 1 in the full tree.
    assertSame(tree.getChild(tree.getRoot(), 2), path.getPathComponent(1));
    assertSame(tree.getChild(path.getPathComponent(1), 1), path.getLastPathComponent());
    // The result holds this tree's own WARD, not the narrowed tree's object.
    assertNotSame(ward, path.getLastPathComponent());

    assertNull(tree.find(null));
    Dept unknown = new Dept();
    unknown.setId(99L);
    // No department with id 99 is under the root, so no path is found.
    assertNull(tree.find(new TreePath(new Object[] {tree.getRoot(), unknown})));
    // a node without children ends the search
    assertNull(tree.find(new TreePath(new Object[] {tree.getRoot(), sales, ward, ward})));
  }
}
