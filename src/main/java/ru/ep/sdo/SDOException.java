package ru.ep.sdo;

/**
 * Исключения SDO, которые выбрасываются из сущностей
 * 
 */
public class SDOException extends RuntimeException {

  public SDOException() {
    super();
  }

  public SDOException( String message ) {
    super( message );
  }

  public SDOException( String message, Throwable cause ) {
    super( message, cause );
  }

  /**
   * Private so that wrapping goes through createException, which never wraps an SDOException a
   * second time.
   */
  private SDOException( Throwable cause ) {
    super( cause );
  }

  /**
   * Генератор исключений
   * 
   * @param cause - причина
   * @return исключение
   */
  public static SDOException createException( Throwable cause ) {
    if( cause instanceof SDOException ) {
      return (SDOException)cause;
    }
    return new SDOException( cause );
  }

  /**
   * Генератор исключений
   * 
   * @param message - сообщение
   * @param cause - причина
   * @return исключение
   */
  public static SDOException createException( String message, Throwable cause ) {
    // When the cause is already an SDOException, it is returned as is and the message is dropped.
    if( cause instanceof SDOException ) {
      return (SDOException)cause;
    }
    return new SDOException( message, cause );
  }

}
