package ru.ep.sdo.list;

import org.junit.After;
import org.junit.Before;

import ru.ep.sdo.Session;
import ru.ep.sdo.fixture.TestDb;

/** Base of the list tests that each run on a session from list/session.xml over a fresh database. */
public abstract class ListSessionTest {
  protected Session session;

  @Before
  public void open() throws Exception {
    session = Lists.open(TestDb.newUrl());
  }

  @After
  public void close() {
    TestDb.close(session);
  }
}
