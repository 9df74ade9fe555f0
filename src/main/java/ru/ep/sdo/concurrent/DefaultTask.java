/*
 * Runs an SDOCall as a FutureTask. On completion the call's done() runs first, then any failure or
 * cancellation seen by get() is rethrown as SDOException.
 */
package ru.ep.sdo.concurrent;

import java.util.concurrent.FutureTask;

import ru.ep.sdo.SDOException;

public class DefaultTask extends FutureTask {
  private SDOCall sdoCall;

  public DefaultTask(SDOCall sdoCall) {
    super(sdoCall);
    this.sdoCall = sdoCall;
  }

  protected void done() {
    sdoCall.done();
    checkForException();
  }

  protected void checkForException() {
    try {
      get();
    }
    catch (Exception e) {
      throw SDOException.createException(e);
    }
  }
}
