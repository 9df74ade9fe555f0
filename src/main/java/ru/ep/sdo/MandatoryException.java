/*
 * Validation failure for a mandatory property that is unfilled, carrying the entity and the bare
 * property name; Entity.validate fills DEFAULT_MESSAGE with the class-qualified name.
 */
package ru.ep.sdo;

/**
 * Исключение для обязательного поля
 * 
 */
public class MandatoryException extends ValidateException {

  /**
   * Сообщение "По умолчанию"
   */
  public static final String DEFAULT_MESSAGE = "Обязательное поле \"%1$s\" должно быть заполнено.";

  /**
   * Set only through the constructors, because the setter is private.
   */
  private String fieldName;

  public MandatoryException( Entity source, String fieldName ) {
    super( source );
    setFieldName( fieldName );
  }

  public MandatoryException( Entity source, String fieldName, String message ) {
    super( source, message );
    setFieldName( fieldName );
  }

  public MandatoryException( Entity source, String fieldName, String message, Throwable cause ) {
    super( source, message, cause );
    setFieldName( fieldName );
  }

  public String getFieldName() {
    return fieldName;
  }

  private void setFieldName( String fieldName ) {
    this.fieldName = fieldName;
  }

}
