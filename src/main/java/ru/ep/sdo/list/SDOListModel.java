/*
 * Turns a paging array list into a tracked list of entities: every add, remove, clear and
 * removeRange passes through before/after hooks that bind entity metadata, run the session's
 * entity handlers for the element class and, while logging is on, record the change in the
 * session's change summary. Each inserted entity gets the model's property-change listener, which
 * turns property changes into update records and contents-changed list events for one row. Logging
 * is switched off while rows are loaded or refreshed, so fetched data is not recorded as inserts.
 * Key lookups go to a replaceable finder, by default a StrictListModelFinder.
 */
package ru.ep.sdo.list;

import com.jgoodies.binding.extras.Fetchable;
import com.jgoodies.binding.extras.event.ListDataPropertyEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import ru.ep.sdo.ChangeSummary;
import ru.ep.sdo.Entity;
import ru.ep.sdo.Finder;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.Session;
import ru.ep.sdo.common.EntityComparator;
import ru.ep.sdo.common.EntityHandler;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.def.EntityMetaData;

/**
 * Класс модели данных, привязанной к определенному запросу
 *
 */
abstract public class SDOListModel extends PagingArrayListModel implements Finder {
    /**
     * When false, insert, delete and update are not registered in the change summary and rowCount
     * is left unchanged.
     */
    private boolean isLogging;
    private ChangeSummary changeSummary;
    private Class elementClass;
    private final PropertyChangeListener entityChangeListener;
    private Object id;

    private final Session session;
    private Finder finder;

    /**
     * Gives a hash code that stays the same while rows are added or removed, matching the
     * identity-only equals below.
     */
    private final Object hashObject = new Object();

    /**
     * Loaded once for the element class in effect at first use, so setElementClass must come
     * before the first insert or delete.
     */
    private List<EntityHandler<?>> entityHandlers;

