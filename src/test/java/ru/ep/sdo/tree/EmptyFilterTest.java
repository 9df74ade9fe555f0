/*
 * Checks that an empty filter on a list or tree makes a refresh load nothing. Removing it must
 * restore exactly the filter set before, even when the empty filter was applied twice or no filter
 * was set.
 */
package ru.ep.sdo.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import ru.ep.sdo.common.Utils;
import ru.ep.sdo.filter.Filter;
import ru.ep.sdo.filter.LikeFilter;
import ru.ep.sdo.filter.MoreFilter;
import ru.ep.sdo.list.XMLListModel;

/** Job 8: empty filters stop loading and give the filter back. */
public class EmptyFilterTest extends TreeFixture {

  @Test
  public void stopsAndRestartsList() {
    XMLListModel emps = session.getListModel("EMP");
    Filter filter = new MoreFilter(new String[] {"salary"}, new Object[] {new BigDecimal(2000)});
    emps.setFilter(filter);
    Utils.setEmptyFilter(emps);
    // The second call must not replace the kept filter with the empty one.
    Utils.setEmptyFilter(emps);
    emps.refresh();
    assertEquals(0, emps.getSize());
    Utils.removeEmptyFilter(emps);
    assertSame(filter, emps.getFilter());
    emps.refresh();
    // A salary above 2000 selects these four employees, in the list's order.
    assertEquals(List.of("KING", "CLARK", "FORD", "BLAKE"), names(emps.iterator()));

    emps.setFilter(null);
    Utils.setEmptyFilter(emps);
    Utils.removeEmptyFilter(emps);
    // With no filter beforehand, removing the empty filter leaves no filter.
    assertNull(emps.getFilter());
  }

  @Test
  public void stopsAndRestartsTree() {
    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    Filter filter = new LikeFilter(new String[] {"name"}, new Object[] {"%S%"});
    tree.getLevel("DEPT").setFilter(filter);
    // On a tree the empty filter covers the level filters, and DEPT's LIKE filter comes back as
    // the same object.
    Utils.setEmptyFilter(tree);
    Utils.setEmptyFilter(tree);
    tree.refresh();
    assertEquals(0, tree.getChildCount(tree.getRoot()));
    Utils.removeEmptyFilter(tree);
    assertSame(filter, tree.getLevel("DEPT").getFilter());
    tree.refresh();
    assertEquals(List.of("RESEARCH", "SALES", "OPERATIONS"), children(tree, tree.getRoot()));
  }
}
