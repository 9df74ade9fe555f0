package ru.ep.sdo.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import ru.ep.sdo.Session;
import ru.ep.sdo.SessionFactory;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.fixture.TestDb;

/** A session from tree/session.xml (the fixture's mappings and a few more trees) per test. */
abstract class TreeFixture {
  protected String url;
  protected Session session;

  @Before
  public void open() throws Exception {
    url = TestDb.newUrl();
    session = SessionFactory.getInstance().createSessionFromFile("tree/session.xml", TestDb.properties(url));
  }

  @After
  public void close() {
    TestDb.close(session);
  }

  static String name(Object node) {
    return node instanceof Dept ? ((Dept) node).getName() : node instanceof Emp ? ((Emp) node).getName() : null;
  }

  static List<String> names(Iterator<?> nodes) {
    List<String> result = new ArrayList<>();
    while (nodes.hasNext()) {
      result.add(name(nodes.next()));
    }
    return result;
  }

  /** The names of the node's children, read as a JTree reads them. */
  static List<String> children(MasterDetailTreeListModel tree, Object node) {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < tree.getChildCount(node); i++) {
      result.add(name(tree.getChild(node, i)));
    }
    return result;
  }
}
