/*
 * Adds a log buffer holder to the master-detail tree; SQLTreeListModel passes it on to its lists.
 */
package ru.ep.sdo.tree;

import java.util.List;

import ru.ep.sdo.Session;
import ru.ep.sdo.common.Loggable;

public class XMLTreeListModel extends MasterDetailTreeListModel implements Loggable {
  private List<String> logBuffer;

  public XMLTreeListModel(Session session, Object treeId) {
    super(session, treeId);
  }

  public void setLogBuffer(List<String> buffer) {
    this.logBuffer = buffer;
  }

  public List<String> getLogBuffer() {
    return logBuffer;
  }
}
