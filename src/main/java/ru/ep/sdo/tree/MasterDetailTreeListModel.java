/*
 * Builds a tree whose children are loaded lazily from per-level master-detail list models
 * described by the tree metadata. getChildNodes creates one list per child level under a parent
 * and joins them into a MultiListModel. That MultiListModel is cached per parent in the parallel
 * keys/cacheLists lists, evicting least recently used entries beyond a fixed size. The lists map
 * records which level produced each list model, so a node can be traced back to its list and
 * level. narrow returns a separate tree model from the session with per-level filters, and its
 * iterator skips nodes that fail them.
 */
package ru.ep.sdo.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;
import ru.ep.sdo.MasterDetail;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.Session;
import ru.ep.sdo.def.AttributeMetaData;
import ru.ep.sdo.def.AttributeMetaDataList;
import ru.ep.sdo.def.EntityMetaData;
import ru.ep.sdo.def.TreeMetaData;
import ru.ep.sdo.filter.EqualFilter;
import ru.ep.sdo.filter.Filter;
import ru.ep.sdo.filter.MultiFilter;
import ru.ep.sdo.list.AsyncListModel;
import ru.ep.sdo.list.MasterDetailListModel;
import ru.ep.sdo.list.MultiListModel;
import ru.ep.sdo.list.QueryPagingArrayListModel;
import ru.ep.sdo.list.SDOListModel;
import ru.ep.sdo.list.XMLListModel;
import ru.ep.utils.HashList;

