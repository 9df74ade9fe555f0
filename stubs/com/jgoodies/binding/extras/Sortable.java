// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.Sortable (that library cannot be had).
package com.jgoodies.binding.extras;

/**
 * The sort state a sort comparator reads from a list. The three arrays are parallel.
 */
public interface Sortable {

    /** Property names to sort by, most significant first. */
    String[] getSortedFields();

    /** Direction per field: 1 ascending, -1 descending. */
    int[] getDirections();

    /** Null handling per field: -1 nulls are smallest, 1 nulls are largest. */
    int[] getNullParams();
}
