/*
 * Entity for one PERSON row: @Xml ties the ID and NAME columns to id and name, and each setter
 * fires a property change with the old and new value.
 */
package ru.ep.sdo.example;

import ru.ep.sdo.Entity;
import ru.ep.sdo.annotations.Xml;

/** Строка таблицы PERSON. */
public class Person extends Entity {
  public static final String PROPERTYNAME_ID = "id";
  public static final String PROPERTYNAME_NAME = "name";

  @Xml(name = "ID")
  private Long id;
  @Xml(name = "NAME")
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

  /**
   * Prints "id name", as in "4 Smirnov"; an unset field prints as null.
   */
  public String toString() {
    return id + " " + name;
  }
}
