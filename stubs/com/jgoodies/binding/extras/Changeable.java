// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.Changeable (that library cannot be had).
package com.jgoodies.binding.extras;

import javax.swing.event.ChangeListener;

/**
 * An object that reports changes of its state to ChangeListeners.
 */
public interface Changeable {

    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);
}
