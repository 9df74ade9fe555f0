/*
 * Level lists are built from SQL text when a query is given for the list id and the session is an
 * SQLSession; otherwise the inherited list model is used. Every created list is tracked, so log
 * buffer changes reach it. refresh detaches the buffer from the tracked lists and forgets them.
 */
package ru.ep.sdo.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.ep.sdo.Session;
import ru.ep.sdo.list.SQLListModel;
import ru.ep.sdo.list.XMLListModel;
import ru.ep.sdo.sql.SQLSession;

public class SQLTreeListModel extends XMLTreeListModel {
  private HashMap<Object, String> queries;
  private ArrayList<XMLListModel> lists = new ArrayList<XMLListModel>();

  public SQLTreeListModel(Session session, Object treeId) {
    this(session, treeId, null);
  }

  public SQLTreeListModel(Session session, Object treeId, HashMap<Object, String> queries) {
    super(session, treeId);
    this.queries = queries;
  }

  /**
   * List ids without a query, or a session that is not an SQLSession, fall back to the superclass
   * list.
   */
  protected XMLListModel getListModel(Object id) {
    XMLListModel list = null;
    if (queries != null) {
      String sqlString = queries.get(id);
      Session session = getSession();
      if (sqlString != null && session instanceof SQLSession) {
        list = new SQLListModel((SQLSession)session, sqlString, id);
        list.setThreaded(isThreaded());
      }
    }
    if (list == null) {
      list = super.getListModel(id);
    }
    list.setLogBuffer(getLogBuffer());
    lists.add(list);
    return list;
  }

  public void refresh() {
    // The buffer is detached from the old lists before they are forgotten; lists created again
    // later receive the current buffer in getListModel.
    setLogBufferToLists(null);
    lists.clear();
    super.refresh();
  }

  public void setLogBuffer(List<String> buffer) {
    super.setLogBuffer(buffer);
    setLogBufferToLists(buffer);
  }

  private void setLogBufferToLists(List<String> buffer) {
    for (XMLListModel list : lists) {
      list.setLogBuffer(buffer);
    }
}
}
