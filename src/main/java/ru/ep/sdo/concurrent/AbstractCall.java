package ru.ep.sdo.concurrent;

import com.jgoodies.binding.extras.list.ArrayListModelFetch;

import ru.ep.sdo.ProgressMonitor;

public abstract class AbstractCall<V> implements SDOCall<V> {
  private ArrayListModelFetch source;
  private V result;
  private ProgressMonitor progressMonitor;
  /** whether call() has begun the monitor and it has not been ended yet */
  private boolean begun;

  public AbstractCall() {
  }

  public AbstractCall(ArrayListModelFetch source) {
    setSource(source);
  }

  public ArrayListModelFetch getSource() {
    return source;
  }

  public void setSource(ArrayListModelFetch list) {
    source = list;
  }

  public ProgressMonitor getProgressMonitor() {
    return progressMonitor;
  }

  public void setProgressMonitor(ProgressMonitor progressMonitor) {
    this.progressMonitor = progressMonitor;
  }

  public V getResult() {
    return result;
  }

  protected void setResult(V result) {
    this.result = result;
  }

  /**
   * A progress monitor must be set first. On failure the monitor is ended here and the exception
   * is rethrown. On success it stays open until done(), which ends only a monitor begun and not yet
   * ended.
   */
  public V call() throws Exception {
    progressMonitor.begin();
    begun = true;
    try {
      setResult(longCall());
    }
    catch (Exception e) {
      begun = false;
      progressMonitor.end();
      throw e;
    }
    return getResult();
  }

  public void done() {
    if (begun) {
      begun = false;
      progressMonitor.end();
    }
  }
}
