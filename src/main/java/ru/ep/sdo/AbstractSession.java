package ru.ep.sdo;

import com.jgoodies.binding.beans.Model;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.ep.sdo.common.EntityHandler;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.def.MetaData;
import ru.ep.sdo.def.MetaDataProcessor;
import ru.ep.sdo.handlers.builders.FieldHandlerBuilderProvider;

/**
 * Represents access layer to data sources. Uses
 * {@link FieldHandlerBuilderProvider} for creating builders of field handlers used when working with data.
 * 
 * 
 */
public abstract class AbstractSession extends Model implements Session {

    /**
     * Data has been changed that's why session may be dirty.
     */

    private boolean isDirty = false;
    /**
     * Changes(list of changed objects)
     */
    private ChangeSummary changeSummary = new ChangeSummary();
    /**
     * Monitor showing ongoing execution progress.
     */
    protected volatile ProgressMonitor progressMonitor = new DummyProgressMonitor();

    /**
     * Factory for field handler builder
     */
    private FieldHandlerBuilderProvider fieldHandlerBuilderProvider = new FieldHandlerBuilderProvider();
    /** Entity handlers */
    private Map<Class<?>, java.util.List<EntityHandler<?>>> entityHandlers = new HashMap<Class<?>, java.util.List<EntityHandler<?>>>();
    /** Session listeners */
    private java.util.List<SessionListener> sessionListeners = new ArrayList<SessionListener>();
    /**
     * Registered processors
     */
    private Map<Class<? extends MetaData>, MetaDataProcessor<? extends MetaData, ?>> processors= new HashMap<Class<? extends MetaData>, MetaDataProcessor<? extends MetaData, ?>>();
    /**
     * User with current connection
     */
    private String currentUser;

    /**
     * @see ru.ep.sdo.Session#loadMapping(java.io.Reader)
     */
    public void loadMapping(Reader mappingSource) {
        // The parsed mapping goes to the overload that takes the parsed form, so the Reader and
        // InputStream variants behave the same.
        loadMapping(Utils.parse(mappingSource));
    }

    /**
     * @see ru.ep.sdo.Session#loadMapping(java.io.InputStream)
     */
    public void loadMapping(InputStream mappingSource) {
        loadMapping(Utils.parse(mappingSource));
    }

    /**
     * @return Returns the isDirty.
     */
    public boolean isDirty() {
        return isDirty;
    }

    /**
     * @param isDirty The isDirty to set.
     */
    public void setDirty(boolean isDirty) {
        boolean oldValue = this.isDirty;
        this.isDirty = isDirty;
        // Bound property "dirty", so listeners bound through the JGoodies Model are told of each
        // change.
        firePropertyChange(PROPERTYNAME_DIRTY, oldValue, isDirty);
    }

    /**
     * Retrieves progress monitor object.
     *
     * @see ru.ep.sdo.Session#getProgressMonitor()
     */

    public ProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    /**
     * Sets progress monitor for long running operations.
     *
     * @see ru.ep.sdo.Session#setProgressMonitor(ProgressMonitor)
     */

    public void setProgressMonitor(ProgressMonitor progressMonitor) {
        // A null monitor is replaced with a no-op one, so callers never need to check it for null.
        // The field is volatile so executor threads see the latest monitor.
        if (progressMonitor == null)
            progressMonitor = new DummyProgressMonitor();
        this.progressMonitor = progressMonitor;
    }

    public ChangeSummary getChangeSummary() {
        return changeSummary;
    }

    public void save() throws SDOException {
        // getChangedObjects() merges and prunes the history first, so only the remaining changes
        // are validated.
        java.util.ArrayList<ChangeObject> changedObjects = changeSummary.getChangedObjects();
        for (ChangeObject changeObject : changedObjects) {
            Entity entity = changeObject.getEntity();

            // Entities marked "delete" are not validated, since they will not be written back.
            if (!Entity.STATUS_DELETED.equals(entity.getDmlStatus())) {
                entity.validate();
            }
        }
    }

    /**
     * Subclasses can set their own default object.
     *
     * @return factory for data builder.
     */
    public FieldHandlerBuilderProvider getFieldHandlerBuilderProvider() {
        return fieldHandlerBuilderProvider;
    }

    /**
     * Allows callers set their own field handler builder factories.
     *
     * @param builderProvider
     */
    public void setFieldHandlerBuilderProvider(FieldHandlerBuilderProvider builderProvider) {
        fieldHandlerBuilderProvider = builderProvider;
    }

