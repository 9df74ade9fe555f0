package ru.ep.sdo.concurrent;

import com.jgoodies.binding.extras.list.ArrayListModelFetch;

import ru.ep.sdo.ProgressMonitor;

public abstract class AbstractCall<V> implements SDOCall<V> {
  private ArrayListModelFetch source;
  private V result;
  private ProgressMonitor progressMonitor;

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
   * is rethrown. On success it stays open until done().
   */
  public V call() throws Exception {
    progressMonitor.begin();
    try {
      setResult(longCall());
    }
    catch (Exception e) {
      progressMonitor.end();
      throw e;
    }
    return getResult();
  }

  public void done() {
    progressMonitor.end();
  }
}
