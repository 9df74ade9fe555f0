/*
 * Provides a paged list model whose rows can be restricted to the detail rows of one master
 * entity. setMaster looks up the link metadata for the pair (master list id, this list's id). It
 * turns each link into either a query parameter slot or an equality condition on a detail field,
 * and getFilter merges that condition into the inherited filter. A listener on the master entity
 * re-runs setMaster when a linked master property changes. Inserted rows receive master values,
 * embedded detail list models and shared reference list models. narrow builds a second list with
 * the same settings plus an extra filter.
 */
package ru.ep.sdo.list;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import ru.ep.sdo.Entity;
import ru.ep.sdo.MasterDetail;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.Session;
import ru.ep.sdo.def.AttributeMetaData;
import ru.ep.sdo.def.AttributeMetaDataList;
import ru.ep.sdo.def.EntityMetaData;
import ru.ep.sdo.def.MasterDetailMetaData;
import ru.ep.sdo.def.ReferenceMetaData;
import ru.ep.sdo.filter.EmptyFilter;
import ru.ep.sdo.filter.EqualFilter;
import ru.ep.sdo.filter.Filter;
import ru.ep.sdo.filter.MultiFilter;

/**
 * Master state (masterObject, masterListId, masterFilter, masterParams, details, narrowFilter) is
 * written under the inherited execution lock, while refresh() is always called after the lock is
 * released.
 */
public abstract class MasterDetailListModel extends QueryPagingArrayListModel implements MasterDetail {

  /**
   * Fills the detail fields of newly added rows with the current master's values, so rows inserted
   * into a detail list carry the link to their master; only additions are handled.
   */
  private class ListDataHandler implements ListDataListener {

    public void contentsChanged(ListDataEvent event) {
    }

    public void intervalAdded(ListDataEvent event) {
      if (masterObject != null) {
        Entity masterEntity = (Entity)masterObject;

        // The event range is inclusive, and the rows are read back from the event source, which is
        // cast to a List.
        for (int i = event.getIndex0(); i <= event.getIndex1(); i++) {
          Entity detailEntity = (Entity)((List)event.getSource()).get(i);
          List links = masterDetail.getLinks();
          Iterator iter = links.iterator();
          while (iter.hasNext()) {
            MasterDetailMetaData masterDetailMetaData = (MasterDetailMetaData)iter.next();

            // As in setMaster, a link with a parameter index or without a detail field is skipped.
            if (masterDetailMetaData.getParamIndex() < 0 && masterDetailMetaData.getDetail() != null) {
              detailEntity.setPropertyValue(masterDetailMetaData.getDetail(), masterEntity.getPropertyValue(masterDetailMetaData.getMaster()));
            }
          }
        }
      }
    }

    public void intervalRemoved(ListDataEvent event) {
    }
  }

  /**
   * Holds the master property names of every link, so that a change to any of them rebuilds the
   * master filter and parameters and reloads the list.
   */
  private class MasterPropertyChangeHandler implements PropertyChangeListener {

    private final ArrayList masterPropertyNames = new ArrayList();

    public MasterPropertyChangeHandler(MasterDetailMetaData masterDetailMetaData) {
      List links = masterDetailMetaData.getLinks();
      for (int i = 0; i < links.size(); i++) {
        MasterDetailMetaData md = (MasterDetailMetaData) links.get(i);
        masterPropertyNames.add(md.getMaster());
      }
    }

    public void propertyChange(PropertyChangeEvent evt) {
      // Changes to master properties that take no part in a link are ignored, so unrelated edits
      // on the master do not reload the detail list.
      if (masterPropertyNames.contains(evt.getPropertyName())) {
        refreshMaster();
      }
    }
  }

  /**
   * детали текущей коллекции
   */
  private final ArrayList<SDOListModel> details = new ArrayList<SDOListModel>();

  /**
   * Содержит значения параметров листа-мастера
   */
  private final ArrayList masterParams = new ArrayList();

  /**
   * объект - владелец (мастер)
   */
  protected Object masterObject;

  /**
   * id листа-мастра (для которого строится detail)
   */
  protected Object masterListId;

  /**
   * перехватчик событий мастера
   */
  private PropertyChangeListener masterPropertyChangeHandler;

