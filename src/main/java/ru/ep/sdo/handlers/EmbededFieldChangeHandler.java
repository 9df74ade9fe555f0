/*
 * Property change listener that keeps three properties of an Entity bean in step: an id property,
 * an object property, and an embedded list whose first element is the object. A change to the id
 * property hooks a one-shot listener on the embedded list, which copies element 0 into the object
 * property on the list's next change. A change to the list property copies element 0 at once. A
 * change to the object property writes the object's inner id back into the id property. The update
 * flag mutes the listener while updateField writes the object property.
 */
package ru.ep.sdo.handlers;

import com.jgoodies.binding.beans.BeanUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.list.XMLListModel;

public class EmbededFieldChangeHandler implements PropertyChangeListener {
    private final String propertyNameFieldId;
    private final String propertyNameField;
    private final String propertyNameIdInField;
    private final String propertyNameList;

    public EmbededFieldChangeHandler(String propertyNameFieldId, String propertyNameField, String propertyNameIdInField, String propertyNameList) {
        this.propertyNameFieldId = propertyNameFieldId;
        this.propertyNameField = propertyNameField;
        this.propertyNameIdInField = propertyNameIdInField;
        this.propertyNameList = propertyNameList;
    }

    /**
     * True only while updateField runs. propertyChange returns early while it is set, so an
     * object-property event raised by that write does not reach the id-writing branch.
     */
    private boolean update = false;

    public void propertyChange(PropertyChangeEvent evt) {
        if (update) return;
        // Event names are compared in the order id, list, object. Events for any other property
        // are ignored.
        if (propertyNameFieldId.equals(evt.getPropertyName())) {
            installListener(evt.getSource());
        } else if (propertyNameList.equals(evt.getPropertyName())) {
            updateField(evt.getSource());
        } else if (propertyNameField.equals(evt.getPropertyName())) {
            try {
                // Sets the id property to the inner id of the current object, or to null when the
                // object is null. Reflection failures are rethrown through
                // SDOException.createException.
                BeanUtils.setValue(evt.getSource(), BeanUtils.getPropertyDescriptor(evt.getSource().getClass(), propertyNameFieldId), getFieldId(evt.getSource()));
            } catch (Exception e) {
                throw SDOException.createException(e);
            }
        }
    }

    private void installListener(Object source) {
        // The source is cast to Entity, so this listener only works on Entity beans. When there is
        // no embedded list, nothing is hooked. Each id change adds another one-shot listener.
        XMLListModel listModel = ((Entity) source).getEmbededField(propertyNameList);
        if (listModel != null) {
            listModel.addChangeListener(new ListDataChangeHandler(source));
        }
    }

    private Object getField(Object source) {
        XMLListModel listModel = ((Entity) source).getEmbededField(propertyNameList);
        Object field = null;
        // A missing or empty list yields null, which clears the object property. Otherwise the
        // first element is taken, and any others are ignored.
        if (listModel != null && listModel.getSize() > 0) {
            field = listModel.getElementAt(0);
        }
        return field;
    }

    private Object getFieldId(Object source) {
        try {
            Object field = BeanUtils.getValue(source, BeanUtils.getPropertyDescriptor(source.getClass(), propertyNameField));
            if (field == null) return null;

            return BeanUtils.getValue(field, BeanUtils.getPropertyDescriptor(field.getClass(), propertyNameIdInField));
        } catch (Exception e) {
            throw SDOException.createException(e);
        }
    }

    private void updateField(Object source) {
        // The flag is raised before the write and reset in finally, so a failing write cannot
        // leave the listener muted.
        update = true;
        try {
            BeanUtils.setValue(source,
                    BeanUtils.getPropertyDescriptor(source.getClass(), propertyNameField),
                    getField(source));
        } catch (Exception ex) {
            throw SDOException.createException(ex);
        } finally {
            update = false;
        }

    }

    /**
     * One-shot listener bound to a single source bean. On the first change of the list it
     * refreshes that bean's object property and then unregisters itself.
     */
    private class ListDataChangeHandler implements ChangeListener {

        private final Object source;

        public ListDataChangeHandler(Object source) {
            this.source = source;
        }

        public void stateChanged(ChangeEvent e) {
            // The refresh runs before the removal. If updateField throws, the removal is skipped
            // and the listener stays registered.
            updateField(source);
            ((XMLListModel)e.getSource()).removeChangeListener(this);
        }
    }
}
