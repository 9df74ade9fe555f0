// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.SortComparator (that library cannot be had).
package com.jgoodies.binding.extras;

import java.util.Comparator;
import java.util.Map;

/**
 * A comparator that orders the elements of a Sortable list by its sort state.
 */
public interface SortComparator extends Comparator<Object> {

    void setSortable(Sortable sortable);

    /** Maps each element to its original position, used to break ties. */
    void setObjectIndexes(Map<Object, Integer> objectIndexes);
}
