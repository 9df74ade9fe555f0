package ru.ep.sdo;

/**
 * Поиск значения
 * 
 */
public interface Finder {

  /**
   * Поиск значения.
   * 
   * @param value - что ищем
   * @return найденное
   */
  Object find( Object value );

}