public class MasterDetailTreeListModel extends
    AsyncTreeListModel implements MasterDetail {
  /**
   * Cap on cached parent entries; when it is exceeded, the oldest entries at index 0 are dropped.
   */
  private static final int MAX_CACHE_SIZE = 200;
  /**
   * keys and cacheLists are parallel: the parent at index i of keys owns the child MultiListModel
   * at index i of cacheLists. Both must always be changed together, and they are ordered from
   * least to most recently used.
   */
  private final HashList keys = new HashList();
  private final HashList cacheLists = new HashList();
  /**
   * Менджер дерева
   */
  private final TreeMetaData levelManager;
  /**
   * Список моделей списков уровней.
   */
  private final HashMap<MasterDetailListModel, Object> lists = new HashMap();
  /**
   * Set through setMaster; getChildNodes passes it as the master list id of the root-level lists.
   */
  private Object masterListId;
  private Object masterObject;
  /**
   * Level id to XMLListModel, filled lazily by getLevel; its list parameters are copied into every
   * new list of that level.
   */
  private final HashMap levelsMap = new HashMap();
  /**
   * Set only on the model returned by narrow; narrowFilters[i] belongs to narrowLevelIds[i], and
   * NarrowTreeIterator reads them that way.
   */
  private Object[] narrowLevelIds;
  private Filter[] narrowFilters;
  private QueryPagingArrayListModel.RefreshParam sortParam = QueryPagingArrayListModel.RefreshParam.REFRESH_ON_SERVER;
  private LeafCondition leafCondition;

  public MasterDetailTreeListModel(Session session, Object treeId) {
    super(session, treeId);
    levelManager =
      session.getSessionMetaData().getTreeMapping().getMapping(treeId);
    // A default finder and leaf condition are installed here, so find and isLeaf work without
    // further setup.
    setFinder(new DefaultTreeListModelFinder(this));
    setLeafCondition(new DefaultLeafCondition());
  }

  /**
   * @return {@link LeafCondition}
   */
  public LeafCondition getLeafCondition() {
    return leafCondition;
  }
  /**
   * Устанавливает {@link LeafCondition}
   * @param leafCondition {@link LeafCondition}
   */
  public void setLeafCondition(LeafCondition leafCondition) {
    // The old condition is detached first, so it no longer refers to this model.
    if (this.leafCondition != null) {
      this.leafCondition.setTreeListModel(null);
    }
    this.leafCondition = leafCondition;
    if (this.leafCondition != null) {
      this.leafCondition.setTreeListModel(this);
    }
  }

  public XMLListModel getLevel(Object id) {
    // Unknown level ids throw; known ones get a list created once from the level's list id, and
    // later calls return the same instance.
    if (!Arrays.asList(levelManager.getLevels()).contains(id)) {
      throw new SDOException("Уровень \"" +
        id + "\" не найден в дереве \"" + getId() + "\"");
    }
    if (!levelsMap.containsKey(id)) {
      levelsMap.put(id, getListModel(levelManager.getListId(id)));
    }
    return (XMLListModel) levelsMap.get(id);
  }

  @Override
  public void setThreaded(boolean threaded) {
    // Only level lists already created in levelsMap are switched here, and only when the value
    // actually changes.
    if (isThreaded() != threaded) {
      Iterator iter = levelsMap.values().iterator();
      while (iter.hasNext()) {
        Object o = iter.next();
        if (o instanceof AsyncListModel) {
          ((AsyncListModel) o).setThreaded(threaded);
        }
      }
    }
    super.setThreaded(threaded);
  }

  /**
   * Собирает модели списков поддерева узла и удаляет узел из кэша.
   */
  private ArrayList removeLists(Object node) {
    // Walks only already fetched children, depth first. Children of one parent come from
    // consecutive lists of the MultiListModel, so a new list is looked up only when a child is not
    // in the previous one. For example, children a, b from L1 and c from L2 find L1 at a, add L1
    // at c and look up L2, then add L2 after the loop. The node's cache entry is then dropped.
    ArrayList removedLists = new ArrayList();
    MasterDetailListModel prevListModel = null;
    int childCount = getChildCountFetched(node);
    for (int i = 0; i < childCount; i++) {
      Object child = getChildFetched(node, i);
      removedLists.addAll(removeLists(child));
      if (prevListModel == null || !prevListModel.contains(child)) {
        if (prevListModel != null) {
          removedLists.add(prevListModel);
        }
        prevListModel = findLevelListByNode(child);
      }
    }
    if (prevListModel != null) {
      removedLists.add(prevListModel);
    }
    int indexKey = keys.indexOf(node);
    if (indexKey != -1) {
      keys.remove(indexKey);
      cacheLists.remove(indexKey);
    }
    return removedLists;
  }

  /**
   * Возвращает обновленное значение ноды.
   * @param node нода
   * @return обновленное значение ноды
   */
  protected Object refreshNode(Object node) {
    // The index is read before the refresh, so the result is whatever object sits at the node's
    // former position after reloading; nodes found in no list, such as the root, go to the
    // superclass.
    MasterDetailListModel listModel = findLevelListByNode(node);
    if (listModel != null) {
      int index = listModel.indexOf(node);
      listModel.refresh(node);
      return listModel.get(index);
    }
    return super.refreshNode(node);
  }

  public QueryPagingArrayListModel.RefreshParam getSortParam() {
    return sortParam;
  }
  public void setSortParam(QueryPagingArrayListModel.RefreshParam sortParam) {
    this.sortParam = sortParam;
  }

  public void refresh(Object node) {
    // The subtree lists are gathered before super.refresh(node) and released after it. Removing
    // them from lists stops findLevelListByNode from matching them, and setMaster(null, null)
    // detaches them from their master.
    ArrayList removedLists = removeLists(node);
    super.refresh(node);
    Iterator iter = removedLists.iterator();
    while (iter.hasNext()) {
      MasterDetailListModel listModel = (MasterDetailListModel) iter.next();
      lists.remove(listModel);
      listModel.setMaster(null, null);
    }
  }

  /**
   * Проверяет, является ли узел листом
   * @param node узел
   * @return true - если узел является листом. false - в остальных случаях
   */
  public boolean isLeaf(Object node) {
    // Without a leaf condition, every node is treated as non-leaf.
    if (getLeafCondition() != null) {
      return getLeafCondition().isLeaf(node);
    }
    return false;
  }

  protected void removeNode(Object node, boolean deleteSubNodes) {
    Object key = node;
    // The removed node's cached child list goes too, and both parallel lists are cut at the same
    // index.
    int indexKey = keys.indexOf(key);
    if (indexKey != -1) {
      cacheLists.remove(indexKey);
      keys.remove(indexKey);
    }
    super.removeNode(node, deleteSubNodes);
  }

  protected ListModel getChildNodes(Object parent) {
    Object key = parent;
    // A cache hit moves the entry to the end, so eviction at index 0 always removes the least
    // recently used parent.
    int indexKey = keys.indexOf(key);
    if (indexKey != -1) {
      ListModel listModel = (ListModel) cacheLists.get(indexKey);
      keys.remove(indexKey);
      cacheLists.remove(indexKey);
      keys.add(key);
      cacheLists.add(listModel);
      return listModel;
    }
    Object parentObject = parent;
    Object parentId = null;
    Object parentListId = null;
    Object[] levels;
    // The root uses the top-level child levels and the master from setMaster. Any other parent
    // serves as master object itself, with its level's list id as master list id; its level is
    // found through lists.
    if (parent.equals(getRoot())) {
      levels = levelManager.getChildLevels(null);
      parentId = null;
      parentListId = masterListId;
      parentObject = masterObject;
    } else {
      parentId = findLevelByNode(parent);
      parentListId = levelManager.getListId(parentId);
      levels = levelManager.getChildLevels(parentId);
    }

    // Holds one list per child level, concatenated in the order the metadata returns the levels.
    MultiListModel multiListModel = new MultiListModel();
    for (int i = 0; i<levels.length; i++) {
      Object levelId = levels[i];
      Object levelListId = levelManager.getListId(levelId);
      MasterDetailListModel list =
        getNodes(parentListId, levelListId, parentObject);
      // Only levels already created through getLevel pass their list parameters on to the new
      // list.
      if (levelsMap.containsKey(levelId)) {
        getLevel(levelId).copyListParameters(list);
      }
      // If a list is already registered, the level id stored first is kept.
      if (!lists.containsKey(list)) {
        lists.put(list, levelId);
      }
      multiListModel.addList(list);
    }
    keys.add(key);
    cacheLists.add(multiListModel);
    // For example, adding the 201st parent removes the entry at index 0, bringing the size back to
    // 200.
    while (keys.size() > MAX_CACHE_SIZE) {
      keys.remove(0);
      cacheLists.remove(0);
    }
    return multiListModel;
  }

  public MasterDetailListModel findLevelListByNode(Object node) {
    // Scans a snapshot of the registered lists; the first list that contains the node wins.
    MasterDetailListModel[] listArray =
      lists.keySet().toArray(new MasterDetailListModel[lists.size()]);
    for (int i = 0; i < listArray.length; i++) {
      MasterDetailListModel list = listArray[i];
      if (list.contains(node)) {
        return list;
      }
    }
    return null;
  }

  public Object findLevelByNode(Object node) {
    // Returns null when no registered list holds the node, for example the root before any
    // children are fetched.
    MasterDetailListModel listModel = findLevelListByNode(node);
    if (listModel == null) {
      return null;
    }
    return lists.get(listModel);
  }

  public void setMaster(Object masterListId, Object masterObject) {
    this.masterListId = masterListId;
    this.masterObject = masterObject;
    // Changing the master clears all caches through refresh().
    refresh();
  }

  public void refresh(QueryPagingArrayListModel.RefreshParam refreshParam) {
    // REFRESH_ON_SERVER reloads everything. REFRESH_ON_CLIENT copies the current level parameters
    // into each existing list and refreshes it in place. Any other value does nothing.
    if (refreshParam == QueryPagingArrayListModel.RefreshParam.REFRESH_ON_SERVER) {
      refresh();
    } else if (refreshParam == QueryPagingArrayListModel.RefreshParam.REFRESH_ON_CLIENT) {
      MasterDetailListModel[] listModels = lists.keySet().toArray(
        new MasterDetailListModel[lists.size()]);
      for (int i = 0; i < listModels.length; i++) {
        MasterDetailListModel listModel = listModels[i];
        getLevel(lists.get(listModel)).copyListParameters(listModel);
        listModel.refresh(refreshParam);
      }
    }
  }
  public void refresh() {
    // All three caches are emptied before the superclass refresh, so findLevelByNode returns null
    // until children are fetched again.
    keys.clear();
    cacheLists.clear();
    lists.clear();
    super.refresh();
  }

  public void addDetail(SDOListModel listModel) {
  }
  public SDOListModel[] getDetails() {
    return null;
  }

  public SDOTreeListModel narrow(Object[] levelIds, Filter[] filters) {
    // levelIds and filters are matched by index. All three checks throw before the session is
    // asked for a new model.
    if (levelIds == null || levelIds.length == 0) {
      throw SDOException.createException(
        new IllegalArgumentException(
        "levelListIds must have at least one element"));
    }
    if (filters == null || filters.length == 0) {
      throw SDOException.createException(
        new IllegalArgumentException(
        "filters must have at least one element"));
    }
    if (filters.length != levelIds.length) {
      throw SDOException.createException(
        new IllegalArgumentException(
        "levelListIds and filter must have equal length"));
    }
    // Requires the session to return a MasterDetailTreeListModel for this tree id.
    MasterDetailTreeListModel findTreeListModel = (MasterDetailTreeListModel)
      getSession().getTreeListModel(getId());
    findTreeListModel.setThreaded(false);
    findTreeListModel.narrowLevelIds = levelIds;
    findTreeListModel.narrowFilters = filters;
    // Iterates a snapshot of the level ids created here, copying each level's parameters into the
    // narrowed tree.
    Iterator<Object> iter = Arrays.asList(levelsMap.keySet().toArray()).iterator();
    while(iter.hasNext()) {
      Object levelId = iter.next();
      getLevel(levelId).copyListParameters(findTreeListModel.getLevel(levelId));
    }
    // The master is set before the filters are applied, and setMaster clears the narrowed tree's
    // caches.
    findTreeListModel.setMaster(masterListId, masterObject);
    for (int i = 0; i < filters.length; i++) {
      Filter findFilter = filters[i];
      Object levelId = levelIds[i];
      Object levelListId = levelManager.getListId(levelId);
      XMLListModel levelList = findTreeListModel.getLevel(levelId);
      levelList.setRecursion(findTreeListModel.levelManager.isRecursion(levelId));
      Filter filter = levelList.getNarrowFilter();
      Filter newFilter = null;
      // Filter merging: with no existing narrow filter the given one is used; a null given filter
      // keeps the existing one; with both present, a MultiFilter holding both is used.
      if (filter == null) {
        newFilter = findFilter;
      } else {
        if (findFilter == null) {
          newFilter = filter;
        } else {
          newFilter = new MultiFilter();
          newFilter.addFilter(filter);
          newFilter.addFilter(findFilter);
        }
      }
      levelList.setNarrowFilter(newFilter);
      // For a recursive level, a fresh list from this model takes the narrowed list as a detail
      // and replaces that level's entry in the narrowed tree's levelsMap.
      if (levelList.isRecursion()) {
        XMLListModel recursionLevelList = getListModel(levelListId);
        recursionLevelList.setThreaded(findTreeListModel.isThreaded());
        levelList.copyListParameters(recursionLevelList);
        recursionLevelList.addDetail(levelList);
        findTreeListModel.levelsMap.put(levelId, recursionLevelList);
        levelList = recursionLevelList;
      }
      // Links this level's ancestors as masters of their child level lists.
      tuneParentLevels(findTreeListModel, levelId);
    }
    return findTreeListModel;
  }

  private AttributeMetaData[] getPrimaryAttributes(EntityMetaData
    entityMetaData) {
    ArrayList<AttributeMetaData> primaryAttributes =
      new ArrayList<AttributeMetaData>();
    AttributeMetaDataList attributes = entityMetaData.getAttributes();
    Iterator<AttributeMetaData> iter = attributes.iterator();
    while (iter.hasNext()) {
      AttributeMetaData attributeMetaData = iter.next();
      if (Boolean.TRUE.equals(attributeMetaData.getId())) {
        primaryAttributes.add(attributeMetaData);
      }
    }
    return primaryAttributes.toArray(
     new AttributeMetaData[primaryAttributes.size()]);
  }

  private boolean isAttributesEqual(
    AttributeMetaData[] attributes1, AttributeMetaData[] attributes2) {
    // Equal only when the lengths match and the class names agree position by position, so order
    // matters.
    boolean isEqual = attributes1.length == attributes2.length;
    for (int i = 0; i < attributes1.length && isEqual; i++) {
      AttributeMetaData attribute1 = attributes1[i];
      AttributeMetaData attribute2 = attributes2[i];
      isEqual = attribute1.getClassName().equals(attribute2.getClassName());
    }
    return isEqual;
  }

  public SDOTreeListModel narrow(Entity entity) {
    // Returns null for a null entity, an entity without such attributes, or a tree where no level
    // matches; a missing entity mapping throws.
    if (entity == null) {
      return null;
    }
    EntityMetaData entityMetaData = entity.getMetaData();
    if (entityMetaData == null) {
      entityMetaData = getSession().getSessionMetaData().getEntityMapping()
        .getMapping(entity.getClass());
    }
    if (entityMetaData == null) {
      throw new SDOException("Не найден entity mapping для " +
        entity.getClass().getName());
    }
    AttributeMetaData[] primaryAttributes = getPrimaryAttributes(entityMetaData);
    if (primaryAttributes.length == 0) {
      return null;
    }
    Object[] values = new Object[primaryAttributes.length];
    for (int i = 0; i<values.length; i++) {
      values[i] = entity.getPropertyValue(primaryAttributes[i].getName());
    }
    Object[] levelIds = levelManager.getLevels();
    ArrayList<Object> narrowLevelIds = new ArrayList<Object>();
    ArrayList<Filter> narrowFilters = new ArrayList<Filter>();
    for (int i = 0; i < levelIds.length; i++) {
      Object levelId = levelIds[i];
      Object levelListId = levelManager.getListId(levelId);
      EntityMetaData levelEntityMetaData = getSession().getSessionMetaData().
        getEntityMapping().getMapping(levelListId);
      AttributeMetaData[] levelPrimaryAttributes =
        getPrimaryAttributes(levelEntityMetaData);
      // A level qualifies when its key attribute classes match the entity's. Its field names are
      // then paired with the entity's values in an EqualFilter. For example, a single Long key
      // matches level A with a Long key but not level B with a String key, so only A is narrowed.
      if (isAttributesEqual(levelPrimaryAttributes, primaryAttributes)) {
        String[] fieldNames = new String[levelPrimaryAttributes.length];
        for (int j = 0; j < fieldNames.length; j++) {
          fieldNames[j] = levelPrimaryAttributes[j].getName();
        }
        Filter filter = new EqualFilter(fieldNames, values);
        narrowLevelIds.add(levelId);
        narrowFilters.add(filter);
      }
    }
    if (narrowLevelIds.size() > 0) {
      return narrow(narrowLevelIds.toArray(),
        narrowFilters.toArray(new Filter[narrowFilters.size()]));
    }
    return null;
  }

  private void tuneParentLevels(MasterDetailTreeListModel treeListModel, Object levelId) {
    // Walks up from levelId until getParentLevel returns null. Each parent list gets its child
    // list as a detail, and its recursion flag is set from the metadata.
    XMLListModel levelList = treeListModel.getLevel(levelId);
    Object parentId = treeListModel.levelManager.getParentLevel(levelId);
    if (parentId != null) {
      XMLListModel parentLevelList = treeListModel.getLevel(parentId);
      parentLevelList.addDetail(levelList);
      parentLevelList.setRecursion(treeListModel.levelManager.isRecursion(parentId));
      tuneParentLevels(treeListModel, parentId);
    }
  }

  public Iterator iterator() {
    // Filtering applies only when narrowLevelIds is set, which happens on models returned by
    // narrow.
    return new NarrowTreeIterator(super.iterator());
  }

  /**
   * Lookahead iterator that keeps at most one already validated node in nextNode.
   */
  private class NarrowTreeIterator implements Iterator<Object> {
    private final Iterator iterator;
    private List levelIds;
    private List filters;
    private Object nextNode;

    public NarrowTreeIterator(Iterator iterator) {
      this.iterator = iterator;
      // Null arrays become empty lists, which means no node is filtered out.
      if (narrowLevelIds == null) {
        levelIds = new ArrayList();
      } else {
        levelIds = Arrays.asList(narrowLevelIds);
      }
      if (narrowFilters == null) {
        filters = new ArrayList();
      } else {
        filters = Arrays.asList(narrowFilters);
      }
    }

    private boolean validate(Object node) {
      // A node passes when its level is one of the narrowed levels and its level list, narrowed by
      // that level's filter, finds it again through refreshObject.
      if (levelIds.size() == 0) {
        return true;
      }
      MasterDetailListModel listModel = findLevelListByNode(node);
      Object levelId = lists.get(listModel);
      if (!levelIds.contains(levelId)) {
        return false;
      }
      Filter narrowFilter = (Filter)filters.get(levelIds.indexOf(levelId));
      SDOListModel narrowListModel = listModel.narrow(narrowFilter);
      return narrowListModel.refreshObject(node) != null;
    }

    public boolean hasNext() {
      if (nextNode == null && !iterator.hasNext()) {
        return false;
      }
      // Pulls nodes until one passes validate or the wrapped iterator ends.
      while (iterator.hasNext() && nextNode == null) {
        nextNode = iterator.next();
        if (!validate(nextNode)) {
          nextNode = null;
        }
      }
      return nextNode != null;
    }

    public Object next() {
      // When exhausted, returns null instead of throwing.
      if (!hasNext()) return null;
      Object next = nextNode;
      nextNode = null;
      return next;
    }

    public void remove() {
      iterator.remove();
    }
  }
}
