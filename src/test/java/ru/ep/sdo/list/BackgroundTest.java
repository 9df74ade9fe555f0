/*
 * Runs list models under the Swing thread model, which the setup switches on before any list is
 * used. Fetches run on the session's executor while list events and callbacks arrive on the event
 * dispatch thread, and the tests hand results back to the JUnit thread through futures, latches
 * and a synchronized list. Further cases cover getXML on the event thread, a fetch refused after
 * the executor is shut by reopen, and a fetch whose query fails.
 */
package ru.ep.sdo.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jgoodies.binding.extras.callback.AsyncCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.ep.sdo.AsyncSession;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.Session;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.fixture.TestDb;
import ru.ep.sdo.sql.SQLSession;

/** Job 12: under THREAD_MODEL_SWING lists fill on the session's executor and report on the EDT. */
public class BackgroundTest {
  private Session session;

  @Before
  public void open() throws Exception {
    session = TestDb.open();
    ((AsyncSession) session).setThreadModel(AsyncSession.THREAD_MODEL_SWING);
  }

  @After
  public void close() {
    TestDb.close(session);
  }

  @Test
  public void threadedListReportsOnTheSwingThread() throws Exception {
    XMLListModel emps = session.getListModel("EMP");
    emps.setPageSize(2);
    // Synchronized because the listener adds to it on the event thread while the test thread reads
    // it.
    List<String> added = Collections.synchronizedList(new ArrayList<>());
    emps.addListDataListener(new ListDataListener() {
      public void intervalAdded(ListDataEvent e) {
        // Each entry records whether the event came on the event dispatch thread and whether the
        // list still counted as loading at that moment.
        added.add(SwingUtilities.isEventDispatchThread() + " " + emps.isLoading());
      }

      public void intervalRemoved(ListDataEvent e) {
      }

      public void contentsChanged(ListDataEvent e) {
      }
    });
    // Completed by the callback on whatever thread it runs on, then awaited with a timeout so a
    // lost callback fails the test instead of hanging it.
    CompletableFuture<Object> size = new CompletableFuture<>();
    AsyncCallback<Object> callback = new AsyncCallback<>() {
      public void onSuccess(Object result) {
        size.complete(result + " " + SwingUtilities.isEventDispatchThread());
      }

      public void onFailure(Throwable caught) {
        size.completeExceptionally(caught);
      }
    };
    // the callback comes while the first page is still loading
    SwingUtilities.invokeAndWait(() -> {
      // On the event thread the list is still empty before the fetch is started, since loading
      // happens elsewhere.
      assertEquals(0, emps.getSize());
      emps.fetchAll(callback);
    });
    // The callback's result is the row count, 7, and it ran on the event dispatch thread.
    assertEquals("7 true", size.get(10, TimeUnit.SECONDS));
    // Both interval events came on the event thread while the list was still marked as loading.
    assertEquals(List.of("true true", "true true"), added);
    assertFalse(emps.isLoading());

    CountDownLatch changed = new CountDownLatch(1);
    emps.addChangeListener(e -> changed.countDown());
    emps.refresh();
    assertTrue(changed.await(10, TimeUnit.SECONDS));
    // Size is read on the event thread, after the change event shows the refresh has emptied the
    // list.
    SwingUtilities.invokeAndWait(() -> assertEquals(0, emps.size()));
  }

  @Test
  public void getXmlWritesEveryRow() throws Exception {
    XMLListModel emps = session.getListModel("EMP");
    String[] xml = new String[1];
    // getXML is called on the event thread and must still write all rows, though nothing was
    // fetched first.
    SwingUtilities.invokeAndWait(() -> xml[0] = emps.getXML());
    assertEquals(LoadTest.ALL, Lists.names(Utils.convertXmlToEntityList(xml[0])));
  }

  @Test
  public void fetchTheExecutorRefusesDoesNotBlockLaterFetches() throws Exception {
    XMLListModel emps = session.getListModel("EMP");
    CountDownLatch changed = new CountDownLatch(1);
    emps.addChangeListener(e -> changed.countDown());
    emps.refresh();
    assertTrue(changed.await(10, TimeUnit.SECONDS));
    // reopen shuts the session's executor, which then refuses the threaded fetch
    session.reopen();
    try {
      // The threaded fetch is refused by the shut executor, and that surfaces from getSize as an
      // SDOException.
      emps.getSize();
      fail();
    } catch (SDOException expected) {
    }
    ((AsyncSession) session).setThreadModel(AsyncSession.THREAD_MODEL_SINGLE);
    // Under the single-thread model the fetch runs on the calling thread, and getting all 7 rows
    // shows the refused fetch left nothing that blocks later ones.
    emps.refresh();
    assertEquals(7, emps.getSize());
  }

  @Test
  public void failedFetchTellsTheCallbacksAndEndsTheList() throws Exception {
    ((SQLSession) session).getConnection().createStatement().execute("DROP TABLE EMP");
    // The EMP table was dropped just before, so the list's query fails.
    XMLListModel emps = session.getListModel("EMP");
    CompletableFuture<Boolean> failed = new CompletableFuture<>();
    AsyncCallback<Object> callback = new AsyncCallback<>() {
      public void onSuccess(Object result) {
        failed.complete(false);
      }

      public void onFailure(Throwable caught) {
        // Completes with true only when onFailure runs on the event dispatch thread; onSuccess
        // completes with false.
        failed.complete(SwingUtilities.isEventDispatchThread());
      }
    };
    SwingUtilities.invokeAndWait(() -> emps.fetchAll(callback));
    assertTrue(failed.get(10, TimeUnit.SECONDS));
    // After the failure the list is at its end with no rows, rather than left waiting to load
    // more.
    assertTrue(emps.isEof());
    SwingUtilities.invokeAndWait(() -> assertEquals(0, emps.getSize()));
  }
}
