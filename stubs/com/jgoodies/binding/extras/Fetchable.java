// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.Fetchable (that library cannot be had).
package com.jgoodies.binding.extras;

import com.jgoodies.binding.extras.callback.AsyncCallback;

/**
 * A list model that loads its elements on demand.
 */
public interface Fetchable<E> {

    /** Answers whether elements are being added to the list right now. */
    boolean isLoading();

    /** Answers the element at the index, loading in the current thread. */
    E getElementAtImmediate(int index);

    /** Starts loading all remaining elements. */
    void fetchAll();

    /** Starts loading all remaining elements; the callback hears the end. */
    void fetchAll(AsyncCallback callback);

    /** Loads all remaining elements in the current thread. */
    void fetchAllImmediate();
}
