// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.list.MultiSelectionInList (that library cannot be had).
package com.jgoodies.binding.extras.list;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.ListModel;

/**
 * A ListModel together with the set of its selected elements.
 */
public class MultiSelectionInList {

    private final ListModel listModel;
    private final Set<Object> selection = new LinkedHashSet<Object>();

    public MultiSelectionInList(ListModel listModel) {
        this.listModel = listModel;
    }
}