  /**
   * Фильтр мастер-детали
   * Всегда строится из master-detail
   */
  private Filter masterFilter;

  /**
   * Фильтр суженной коллекции
   */
  private Filter narrowFilter;

  /**
   * master detail связтка mastr - detail
   */
  private MasterDetailMetaData masterDetail;

  /**
   * признак рекурсивного листа
   */
  private boolean isRecursion;

  /**
   * Встроенные объекты
   */
  private final HashMap embededFields = new HashMap();
  /**
   * referenceFields maps a reference field name to the id of the list it refers to, filled once
   * from the reference mapping of this list's id.
   */
  private final HashMap referenceFields = new HashMap();
  /**
   * Caches one list model per reference list id, so every row gets the same model instance for a
   * given reference field.
   */
  private final HashMap referenceListModels = new HashMap();

  public MasterDetailListModel(Session session) {
    this(session, null);
  }

  /**
   * The data listener is registered, and the embedded and reference maps are built, during
   * construction, so they depend on getId() and the session metadata already being set by the
   * super constructor.
   */
  public MasterDetailListModel(Session session, Object id) {
    super(session, id);
    addListDataListener(new ListDataHandler());
    setRecursion(false);
    defineEmbededFields();
    defineReferenceFields();
  }

  /**
   * Returns null when there is no master. If a master id is given, a missing mapping for that
   * master, or a missing entry for this detail id, throws SDOException instead of returning null.
   */
  protected MasterDetailMetaData getMasterDetailMetaData(Object masterListId, Object detailListId) {
    MasterDetailMetaData masterDetailMetaData;
    if (masterListId == null) {
      masterDetailMetaData = null;
    } else {
      HashMap map = getSession().getSessionMetaData().getMasterDetailMapping().getMapping(masterListId);
      if (map == null) {
        throw new SDOException("Не найден мастер-деталь для мастера \"" + masterListId + "\"");
      }
      masterDetailMetaData = (MasterDetailMetaData) map.get(detailListId);
      if (masterDetailMetaData == null) {
        throw new SDOException("Не найден мастер-деталь для мастера \"" + masterListId + "\" детали \"" + detailListId + "\"");
      }
    }
    return masterDetailMetaData;
  }

  /**
   * Re-applies the stored master, which rebuilds filter and parameters from the master's current
   * property values and refreshes.
   */
  public void refreshMaster() {
    setMaster(masterListId, masterObject);
  }

  /**
   * Установка мастер-данных
   *
   * @param masterListId id листа-мастера
   * @param masterObject значение
   */
  public void setMaster(Object masterListId, Object masterObject) {
    getExecutionLock().lock();
    try {
      // Detaches the handler from the previous master first; otherwise changes on an old master
      // would keep reloading this list.
      if (this.masterObject != null) {
        ((Entity)this.masterObject).removePropertyChangeListener(masterPropertyChangeHandler);
      }
      this.masterObject = masterObject;
      this.masterListId = masterListId;
      masterFilter = null;
      masterParams.clear();
      masterDetail = getMasterDetailMetaData(masterListId, getId());
      // A handler is attached only when both link metadata and a master object exist.
      if (masterDetail != null && masterObject != null) {
        masterPropertyChangeHandler = new MasterPropertyChangeHandler(masterDetail);
        ((Entity)masterObject).addPropertyChangeListener(masterPropertyChangeHandler);
      }
      // Without a master list id, the master filter is null and masterParams stays empty, so
      // getFilter returns only the inherited filter.
      if (masterListId == null) {
        masterFilter = null;
      } else if (masterObject != null) {
        List links = masterDetail.getLinks();
        ArrayList fieldNames = new ArrayList();
        ArrayList masterValues = new ArrayList();
        for (int i = 0; i < links.size(); i++) {
          MasterDetailMetaData md = (MasterDetailMetaData) links.get(i);
          Object masterValue = ((Entity)masterObject).getPropertyValue(md.getMaster());

          // A link with a parameter index stores the master value in masterParams at that slot,
          // padding with nulls. Example: indexes 2 then 0 give [null, null, v1] and then [v2,
          // null, v1].
          if (md.getParamIndex() >= 0) {
            while (md.getParamIndex() >= masterParams.size()) {
              masterParams.add(null);
            }
            masterParams.set(md.getParamIndex(), masterValue);
          } else if (md.getDetail() != null) {
            fieldNames.add(md.getDetail());
            masterValues.add(masterValue);
          }
        }
        // The equality filter is built only when at least one link names a detail field. Example:
        // detail "ORDER_ID" linked to master "ID" gives EqualFilter(["ORDER_ID"], [master.ID]).
        if (fieldNames.size() > 0) masterFilter = new EqualFilter((String[]) fieldNames.toArray(new String[fieldNames.size()]), masterValues.toArray());
      } else {
        // деталь - отключаем
        List links = masterDetail.getLinks();
        // A master list id with no master object nulls every indexed parameter and sets an
        // EmptyFilter in place of the equality filter.
        for (int i = 0; i < links.size(); i++) {
          MasterDetailMetaData md = (MasterDetailMetaData) links.get(i);
          Object masterValue = null;

          if (md.getParamIndex() >= 0) {
            while (md.getParamIndex() >= masterParams.size()) {
              masterParams.add(null);
            }
            masterParams.set(md.getParamIndex(), masterValue);
          }
        }
        masterFilter = new EmptyFilter();
      }
    } finally {
      getExecutionLock().unlock();
    }

    // Reloads after the lock is released, including when only the master was cleared.
    refresh();
  }

