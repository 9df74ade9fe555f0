/*
 * Property change listener that, on each "value" event, looks up a match through the subclass's
 * Finder and passes the result to setSelection. The destination is only stored here, for
 * subclasses to use.
 */
package ru.ep.sdo;

import com.jgoodies.binding.value.AbstractValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Синхронизация выделения
 * 
 */
public abstract class SelectionSynchronizer implements PropertyChangeListener {

  private Object destination;

  public SelectionSynchronizer( Object destinationList ) {
    this.destination = destinationList;
  }

  @Override
  public void propertyChange( PropertyChangeEvent evt ) {
    // Events for other property names are ignored.
    if( evt.getPropertyName().equals( AbstractValueModel.PROPERTYNAME_VALUE ) ) {
      Finder finder = getFinder();
      Object value = getValue( evt );
      // getFinder is called again for every event, and whatever it returns, null included, goes
      // straight to setSelection.
      Object found = finder.find( value );
      setSelection( found );
    }
  }

  public abstract Finder getFinder();

  public abstract void setSelection( Object obj );

  /**
   * Override this to derive the lookup key from the event differently; by default it uses the new
   * value.
   */
  public Object getValue( PropertyChangeEvent evt ) {
    return evt.getNewValue();
  }

  public Object getDestination() {
    return destination;
  }

  public void setDestination( Object destination ) {
    this.destination = destination;
  }
}
