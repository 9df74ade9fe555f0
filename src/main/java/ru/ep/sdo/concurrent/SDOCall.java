/*
 * A Callable whose real work is longCall, carrying a progress monitor, a source list model, the
 * last result and a done() completion hook.
 */
package ru.ep.sdo.concurrent;

import com.jgoodies.binding.extras.list.ArrayListModelFetch;

import java.util.concurrent.Callable;

import ru.ep.sdo.ProgressMonitor;

public interface SDOCall<V> extends Callable<V> {

  public ProgressMonitor getProgressMonitor();

  public void setProgressMonitor(ProgressMonitor progressMonitor);

  public V longCall() throws Exception;

  public V getResult();

  public ArrayListModelFetch getSource();

  public void done();
}
