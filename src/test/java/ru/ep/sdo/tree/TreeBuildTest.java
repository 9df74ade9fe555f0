/*
 * Builds trees from the session's tree mappings and checks their child lists. DEPT_EMP nests
 * employees under departments. EMPS takes its top level from a master set with setMaster. MIXED
 * puts departments and all employees side by side under the root. Mappings whose levels cannot be
 * built must fail with an SDOException that names both the tree and the levels.
 */
package ru.ep.sdo.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import ru.ep.sdo.SDOException;

/** Job 1: a tree built from its tree mapping. */
public class TreeBuildTest extends TreeFixture {

  @Test
  public void buildsLevelsThroughMasterDetailLinks() {
    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    Object root = tree.getRoot();
    assertEquals(List.of("ACCOUNTING", "RESEARCH", "SALES", "OPERATIONS"), children(tree, root));
    assertEquals(List.of("ALLEN", "WARD", "BLAKE"), children(tree, tree.getChild(root, 2)));
    // OPERATIONS has no employees, so its child list is empty rather than missing.
    assertEquals(List.of(), children(tree, tree.getChild(root, 3)));

    // the tree's own master stands above its top level
    XMLTreeListModel emps = session.getTreeListModel("EMPS");
    emps.setMaster("DEPT", tree.getChild(root, 2));
    assertEquals(List.of("ALLEN", "WARD", "BLAKE"), children(emps, emps.getRoot()));
    // Changing the master rereads the top level: SALES gave its three employees, and RESEARCH now
    // gives its two.
    emps.setMaster("DEPT", tree.getChild(root, 1));
    assertEquals(List.of("SMITH", "FORD"), children(emps, emps.getRoot()));
  }

  @Test
  public void mixesSiblingLevelsInOneChildList() {
    // one class may serve levels under different parents
    XMLTreeListModel tree = session.getTreeListModel("MIXED");
    Object root = tree.getRoot();
    assertEquals(List.of("ACCOUNTING", "RESEARCH", "SALES", "OPERATIONS",
        "KING", "CLARK", "SMITH", "FORD", "ALLEN", "WARD", "BLAKE"), children(tree, root));
    // Index 4 is past the four departments, so this KING comes from the ALL_EMP level, not from
    // under ACCOUNTING.
    Object king = tree.getChild(root, 4);
    assertEquals(4, tree.getIndexOfChild(root, king));
    assertEquals("ALL_EMP", tree.findLevelByNode(king));
    // The first child of ACCOUNTING is on the EMP level, although both levels hold employees.
    assertEquals("EMP", tree.findLevelByNode(tree.getChild(tree.getChild(root, 0), 0)));
  }

  @Test
  public void refusesBadLevels() {
    assertRefused("NO_CLASS", "\"NOPE\"");
    assertRefused("TWINS", "\"DEPT\" и \"DEPT2\"");
  }

  private void assertRefused(String treeId, String levels) {
    try {
      session.getTreeListModel(treeId);
      fail(treeId);
    } catch (SDOException e) {
      // The message must contain both the tree id and the quoted level names.
      assertTrue(e.getMessage(), e.getMessage().contains(treeId) && e.getMessage().contains(levels));
    }
  }
}
