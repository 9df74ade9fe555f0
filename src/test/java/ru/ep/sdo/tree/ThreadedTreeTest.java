/*
 * Checks that with the Swing thread model a tree's children load in the background. The first
 * child count, asked on the Swing thread, answers 0. The listener then hears an insert and a
 * structure change, both on the event dispatch thread, and only after that is the count filled.
 * Events pass from the listener to the test thread through the blocking queue, which is drained
 * with a timeout so that a lost event fails the test instead of hanging it.
 */
package ru.ep.sdo.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;

import org.junit.Test;

import ru.ep.sdo.AsyncSession;

/** Job 6: background loading under THREAD_MODEL_SWING. */
public class ThreadedTreeTest extends TreeFixture {

  /**
   * Listener calls fill this queue and the test thread reads it, so it must be a thread-safe
   * queue.
   */
  private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

  private String nextEvent() throws InterruptedException {
    // Ten seconds bounds the wait for background loading; poll returns null when nothing arrived
    // in time.
    String event = queue.poll(10, TimeUnit.SECONDS);
    assertTrue("no event", event != null);
    return event;
  }

  /** Asks on the Swing thread, as a JTree does. */
  private int childCount(XMLTreeListModel tree, Object node) throws Exception {
    // A one-element array, because the lambda can only write into an effectively final variable.
    int[] count = new int[1];
    SwingUtilities.invokeAndWait(() -> count[0] = tree.getChildCount(node));
    return count[0];
  }

  @Test
  public void loadsChildrenOnTheExecutor() throws Exception {
    ((AsyncSession) session).setThreadModel(AsyncSession.THREAD_MODEL_SWING);
    XMLTreeListModel tree = session.getTreeListModel("DEPT_EMP");
    tree.addTreeModelListener(new TreeModelTest.Events() {
      @Override
      public void treeNodesInserted(TreeModelEvent e) {
        queue.add("inserted " + e.getPath().length + " " + SwingUtilities.isEventDispatchThread());
      }

      @Override
      public void treeStructureChanged(TreeModelEvent e) {
        queue.add("structure " + name(e.getTreePath().getLastPathComponent()) + " " + SwingUtilities.isEventDispatchThread());
      }
    });
    Object root = tree.getRoot();
    // 0 here means loading has only started; the events awaited next prove that it finished.
    assertEquals(0, childCount(tree, root));
    // Path length 1 is the root alone; "structure null" means the event's last path node is the
    // root, which name gives as null because it is neither Dept nor Emp.
    assertEquals(List.of("inserted 1 true", "structure null true"), List.of(nextEvent(), nextEvent()));
    assertEquals(4, childCount(tree, root));

    // Index 2 is SALES, as the expected structure event below names it.
    Object sales = tree.getChild(root, 2);
    assertEquals(0, childCount(tree, sales));
    assertEquals(List.of("inserted 2 true", "structure SALES true"), List.of(nextEvent(), nextEvent()));
    assertEquals(List.of("ALLEN", "WARD", "BLAKE"), children(tree, sales));
  }
}
