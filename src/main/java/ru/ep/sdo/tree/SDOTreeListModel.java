/*
 * Base tree list model that holds the session, the tree id and a Finder to which find delegates.
 * The constructor validates the tree metadata recursively from the root levels. Every level's list
 * id must map to a class, and no two sibling levels under one parent may share a class; each
 * failure throws SDOException.
 */
package ru.ep.sdo.tree;

import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.extras.tree.TreeListModel;

import java.util.HashMap;

import ru.ep.sdo.Finder;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.Session;
import ru.ep.sdo.def.TreeMetaData;

public class SDOTreeListModel extends TreeListModel implements Finder {
  private Session session;
  private Object id;
  private Finder finder;

  public SDOTreeListModel(Session session, Object treeId) {
    setSession(session);
    setId(treeId);
    // The session is set first because validation reads mappings through it; null starts at the
    // root levels.
    validate(null);
  }

  public Object getId() {
    return id;
  }
  public void setId(Object id) {
    this.id = id;
  }

  private void validate(Object parentLevelId) {
    TreeMetaData metaData = session.getSessionMetaData().getTreeMapping().getMapping(getId());
    Object[] childLevelIds = metaData.getChildLevels(parentLevelId);
    HashMap<Class, Object> levels = new HashMap<Class, Object>();
    for (Object levelId : childLevelIds) {
      // A level listed as its own child is not descended into, which stops endless recursion on
      // self-referencing levels.
      if (!BindingUtils.equals(parentLevelId, levelId)) {
        validate(levelId);
      }
      Class cls = getSession().getSessionMetaData().getClassMapping().getMapping(metaData.getListId(levelId));
      if (cls == null) {
        throw new SDOException("В дереве \"" + getId() + "\" для уровня \"" + levelId + "\" не найдено описание маппинга");
      }
      // levels maps a class to the first sibling level using it, so a second level with the same
      // class is reported together with the first one.
      if (levels.containsKey(cls)) {
        String parentLevel;
        if (parentLevelId == null) {
          parentLevel = "На корневом уровне";
        } else {
          parentLevel = "На уровне \"" + parentLevelId + "\"";
        }
        throw new SDOException(parentLevel +" дерева \"" + getId() + "\" существуют уровни \"" + levels.get(cls) + "\" и \"" + levelId + "\", имеющие один класс реализации \"" + cls.getName() + "\"");
      }
      levels.put(cls, levelId);
    }
  }

  public Session getSession() {
    return session;
  }
  public void setSession(Session session) {
    this.session = session;
  }

  /**
   * Возвращает объект, найденный по ключу
   *
   * @param key ключ поиска
   * @return объект, найденный по ключу
   */
  public Object find(Object key) {
    // Throws until a finder has been set.
    if (finder == null) {
      throw new SDOException("Finder not set");
    }
    return finder.find(key);
  }

  public Finder getFinder() {
    return finder;
  }

  public void setFinder(Finder finder) {
    this.finder = finder;
  }
}