  public void addDetail(SDOListModel listModel) {
    // Adding a model already present does nothing and causes no refresh; only a real change
    // reloads the list.
    if (!details.contains(listModel)) {
      Lock lock = getExecutionLock();
      lock.lock();
      try {
        details.add(listModel);
      } finally {
        lock.unlock();
      }
      refresh();
    }
  }

  public void removeDetail(SDOListModel listModel) {
    if (details.contains(listModel)) {
      Lock lock = getExecutionLock();
      lock.lock();
      try {
        details.remove(listModel);
      } finally {
        lock.unlock();
      }
      refresh();
    }
  }

  /**
   * Установка фильтра суженной коллекции
   */
  public void setNarrowFilter(Filter filter) {
    // Only stores the filter; nothing is refreshed, and getFilter does not include it.
    Lock lock = getExecutionLock();
    lock.lock();
    try {
      narrowFilter = filter;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Получение фильтра суженной коллекции
   */
  public Filter getNarrowFilter() {
    return narrowFilter;
  }

  public SDOListModel[] getDetails() {
    // Returns a new array, so callers cannot change the internal details list through it.
    return details.toArray(new SDOListModel[details.size()]);
  }

  public Object[] getMasterParams() {
    // Slots never set by a link stay null in the returned copy.
    return masterParams.toArray();
  }

  /**
   * возвращает результирующий фильтр
   */
  public Filter getFilter() {
    // Example: an inherited filter F and a master filter M give MultiFilter [F, M]; if either one
    // is null, the other is returned unchanged.
    Filter filter = super.getFilter();
    if (masterFilter == null) {
      return filter;
    } else {
      if (filter == null) {
        return masterFilter;
      } else {
        MultiFilter newFilter = new MultiFilter();
        newFilter.addFilter(filter);
        newFilter.addFilter(masterFilter);
        return newFilter;
      }
    }
  }

  public boolean isRecursion() {
    return isRecursion;
  }

  public void setRecursion(boolean isRecursion) {
    // The flag is only stored here, and copyListParameters passes it on to another list.
    this.isRecursion = isRecursion;
  }

  /**
   * Определение встроенных объектов
   */
  protected void defineEmbededFields() {
    // Scans the links in which this list is the master; each link that names an embedded field
    // maps that field to the detail list id.
    HashMap detailMap = getSession().getSessionMetaData().getMasterDetailMapping().getMapping(getId());
    if (detailMap != null) {
      Iterator it = detailMap.entrySet().iterator();
      while(it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        Object detailListId = entry.getKey();
        MasterDetailMetaData masterDetailMetaData = (MasterDetailMetaData) entry.getValue();
        String embededField = masterDetailMetaData.getEmbededField();
        if (embededField != null) {
          embededFields.put(embededField, detailListId);
        }
      }
    }
  }

  /**
   * Определение ссылочных полей
   */
  protected void defineReferenceFields() {
    // Same scheme as defineEmbededFields, applied to the reference mapping of this list's id.
    HashMap referenceMap = getSession().getSessionMetaData().getReferenceMapping().getMapping(getId());
    if (referenceMap != null) {
      Iterator it = referenceMap.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry)it.next();
        Object referenceListId = entry.getKey();
        ReferenceMetaData referenceMetaData = (ReferenceMetaData)entry.getValue();
        String referenceField = referenceMetaData.getReferenceField();
        if (referenceField != null) {
          referenceFields.put(referenceField, referenceListId);
        }
      }
    }
  }