    protected class EntityChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            // indexOf compares by identity and gives -1 for a source not in the list; that -1 is
            // passed on unchanged to onUpdate and to the event.
            int index = indexOf(evt.getSource());
            onUpdate(index, evt.getSource(), evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
            // The event names the changed property and covers a single row, index to index.
            ListDataEvent e = new ListDataPropertyEvent(SDOListModel.this, ListDataEvent.CONTENTS_CHANGED, index, index, evt.getPropertyName());
            fireContentsChanged(e);
        }
    }

    /**
     * Constructs a SDOListModel to be used within the scope of the given
     * session.
     *
     * @param session the session context
     */
    public SDOListModel(Session session) {
        this(session, null);
    }

    /**
     * The session is stored first because setChangeSummary reads from it, and the listener is
     * created before any row can be inserted, since insert attaches it.
     */
    public SDOListModel(Session session, Object id) {
        this.session = session;
        setId(id);
        setChangeSummary(session.getChangeSummary());
        entityChangeListener = createEntityChangeListener();
        setLogging(true);
        setFinder(new StrictListModelFinder(this, new EntityComparator()));
    }

    /**
     * Builds no event of its own; the caller's event goes to every registered listener in array
     * order.
     */
    protected void fireContentsChanged(ListDataEvent e) {
        if (e == null)
            throw new IllegalArgumentException("Event object must be not null");
        ListDataListener[] listeners = getListDataListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].contentsChanged(e);
        }
    }

    protected PropertyChangeListener createEntityChangeListener() {
        return new EntityChangeListener();
    }

    /**
     * Answers this model's observed ChangeSummary.
     *
     */
    public ChangeSummary getChangeSummary() {
        return changeSummary;
    }

    public void setChangeSummary(ChangeSummary changeSummary) {
        this.changeSummary = changeSummary;
    }

    /**
     * Возвращает класс объекта, присоединенного к модели.
     */
    public Class getElementClass() {
        return elementClass;
    }

    public void setElementClass(Class elementClass) {
        this.elementClass = elementClass;
    }

    public boolean isLogging() {
        return isLogging;
    }

    public void setLogging(boolean isLogging) {
        this.isLogging = isLogging;
    }

    private List<EntityHandler<?>> getEntityHandlers() {
        if (entityHandlers == null) {
            entityHandlers = getSession().getEntityHandlers(elementClass);
        }
        return entityHandlers;
    }

    /**
     * Metadata is bound before the handlers run, so handlers already see it.
     */
    protected void beforeInsert(int index, Object element) {
        bindDefinition(element);
        for (EntityHandler handler : getEntityHandlers()) {
            handler.beforeInsert(index, element);
        }
    }

    /**
     * Runs after the element is in the list: it attaches the listener and registers the insert
     * before the handlers' afterInsert.
     */
    protected void afterInsert(int index, Object element) {
        insert(element, index);
        for (EntityHandler handler : getEntityHandlers()) {
            handler.afterInsert(index, element);
        }
    }

    protected void onUpdate(int index, Object element, String name, Object oldValue, Object newValue) {
        update(element, name, oldValue, newValue);
        for (EntityHandler handler : getEntityHandlers()) {
            handler.onUpdate(index, element, name, oldValue, newValue);
        }
    }

    protected void beforeDelete(int index, Object o) {
        for (EntityHandler handler : getEntityHandlers()) {
            handler.beforeDelete(index, o);
        }
    }

    protected void afterDelete(int index, Object o) {
        delete(o, index);
        for (EntityHandler handler : getEntityHandlers()) {
            handler.afterDelete(index, o);
        }
    }

    @Override
    public void add(int index, Object element) {
        beforeInsert(index, element);
        super.add(index, element);
        afterInsert(index, element);
    }

    @Override
    public boolean add(Object o) {
        int index = size();
        beforeInsert(index, o);
        boolean isAdd = super.add(o);
        afterInsert(index, o);
        return isAdd;
    }

    @Override
    public boolean addAll(Collection c) {
        // The before hooks get the positions the elements will take: with size 3 and two new
        // elements, indices 3 and 4; index is then reset so the after hooks get the same
        // positions.
        int index = size();
        for (Object element : c) {
            beforeInsert(index, element);
            index++;
        }
        index = size();
        boolean isAdd = super.addAll(c);
        for (Object element : c) {
            afterInsert(index, element);
            index++;
        }
        return isAdd;
    }

    @Override
    public boolean addAll(int index, Collection c) {
        int i = index;
        for (Object element : c) {
            beforeInsert(i, element);
            i++;
        }
        i = index;
        boolean isAdd = super.addAll(index, c);
        for (Object element : c) {
            afterInsert(i, element);
            i++;
        }
        return isAdd;
    }

    @Override
    public void clear() {
        Object[] list = toArray();
        int l = list == null ? 0 : list.length;
        // Hooks run from the last index down to 0: with three elements, beforeDelete at 2, 1, 0,
        // then afterDelete in the same order.
        for (int i = l - 1; i >= 0; i--)
            beforeDelete(i, list[i]);
        super.clear();
        for (int i = l - 1; i >= 0; i--)
            afterDelete(i, list[i]);
    }

    @Override
    public boolean removeIf(Predicate filter) {
        boolean removed = false;
        // Walks backwards so a removal does not shift elements not yet tested; each removal goes
        // through remove(int) and its hooks.
        for (int index = size() - 1; index >= 0; index--) {
            if (filter.test(get(index))) {
                remove(index);
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public Object remove(int index) {
        Object element = get(index);
        beforeDelete(index, element);
        super.remove(index);
        afterDelete(index, element);
        return element;
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        // Elements are copied before super removes them because afterDelete still needs them; with
        // fromIndex 2 and toIndex 5 the hooks get indices 4, 3, 2.
        Object[] list = new Object[toIndex - fromIndex];
        for (int i = fromIndex; i < toIndex; i++)
            list[i - fromIndex] = get(i);
        for (int i = list.length - 1; i >= 0; i--)
            beforeDelete(i + fromIndex, list[i]);
        super.removeRange(fromIndex, toIndex);
        for (int i = list.length - 1; i >= 0; i--)
            afterDelete(i + fromIndex, list[i]);
    }

    /**
     * Only moves the listener from the old element to the new one; no hooks run and nothing is
     * recorded in the change summary.
     */
    @Override
    public Object set(int index, Object element) {
        ((Entity) get(index)).removePropertyChangeListener(entityChangeListener);
        ((Entity) element).addPropertyChangeListener(entityChangeListener);
        return super.set(index, element);
    }

    // хэш-код не зависит от содержимого списка
    @Override
    public int hashCode() {
        return hashObject.hashCode();
    }

    // модель равна только самой себе
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        return false;
    }

    /**
     * Связывает определение с сущностью
     */
    protected void bindDefinition(Object o) {
        // Non-entity objects are left unchanged.
        if (o instanceof Entity) {
            Entity entity = (Entity) o;
            EntityMetaData em = getSession().getSessionMetaData().getEntityMapping().getMapping(entity.getClass());
            entity.setMetaData(em);
        }
    }

    // устанавливает первый обработчик изменений в сущности
    private void setFirstPropertyChangeListener(Entity entity) {
        // All existing listeners are removed and re-added after the model's one, so the model's
        // listener comes first in registration order.
        PropertyChangeListener[] listeners = entity.getPropertyChangeListeners();
        for (int i = 0; i < listeners.length; i++)
            entity.removePropertyChangeListener(listeners[i]);
        entity.addPropertyChangeListener(entityChangeListener);
        for (int i = 0; i < listeners.length; i++)
            entity.addPropertyChangeListener(listeners[i]);
    }

    // удаление записи
    private void delete(Object o, int index) {
        ((Entity) o).removePropertyChangeListener(entityChangeListener);
        // rowCount is reduced only when logging is on and a row count has been taken.
        if (isLogging()) {
            changeSummary.registerEntity((Entity) o, this, Entity.STATUS_DELETED, index);
            if (isRowCountPerformed) rowCount--;
        }

    }

    // вставка записи
    private void insert(Object o, int index) {
        setFirstPropertyChangeListener((Entity) o);
        ((Entity) o).setState(Entity.STATE_READY);

        // As in delete, recording and the rowCount change happen only with logging on.
        if (isLogging()) {
            changeSummary.registerEntity((Entity) o, this, Entity.STATUS_INSERTED, index);
            if (isRowCountPerformed) rowCount++;
        }
    }

    // обновление записи
    private void update(Object o, String name, Object oldValue, Object newValue) {
        if (isLogging) {
            // The index is looked up by identity when the change happens.
            changeSummary.registerEntity((Entity) o, this, Entity.STATUS_UPDATED, indexOf(o), name, oldValue, newValue);
        }
    }

    // добавить элементы в список
    @Override
    protected void addObjects(List list) {
        // Loaded rows must not count as inserts, so logging is off during the load and the earlier
        // value is restored afterwards.
        boolean old = isLogging();
        setLogging(false);
        super.addObjects(list);
        setLogging(old);
    }

    
    /**
     * Возвращает идентификатор запроса
     *
     */
    public Object getId() {
        return id;
    }

    /**
     * Устанавливает идентификатор запроса
     *
     */
    public void setId(Object id) {
        this.id = id;
    }

    @Override
    public void refresh() {
        // finally restores the flag even if the refresh throws.
        boolean old = isLogging();
        setLogging(false);
        try {
            super.refresh();
        } finally {
            setLogging(old);
        }
    }

    // определяет индекс элемента в списке
    public int indexOf(Object elem) {
        // Compares by reference, not equals, so an equal but distinct entity is not found.
        if (elem == null)
            for (int i = 0; i < size(); i++) {
                if (get(i) == null)
                    return i;

            }
        else
            for (int i = 0; i < size(); i++) {
                if (elem == get(i))
                    return i;

            }
        return -1;
    }


    public Session getSession() {
        return session;
    }


    @Override
    public Object find(Object key) {
        // A null finder, as after setFinder(null), makes find fail instead of searching.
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

    /**
     * Возвращает список в виде строки XML
     */
    public String getXML() {
        // выгружаем все строки (в текущем потоке, чтобы XML содержал их все)
        if (this instanceof Fetchable) {
            ((Fetchable) this).fetchAllImmediate();
        } else {
            fetchAll();
        }
        // Every element must be an Entity, or storing into the Entity array fails.
        return Utils.convertEntitiesToXml((Entity[]) toArray(new Entity[size()]));
    }

    /**
     * Возвращает список в виде List соответствующего содержимому списка объектов.
     * @param <E> тип возвращаемого значения
     */
    public <E> List<E> asList() {
        // Returns this same list with an unchecked element type; a wrong E only fails as a
        // ClassCastException when an element is used.
        return this;
    }

    /**
     * Возвращает список в виде List соответствующего содержимому списка объектов.
     * @param <E> тип возвращаемого значения
     */
    public <E> List<E> asList(Class<E> tClass) {
        return this;
    }

    /**
     * tClass is ignored; the stream covers the whole list as it is.
     */
    public <E> Stream<E> stream(Class<E> tClass){
        return stream();
    }
} // класс SDOListModel
