package ru.ep.sdo.list;

import java.util.ArrayList;
import java.util.List;

import ru.ep.sdo.Entity;
import ru.ep.sdo.Session;
import ru.ep.sdo.SessionFactory;
import ru.ep.sdo.fixture.TestDb;

/** Helpers of the list tests. */
public final class Lists {
  private Lists() {
  }

  /** A session from list/session.xml over the database at url. */
  static Session open(String url) {
    return SessionFactory.getInstance().createSessionFromFile("list/session.xml", TestDb.properties(url));
  }

  /** The names of the loaded rows, read through get (no fetching). */
  public static List<Object> names(List<?> list) {
    List<Object> result = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      result.add(((Entity) list.get(i)).getPropertyValue("name"));
    }
    return result;
  }

  /** All rows of the list, fetched first. */
  public static List<Object> all(SDOListModel list) {
    list.fetchAll();
    return names(list);
  }
}