  /**
   * For each embedded field, a list model for the detail id is obtained from the session for this
   * row. It is bound to this list and the row as master, with logging off, and then stored in the
   * row's field.
   */
  protected void installEmbededFields(Object element) {
    if (element instanceof Entity) {
      Entity entity = (Entity) element;
      Iterator iter = embededFields.keySet().iterator();
      while (iter.hasNext()) {
        String embededField = (String) iter.next();
        Object detailListId = embededFields.get(embededField);
        XMLListModel detailListModel = getSession().getListModel(detailListId);
        detailListModel.setMaster(getId(), entity);
        detailListModel.setLogging(false);
        entity.setPropertyValue(embededField, detailListModel);
      }
    }
  }

  /**
   * Unlike embedded fields, reference models come from the per-list cache, so all rows share them.
   */
  protected void installReferences(Object element) {
    if (element instanceof Entity) {
      Entity entity = (Entity)element;
      Iterator iter = referenceFields.keySet().iterator();
      while (iter.hasNext()) {
        String referenceField = (String)iter.next();
        Object referenceListId = referenceFields.get(referenceField);
        XMLListModel referencelListModel = getReferenceListModel(referenceListId);
        referencelListModel.setLogging(false);
        entity.setPropertyValue(referenceField, referencelListModel);
      }
    }
  }

  /**
   * Clears only the reference fields; embedded detail models stay on the entity.
   */
  protected void uninstallReferences(Object element) {
    if (element instanceof Entity) {
      Entity entity = (Entity)element;
      Iterator iter = referenceFields.keySet().iterator();
      while (iter.hasNext()) {
        String referenceField = (String)iter.next();
        entity.setPropertyValue(referenceField, null);
      }
    }
  }

  protected XMLListModel getReferenceListModel(Object listId) {
    // containsKey rather than a null check, so whatever the session returns is cached once, even a
    // null.
    if (!referenceListModels.containsKey(listId)) {
      referenceListModels.put(listId, getSession().getListModel(listId));
    }
    return (XMLListModel)referenceListModels.get(listId);
  }

  protected void beforeInsert(int index, Object element) {
    // The parent hook runs first, then embedded detail models are installed, then the reference
    // models.
    super.beforeInsert(index, element);
    installEmbededFields(element);
    installReferences(element);
  }

  protected void beforeDelete(int index, Object element) {
    super.beforeDelete(index, element);
    // Reference fields are cleared on the row currently stored at the index before it is removed.
    uninstallReferences(get(index));
  }

  /**
   * Копирование параметров запроса
   * @param destinationList результирующий лист
   */
  public void copyListParameters(MasterDetailListModel destinationList) {
    // Query clauses and sorting are copied first, then the filter and the details; addDetail
    // refreshes the destination once for each detail it adds.
    destinationList.setWhereClause(getWhereClause());
    destinationList.setWhereClauseParams(getWhereClauseParams());
    destinationList.setWhereClauseParamTypes(getWhereClauseParamTypes());
    destinationList.setOrderClause(getOrderClause());
    destinationList.setSortParam(getSortParam());
    destinationList.sort(getSortedFields(), getDirections(), getNullParams());
    // getFilter returns the combined filter, so this list's master condition becomes part of the
    // destination's own filter.
    destinationList.setFilter(getFilter());
    destinationList.setRecursion(isRecursion());

    // Детали
    SDOListModel[] details = getDetails();
    for (int j = 0; j < details.length; j++) {
      destinationList.addDetail(details[j]);
    }

    // Set last, and only stored, so it triggers no reload in the destination.
    destinationList.setNarrowFilter(getNarrowFilter());
  }

