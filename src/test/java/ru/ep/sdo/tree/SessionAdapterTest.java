/*
 * Checks SessionAdapter over JGoodies selections. A selected master row or tree node requeries the
 * detail lists and trees. Selections of lists and trees stay in step in one or both directions.
 * find with findNext walks the matching rows or nodes in order. Detail models are empty when
 * nothing is selected or when the selected node belongs to a level that is not a master.
 */
package ru.ep.sdo.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import com.jgoodies.binding.extras.tree.SelectionInTree;
import com.jgoodies.binding.list.SelectionInList;

import org.junit.Test;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.SessionAdapter;
import ru.ep.sdo.filter.Filter;
import ru.ep.sdo.filter.LikeFilter;
import ru.ep.sdo.list.XMLListModel;

/** Job 7: SessionAdapter selections over lists and trees. */
public class SessionAdapterTest extends TreeFixture {

  private static Filter nameLike(String mask) {
    return new LikeFilter(new String[] {"name"}, new Object[] {mask});
  }

  private static List<String> rows(SelectionInList selection) {
    // The detail list model is read as a java.util.List to collect its names.
    return names(((List<?>) selection.getListModel()).iterator());
  }

  private static List<String> roots(SelectionInTree selection) {
    MasterDetailTreeListModel tree = (MasterDetailTreeListModel) selection.getTreeListModel();
    return children(tree, tree.getRoot());
  }

  @Test
  public void selectedMasterRequeriesDetail() {
    SessionAdapter adapter = new SessionAdapter(session);
    XMLListModel depts = session.getListModel("DEPT");
    // The selection wraps the given list model itself.
    SelectionInList deptSelection = adapter.getSelection(depts);
    assertSame(depts, deptSelection.getListModel());
    SelectionInList empSelection = adapter.getSelectionAsDetail(deptSelection, session.getListModel("EMP"));
    SelectionInTree empTree = adapter.getSelectionAsDetail(deptSelection, session.getTreeListModel("EMPS"));
    // With no master selected, the detail list and tree are empty.
    assertEquals(List.of(), rows(empSelection));
    assertEquals(List.of(), roots(empTree));
    // Row 2 is SALES, whose employees fill both details.
    deptSelection.setSelection(depts.get(2));
    assertEquals(List.of("ALLEN", "WARD", "BLAKE"), rows(empSelection));
    assertEquals(List.of("ALLEN", "WARD", "BLAKE"), roots(empTree));
    deptSelection.setSelection(null);
    assertEquals(List.of(), rows(empSelection));
    assertEquals(List.of(), roots(empTree));

    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    SelectionInTree nodeSelection = adapter.getSelection(tree);
    assertSame(tree, nodeSelection.getTreeListModel());
    // Only nodes of the DEPT level act as masters.
    Object[] masterLevels = {"DEPT"};
    empSelection = adapter.getSelectionAsDetail(nodeSelection, masterLevels, session.getListModel("EMP"));
    empTree = adapter.getSelectionAsDetail(nodeSelection, masterLevels, session.getTreeListModel("EMPS"));
    // Child 1 of the root is RESEARCH.
    Object research = tree.getChild(tree.getRoot(), 1);
    nodeSelection.setSelection(research);
    assertEquals(List.of("SMITH", "FORD"), rows(empSelection));
    assertEquals(List.of("SMITH", "FORD"), roots(empTree));
    // a node of a level that is no master of the detail empties it
    nodeSelection.setSelection(tree.getChild(research, 0));
    assertEquals(List.of(), rows(empSelection));
    assertEquals(List.of(), roots(empTree));
    try {
      adapter.getSelectionAsDetail(nodeSelection, new Object[0], session.getListModel("EMP"));
      fail();
    } catch (SDOException e) {
      // at least one master level
    }
  }

  @Test
  public void synchronizesSelections() {
    SessionAdapter adapter = new SessionAdapter(session);
    XMLListModel depts1 = session.getListModel("DEPT");
    // These are two separate models of DEPT, so the synchronized selection is a different object
    // at the same position.
    XMLListModel depts2 = session.getListModel("DEPT");
    SelectionInList list1 = adapter.getSelection(depts1);
    SelectionInList list2 = adapter.getSelection(depts2);
    adapter.synchronizeSelection(list1, list2, SessionAdapter.SYNC_BIDIRECTIONAL);
    list2.setSelection(depts2.get(3));
    assertSame(depts1.get(3), list1.getSelection());
    list1.setSelection(depts1.get(1));
    assertSame(depts2.get(1), list2.getSelection());

    XMLTreeListModel tree1 = session.getTreeListModel("DEPT_EMP");
    XMLTreeListModel tree2 = session.getTreeListModel("DEPT_EMP");
    SelectionInTree nodes1 = adapter.getSelection(tree1);
    SelectionInTree nodes2 = adapter.getSelection(tree2);
    // Unidirectional here means changes to nodes2 reach nodes1 but not the reverse, as the next
    // assertions check.
    adapter.synchronizeSelection(nodes1, nodes2, SessionAdapter.SYNC_UNIDIRECTIONAL);
    Object sales2 = tree2.getChild(tree2.getRoot(), 2);
    nodes2.setSelection(tree2.getChild(sales2, 1));
    Object sales1 = tree1.getChild(tree1.getRoot(), 2);
    assertSame(tree1.getChild(sales1, 1), nodes1.getValue());
    nodes1.setSelection(sales1);
    // nodes2 keeps the employee it had selected before.
    assertSame(tree2.getChild(sales2, 1), nodes2.getValue());
    // Switching to bidirectional lets nodes1 drive nodes2 as well.
    adapter.synchronizeSelection(nodes1, nodes2, SessionAdapter.SYNC_BIDIRECTIONAL);
    nodes1.setSelection(tree1.getChild(tree1.getRoot(), 0));
    assertSame(tree2.getChild(tree2.getRoot(), 0), nodes2.getValue());
  }

  @Test
  public void findWalksMatches() {
    SessionAdapter adapter = new SessionAdapter(session);
    XMLListModel depts = session.getListModel("DEPT");
    SelectionInList list = adapter.getSelection(depts);
    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    SelectionInTree nodes = adapter.getSelection(tree);
    try {
      adapter.findNext(list);
      fail();
    } catch (SDOException e) {
      // find comes first
    }
    try {
      adapter.findNext(nodes);
      fail();
    } catch (SDOException e) {
      // find comes first
    }

    // %O% matches only ACCOUNTING at row 0 and OPERATIONS at row 3, so findNext reaches row 3 and
    // then reports no more matches.
    assertTrue(adapter.find(list, nameLike("%O%")));
    assertSame(depts.get(0), list.getSelection());
    assertTrue(adapter.findNext(list));
    assertSame(depts.get(3), list.getSelection());
    assertFalse(adapter.findNext(list));
    assertFalse(adapter.find(list, nameLike("X%")));

    // The search covers only EMP nodes. Matches lie at child 1 of the first and third departments,
    // with none after them.
    assertTrue(adapter.find(nodes, new Object[] {"EMP"}, new Filter[] {nameLike("%AR%")}));
    Object root = tree.getRoot();
    assertSame(tree.getChild(tree.getChild(root, 0), 1), nodes.getValue());
    assertTrue(adapter.findNext(nodes));
    assertSame(tree.getChild(tree.getChild(root, 2), 1), nodes.getValue());
    assertFalse(adapter.findNext(nodes));
  }
}
