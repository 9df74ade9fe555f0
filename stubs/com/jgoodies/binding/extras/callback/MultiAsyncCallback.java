// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.callback.MultiAsyncCallback (that library cannot be had).
package com.jgoodies.binding.extras.callback;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Joins several asynchronous operations. Each operation gets its own callback from
 * {@link #createCallback(Object)}. The target hears onSuccess once every created callback has
 * succeeded, with a map of key to result in creation order, or onFailure at the first failure.
 * The target is told at most once.
 */
public class MultiAsyncCallback {

    private final AsyncCallback target;
    private final Set<Object> pending = new HashSet<Object>();
    private final Map<Object, Object> results = new LinkedHashMap<Object, Object>();
    private boolean finished = false;

    public MultiAsyncCallback(AsyncCallback target) {
        this.target = target;
    }

    /**
     * Returns the callback for the given key. Create all callbacks before starting the operations,
     * or the target may succeed before the later ones exist.
     */
    public synchronized AsyncCallback createCallback(final Object key) {
        pending.add(key);
        results.put(key, null);
        return new AsyncCallback() {
            public void onSuccess(Object result) {
                succeeded(key, result);
            }

            public void onFailure(Throwable caught) {
                failed(caught);
            }
        };
    }

    private void succeeded(Object key, Object result) {
        Map<Object, Object> done = null;
        synchronized (this) {
            if (finished || !pending.remove(key)) {
                return;
            }
            results.put(key, result);
            if (pending.isEmpty()) {
                finished = true;
                done = results;
            }
        }
        if (done != null) {
            target.onSuccess(done);
        }
    }

    private void failed(Throwable caught) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        target.onFailure(caught);
    }
}
