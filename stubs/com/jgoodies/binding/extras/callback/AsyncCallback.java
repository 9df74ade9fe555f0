// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.callback.AsyncCallback (that library cannot be had).
package com.jgoodies.binding.extras.callback;

/**
 * Hears the end of an asynchronous operation.
 */
public interface AsyncCallback<T> {

    void onSuccess(T result);

    void onFailure(Throwable caught);
}