    /**
     * Add handler for entity class.
     *
     * @param handler
     */
    public void addEntityHandler(EntityHandler<?> handler) {
        // Handlers are stored under the exact class returned by targetClass(). The same handler
        // added twice is kept twice.
        java.util.List<EntityHandler<?>> handlers = entityHandlers.get(handler.targetClass());

        if (handlers == null) {
            handlers = new java.util.ArrayList<EntityHandler<?>>();
            entityHandlers.put(handler.targetClass(), handlers);
        }

        handlers.add(handler);
    }

    public void removeEntityHandler(EntityHandler<?> handler) {
        java.util.List<EntityHandler<?>> handlers = entityHandlers.get(handler.targetClass());

        // An emptied list stays in the map. Removing a handler that was never added does nothing.
        if (handlers != null)
            handlers.remove(handler);
    }

    /**
     * Returns all registered entity handlers.
     *
     * @return Returns the entityHandlers.
     */
    public java.util.List<EntityHandler<?>> getEntityHandlers() {
        // Returns a new list, so changing it does not change the registered handlers. The order
        // follows HashMap iteration, not registration order.
        java.util.ArrayList<EntityHandler<?>> result = new java.util.ArrayList<EntityHandler<?>>();

        for (java.util.List<EntityHandler<?>> classHandlers : entityHandlers.values())
            result.addAll(classHandlers);

        return result;
    }

    public java.util.List<EntityHandler<?>> getEntityHandlers(Class<?> targetClass) {
        java.util.ArrayList<EntityHandler<?>> result = new java.util.ArrayList<EntityHandler<?>>();

        // Includes handlers registered for targetClass itself and for any superclass or interface
        // of it. A handler registered for Object therefore matches every class.
        for (Map.Entry<Class<?>, java.util.List<EntityHandler<?>>> entry : entityHandlers.entrySet()) {
            if (entry.getKey().isAssignableFrom(targetClass))
                result.addAll(entry.getValue());
        }

        return result;
    }

    /**
     * Class representing simplest implementation of
     * {@link ProgressMonitor} interface (does nothing at all).
     */

    private static class DummyProgressMonitor implements ProgressMonitor {

        public void begin() {
        }

        public void end() {
        }

        public void setProgress(String note, int progress) {
        }

    }

    /**
     * @see ru.ep.sdo.Session#addSessionListener(ru.ep.sdo.SessionListener)
     */

    public void addSessionListener(SessionListener listener) {
        sessionListeners.add(listener);
    }

    /**
     * @see ru.ep.sdo.Session#removeSessionListener(ru.ep.sdo.SessionListener)
     */

    public void removeSessionListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    /**
     * Notifies all listener about commit phase completing.
     */

    protected void fireAfterCommit() {
        // Listeners are called in registration order on the calling thread. Adding or removing a
        // listener from inside a callback makes the ArrayList iterator throw
        // ConcurrentModificationException.
        for (SessionListener l : sessionListeners) {
            l.onAfterCommit();
        }
    }

    /**
     * Notifies all listener about rollback phase completing.
     */

    protected void fireAfterRollback() {
        for (SessionListener l : sessionListeners) {
            l.onAfterRollback();
        }
    }

    /**
     * @see ru.ep.sdo.Session#getProcessor(Class)
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends MetaData, S extends Session> MetaDataProcessor<T, S> getProcessor(Class<? extends T> metaDataClass) {
        // The cast goes through the raw type because the stored processor's type arguments cannot
        // be checked. The lookup is by exact class and returns null when nothing is registered.
        return (MetaDataProcessor<T, S>) (MetaDataProcessor) processors.get(metaDataClass);
    }

    /**
     * @see ru.ep.sdo.Session#setProcessor(Class, ru.ep.sdo.def.MetaDataProcessor)
     */
    public <T extends MetaData, S extends Session> void setProcessor(Class<? extends T> metaDataClass, MetaDataProcessor<T, S> processor) {
        processors.put(metaDataClass, processor);
    }

    /**
     * Returns the current user name, trimmed.
     */
    public String getCurrentUser() {
        // Null stays null. Any other value is trimmed on every read, while the stored value keeps
        // its whitespace.
        return currentUser != null ? currentUser.trim() : currentUser;
    }

    /**
     * sets current user
     */
    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

}
