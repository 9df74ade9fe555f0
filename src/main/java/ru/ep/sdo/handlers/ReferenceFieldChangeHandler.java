/*
 * Property change listener that keeps an id property and an object property of an Entity bean
 * consistent, where the object is looked up by id in a ListModel property. When the id or the list
 * changes, it scans the list for the element whose inner id equals the id and stores that element,
 * or null, in the object property. When the object changes, it copies the object's inner id into
 * the id property. The update flag mutes the listener while it writes the object property.
 */
package ru.ep.sdo.handlers;

import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.beans.BeanUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;

public class ReferenceFieldChangeHandler implements PropertyChangeListener {
    private final String propertyNameFieldId;
    private final String propertyNameField;
    private final String propertyNameIdInField;
    private final String propertyNameList;

    public ReferenceFieldChangeHandler(String propertyNameFieldId, String propertyNameField, String propertyNameIdInField, String propertyNameList) {
        this.propertyNameFieldId = propertyNameFieldId;
        this.propertyNameField = propertyNameField;
        this.propertyNameIdInField = propertyNameIdInField;
        this.propertyNameList = propertyNameList;
    }

    /**
     * True only while the lookup result is being written. Events raised by that write are then
     * ignored, so they cannot trigger the object-to-id branch.
     */
    private boolean update = false;

    public void propertyChange(PropertyChangeEvent evt) {
        if (update) return;
        // A new id and a replaced list both call for a fresh lookup, because either can change
        // which element matches.
        if (propertyNameFieldId.equals(evt.getPropertyName()) || propertyNameList.equals(evt.getPropertyName())) {
            update=true;
            try {
                BeanUtils.setValue(evt.getSource(),
                        BeanUtils.getPropertyDescriptor(evt.getSource().getClass(), propertyNameField),
                        getField(evt.getSource()));
            } catch (Exception e) {
                throw SDOException.createException(e);
            } finally {
                // Reset in finally, so a failed write does not leave the listener muted.
                update=false;
            }
        } else if (propertyNameField.equals(evt.getPropertyName())) {
            try {
                // This write is not muted, so an id event it raises goes through the lookup branch
                // above.
                BeanUtils.setValue(evt.getSource(), BeanUtils.getPropertyDescriptor(evt.getSource().getClass(), propertyNameFieldId), getFieldId(evt.getSource()));
            } catch (Exception e) {
                throw SDOException.createException(e);
            }
        }
    }

    private Object getField(Object source) {
        try {
            Object fieldId = BeanUtils.getValue(source, BeanUtils.getPropertyDescriptor(source.getClass(), propertyNameFieldId));
            // Casts the source to Entity and the property value to ListModel. A null list makes
            // the loop below run zero times.
            ListModel listModel = (ListModel) ((Entity) source).getPropertyValue(propertyNameList);
            Object field = null;
            // The first matching element wins. field is cleared after each miss, so a scan with no
            // match returns null. For example, with list inner ids [3, 7] and id 7, the second
            // element is returned.
            for (int i = 0; listModel != null && i < listModel.getSize(); i++) {
                field = listModel.getElementAt(i);
                Object idInField = BeanUtils.getValue(field, BeanUtils.getPropertyDescriptor(field.getClass(), propertyNameIdInField));
                if (BindingUtils.equals(fieldId, idInField)) break;
                field = null;
            }
            return field;
        } catch (Exception e) {
            throw SDOException.createException(e);
        }
    }

    private Object getFieldId(Object source) {
        try {
            Object field = BeanUtils.getValue(source, BeanUtils.getPropertyDescriptor(source.getClass(), propertyNameField));
            // A null object gives a null id rather than an exception.
            if (field == null) return null;

            return BeanUtils.getValue(field, BeanUtils.getPropertyDescriptor(field.getClass(), propertyNameIdInField));
        } catch (Exception e) {
            throw SDOException.createException(e);
        }
    }
}
