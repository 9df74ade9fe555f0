/*
 * Tests drive SessionFactory through a session's life against a fresh H2 database per test, built
 * from a new TestDb URL so no two tests share rows. They cover creating sessions from five config
 * sources, tracking, closing, reopening, logon triggers, replacing a lost connection, pooled
 * sessions, and DataSourceFactory. The only state shared across tests is the static
 * Trigger.BY_CLASS_NAME list, which is read relative to its size when a test starts.
 */
package ru.ep.sdo.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.Test;

import ru.ep.sdo.DataSourceFactory;
import ru.ep.sdo.LogonTrigger;
import ru.ep.sdo.Session;
import ru.ep.sdo.SessionFactory;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.TestDb;
import ru.ep.sdo.list.SDOListModel;
import ru.ep.sdo.sql.SQLPoolSession;
import ru.ep.sdo.sql.SQLSession;

/** Job 1: opening, tracking, closing, reopening, pooling and reconnecting sessions. */
public class SessionLifecycleTest {
  /**
   * Resource path used both by TestDb.read and by createSessionFromFile, so every session here
   * loads the same DEPT mapping.
   */
  static final String CONFIG = "session/session.xml";

  /** Records every connection it is run on; the class-name variant records into a static list. */
  public static class Trigger implements LogonTrigger {
    /**
     * Static, so it grows over the whole run; callers must compare against a size taken
     * beforehand, not against zero.
     */
    static final List<Connection> BY_CLASS_NAME = new ArrayList<>();
    final List<Connection> connections;

    /**
     * Public no-arg constructor is what lets a session given only logonTriggerClassName build a
     * trigger, and that trigger records into the shared list.
     */
    public Trigger() {
      this(BY_CLASS_NAME);
    }

    Trigger(List<Connection> connections) {
      this.connections = connections;
    }

    @Override
    public void onLogon(Connection conn) {
      connections.add(conn);
    }
  }

  /**
   * Tracking means membership in the factory's getSessions array, so a closed session must drop
   * out of it.
   */
  static boolean tracked(Session session) {
    return Arrays.asList(SessionFactory.getInstance().getSessions()).contains(session);
  }

  /**
   * The fixture holds 4 DEPT rows, and a server date within one minute of the local clock shows
   * the connection is live.
   */
  static void assertWorks(Session session) {
    assertEquals(4, session.getListModel("DEPT").getSize());
    assertTrue(Math.abs(session.getServerDate().getTime() - System.currentTimeMillis()) < 60_000);
  }

  @Test
  public void createsTracksClosesAndReopens() throws Exception {
    SessionFactory factory = SessionFactory.getInstance();
    Properties properties = TestDb.properties(TestDb.newUrl());
    properties.setProperty("lockMode", "code");
    byte[] bytes = TestDb.read(CONFIG);
    String xml = new String(bytes, StandardCharsets.UTF_8);
    // Five entry points (string, reader, byte stream, parsed document with false as the third
    // argument, file path) must all yield equivalent working sessions.
    Session[] sessions = {
        factory.createSession(xml, properties),
        factory.createSession(new StringReader(xml), properties),
        factory.createSession(new ByteArrayInputStream(bytes), properties),
        factory.createSession(Utils.parse(new StringReader(xml)), properties, false),
        factory.createSessionFromFile(CONFIG, properties)};
    try {
      for (Session session : sessions) {
        assertFalse(session.isClosed());
        assertTrue(tracked(session));
        assertEquals("code", session.getSessionMetaData().getProperty("lockMode"));
        assertEquals("org.h2.Driver", session.getSessionMetaData().getProperty("driverClassName"));
        assertWorks(session);
      }
      // Closing through the factory and closing the session itself must both mark it closed and
      // untrack it.
      factory.closeSession(sessions[0]);
      sessions[1].close();
      for (int i = 0; i < 2; i++) {
        assertTrue(sessions[i].isClosed());
        assertFalse(tracked(sessions[i]));
      }
      // reopen drops uncommitted work and gives a fresh connection
      Connection before = ((SQLSession) sessions[2]).getConnection();
      ((Dept) sessions[2].getListModel("DEPT").getElementAt(0)).setName("LOST");
      // The saved change is expected to be gone after reopen, so save alone does not make it
      // durable here.
      sessions[2].save();
      sessions[2].reopen();
      assertFalse(sessions[2].isClosed());
      assertNotSame(before, ((SQLSession) sessions[2]).getConnection());
      assertEquals("ACCOUNTING", ((Dept) sessions[2].getListModel("DEPT").getElementAt(0)).getName());
      assertFalse(sessions[2].isDirty());
      assertTrue(tracked(sessions[2]));
      factory.closeSession(sessions[2]);
      assertTrue(sessions[2].isClosed());
    } finally {
      // Already closed sessions are closed again, so the test relies on close tolerating repeat
      // calls.
      for (Session session : sessions) {
        session.close();
      }
    }
  }

