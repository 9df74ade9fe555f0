/*
 * An entity mapped to DEPT rows with ID and NAME, whose setters fire property changes under the
 * names in the constants. NAME is read through NameAtLoc, which is also given the column LOC and
 * stores the name as NAME@LOC. A refresh of the row therefore shows changes to LOC in the name.
 */
package ru.ep.sdo.list;

import ru.ep.sdo.Entity;
import ru.ep.sdo.annotations.Handler;
import ru.ep.sdo.annotations.Xml;
import ru.ep.sdo.handlers.AbstractSimpleFieldHandler;

/** A DEPT row whose name is read by a handler that also reads the extra column LOC. */
public class Label extends Entity {
  /**
   * These keys go into firePropertyChange and match the field names.
   */
  public static final String PROPERTYNAME_ID = "id";
  public static final String PROPERTYNAME_NAME = "name";

  @Xml(name = "ID")
  private Long id;
  @Xml(name = "NAME")
  @Handler(cls = NameAtLoc.class, extraColumns = {"LOC"})
  private String name;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    Long oldValue = this.id;
    this.id = id;
    firePropertyChange(PROPERTYNAME_ID, oldValue, id);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    String oldValue = this.name;
    this.name = name;
    firePropertyChange(PROPERTYNAME_NAME, oldValue, name);
  }

  /** Reads NAME as "NAME@LOC". */
  public static class NameAtLoc extends AbstractSimpleFieldHandler<String, String> {
    public String convertUponGet(String value) {
      return value;
    }

    public String convertUponSet(String value) {
      // For example, ACCOUNTING with LOC NEW YORK becomes ACCOUNTING@NEW YORK; this needs at least
      // one extra value.
      return value + "@" + getExtraValues()[0];
    }

    public Class<String> getJavaFieldType() {
      return String.class;
    }

    public Class<String> getSqlFieldType() {
      return String.class;
    }

    public String convertFromString(String value) {
      return value;
    }

    public String convertToString(String value) {
      return value;
    }
  }
}
