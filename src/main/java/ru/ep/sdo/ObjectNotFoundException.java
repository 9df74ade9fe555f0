package ru.ep.sdo;

/**
 * Сущность не найдена в БД
 */
public class ObjectNotFoundException extends SDOException {

  public ObjectNotFoundException( String message ) {
    super( message );
  }
}
