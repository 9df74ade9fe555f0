// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.event.ListDataPropertyEvent (that library cannot be had).
package com.jgoodies.binding.extras.event;

import javax.swing.event.ListDataEvent;

/**
 * A ListDataEvent that names the element property whose change caused it.
 */
public class ListDataPropertyEvent extends ListDataEvent {

    private final String propertyName;

    public ListDataPropertyEvent(Object source, int type, int index0, int index1, String propertyName) {
        super(source, type, index0, index1);
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
