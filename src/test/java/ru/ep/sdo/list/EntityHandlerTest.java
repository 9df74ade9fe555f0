/*
 * Checks that an entity handler registered on the session hears the insert, update and delete
 * events from lists of its target class, and nothing from lists of other classes. The Recorder
 * stores each event as a string so the test can compare the whole sequence at once.
 */
package ru.ep.sdo.list;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.ep.sdo.Session;
import ru.ep.sdo.common.EntityHandler;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.fixture.TestDb;

/** Job 9: a session entity handler hears the changes of the lists of its class. */
public class EntityHandlerTest {
  private Session session;

  @Before
  public void open() throws Exception {
    session = TestDb.open();
  }

  @After
  public void close() {
    TestDb.close(session);
  }

  /** Records what it hears as "event index name". */
  static class Recorder implements EntityHandler<Emp> {
    /**
     * Strings in the order the events came in; the test clears them between its phases.
     */
    final List<String> events = new ArrayList<>();

    public void beforeInsert(int index, Emp item) {
      events.add("beforeInsert " + index + " " + item.getName());
    }

    public void afterInsert(int index, Emp item) {
      events.add("afterInsert " + index + " " + item.getName());
    }

    /**
     * Records only the field name, so the old and new values go unchecked.
     */
    public void onUpdate(int index, Emp item, String fieldName, Object oldValue, Object newValue) {
      events.add("onUpdate " + index + " " + fieldName);
    }

    public void beforeDelete(int index, Emp item) {
      events.add("beforeDelete " + index + " " + item.getName());
    }

    public void afterDelete(int index, Emp item) {
      events.add("afterDelete " + index + " " + item.getName());
    }

    /**
     * Ties the handler to Emp, which is why the DEPT change below adds no event.
     */
    public Class<Emp> targetClass() {
      return Emp.class;
    }
  }

  @Test
  public void handlerHearsListChanges() {
    Recorder recorder = new Recorder();
    session.addEntityHandler(recorder);
    XMLListModel emps = session.getListModel("EMP");
    // Fetching fires both insert events for each of the seven loaded rows, so event 13, the last
    // of fourteen, is afterInsert at index 6.
    emps.fetchAll();
    assertEquals("afterInsert 6 BLAKE", recorder.events.get(13));
    recorder.events.clear();

    Emp adams = new Emp();
    adams.setId(8L);
    adams.setName("ADAMS");
    // The new row goes after the seven loaded ones, at index 7, and keeps that index through the
    // update and the delete.
    emps.add(adams);
    adams.setSalary(BigDecimal.TEN);
    emps.remove(adams);
    // A change to a Dept in this list must not reach a handler whose target is Emp.
    XMLListModel depts = session.getListModel("DEPT");
    ((Dept) depts.getElementAt(0)).setName("FINANCE");
    assertEquals(List.of("beforeInsert 7 ADAMS", "afterInsert 7 ADAMS", "onUpdate 7 salary",
        "beforeDelete 7 ADAMS", "afterDelete 7 ADAMS"), recorder.events);
  }
}