  private AttributeMetaData[] getPrimaryAttributes(EntityMetaData entityMetaData) {
    ArrayList<AttributeMetaData> primaryAttributes = new ArrayList<AttributeMetaData>();
    AttributeMetaDataList attributes = entityMetaData.getAttributes();
    Iterator<AttributeMetaData> iter = attributes.iterator();
    AttributeMetaData attributeMetaData;
    while(iter.hasNext()) {
      attributeMetaData = iter.next();
      // An attribute counts as primary only when getId() equals Boolean.TRUE; null or FALSE are
      // skipped, and the result keeps the attribute list's order.
      if (Boolean.TRUE.equals(attributeMetaData.getId())) {
        primaryAttributes.add(attributeMetaData);
      }
    }
    return primaryAttributes.toArray(new AttributeMetaData[primaryAttributes.size()]);
  }

  private boolean isAttributesEqual(AttributeMetaData[] attributes1, AttributeMetaData[] attributes2) {
    // Compares positions pairwise by class name only; attribute names may differ. Arrays of
    // different length are never equal.
    boolean isEqual = attributes1.length == attributes2.length;
    for (int i = 0; i < attributes1.length && isEqual; i++) {
      AttributeMetaData attribute1 = attributes1[i];
      AttributeMetaData attribute2 = attributes2[i];
      isEqual = attribute1.getClassName().equals(attribute2.getClassName());
    }
    return isEqual;
  }

  /**
   * Returns null for a null entity. The entity's own metadata is used, or else its class mapping,
   * and SDOException is thrown if neither exists.
   */
  public SDOListModel narrow(Entity entity) {
    Filter findFilter = null;
    if (entity == null) {
      return null;
    }
    EntityMetaData entityMetaData = entity.getMetaData();
    if (entityMetaData == null) {
      entityMetaData = getSession().getSessionMetaData().getEntityMapping().getMapping(entity.getClass());
    }
    if (entityMetaData == null) {
      throw new SDOException("Не найден entity mapping для " + entity.getClass().getName());
    }
    AttributeMetaData[] primaryAttributes = getPrimaryAttributes(entityMetaData);
    EntityMetaData sourceEntityMetaData = getSession().getSessionMetaData().getEntityMapping().getMapping(getId());
    AttributeMetaData[] sourcePrimaryAttributes = getPrimaryAttributes(sourceEntityMetaData);

    // If the entity has no primary attributes, or its key types do not line up with this list's
    // key types, the result uses an EmptyFilter.
    if (primaryAttributes.length == 0 || !isAttributesEqual(sourcePrimaryAttributes, primaryAttributes)) {
      findFilter = new EmptyFilter();
    } else {
      String[] fieldNames = new String[primaryAttributes.length];
      Object[] values = new Object[primaryAttributes.length];
      for (int i = 0; i < primaryAttributes.length; i++) {
        // The field names come from this list's key, and the values from the entity's key at the
        // same position. Example: list key ID and entity key CODE give EqualFilter(["ID"],
        // [entity.CODE]).
        fieldNames[i] = sourcePrimaryAttributes[i].getName();
        values[i] = entity.getPropertyValue(primaryAttributes[i].getName());
      }
      findFilter = new EqualFilter(fieldNames, values);
    }
    return narrow(findFilter);
  }

  /**
   * Создание суженного листа
   */
  public SDOListModel narrow(Filter findFilter) {
    // A list model with the same id is taken from the session, given this list's parameters and
    // the same master, and then its filter is extended.
    XMLListModel listModel = getSession().getListModel(getId());
    listModel.setThreaded(false);
    copyListParameters(listModel);
    listModel.setMaster(masterListId, masterObject);

    // Переделываем фильтр
    Filter filter = listModel.getFilter();
    Filter newFilter = null;

    // A null findFilter leaves the copied filter as it is, while a null copied filter is replaced
    // by findFilter alone.
    if (filter == null) {
      newFilter = findFilter;
    } else if (findFilter == null) {
      newFilter = filter;
    } else {
      newFilter = new MultiFilter();
      newFilter.addFilter(filter);
      newFilter.addFilter(findFilter);
    }

    listModel.setFilter(newFilter);

    return listModel;
  }

}