  @Test
  public void logonTriggersRunAndLostConnectionIsReplaced() throws Exception {
    List<Connection> byInstance = new ArrayList<>();
    Properties properties = TestDb.properties(TestDb.newUrl());
    properties.put("logonTrigger", new Trigger(byInstance));
    properties.setProperty("logonTriggerClassName", Trigger.class.getName());
    // Only the growth of the shared list is checked, because earlier tests may have added to it.
    int byClassName = Trigger.BY_CLASS_NAME.size();
    // the instance wins over the class name
    Session first = SessionFactory.getInstance().createSessionFromFile(CONFIG, properties);
    // With the instance removed, the second session can only use the class name, giving one entry
    // in the shared list.
    properties.remove("logonTrigger");
    Session second = SessionFactory.getInstance().createSessionFromFile(CONFIG, properties);
    try {
      Connection lost = ((SQLSession) first).getConnection();
      assertEquals(List.of(lost), byInstance);
      assertEquals(byClassName + 1, Trigger.BY_CLASS_NAME.size());
      assertSame(((SQLSession) second).getConnection(), Trigger.BY_CLASS_NAME.get(byClassName));

      // Closing the raw connection behind the session's back must make the next getConnection
      // build a new one and run the instance trigger again, so byInstance becomes [lost, renewed].
      lost.close();
      Connection renewed = ((SQLSession) first).getConnection();
      assertNotSame(lost, renewed);
      assertFalse(renewed.isClosed());
      assertEquals(List.of(lost, renewed), byInstance);
      assertWorks(first);
    } finally {
      TestDb.close(first);
      TestDb.close(second);
    }
  }

  @Test
  public void pooledSessionRecordsUserAndReopensThroughItsPool() throws Exception {
    Session session = SessionFactory.getInstance().createSessionFromFile(CONFIG,
        TestDb.properties(TestDb.newUrl()), true);
    try {
      // The trailing true passed to createSessionFromFile is what selects the pooled session type.
      assertTrue(session instanceof SQLPoolSession);
      DataSource pool = ((SQLPoolSession) session).getDataSource();
      // Reopening a pooled session must take a new connection from the same DataSource rather than
      // replacing the pool.
      session.reopen();
      assertFalse(session.isClosed());
      assertSame(pool, ((SQLPoolSession) session).getDataSource());
      assertWorks(session);

      // the insert of DEPT writes the session user into LOC (install-user-in-last-param)
      assertEquals("sa", session.getCurrentUser());
      Dept dept = new Dept();
      dept.setId(50L);
      dept.setName("POOL");
      SDOListModel depts = session.getListModel("DEPT");
      depts.add(dept);
      session.commit();
      // Row 50 is expected to read back as the name followed by the session user, showing the
      // insert filled LOC from getCurrentUser.
      assertEquals("POOL sa", SaveTest.rows(((SQLSession) session).getConnection()).get(50L));
    } finally {
      session.close();
    }
  }

  @Test
  public void dataSourceFactoryConnectsWithTheGivenProperties() throws Exception {
    Properties properties = TestDb.properties(TestDb.newUrl());
    properties.setProperty("driverClassName", "org.h2.Driver");
    properties.setProperty("user", "sa");
    properties.setProperty("password", "");
    try (Connection connection = DataSourceFactory.createDataSource(properties).getConnection()) {
      // The user is given as lowercase sa but the database reports it in upper case.
      assertEquals("SA", connection.getMetaData().getUserName());
    }
  }
}
