package ru.ep.sdo;

import java.sql.Connection;
import java.sql.SQLException;

import ru.ep.sdo.sql.SQLSession;

/**
 * Триггер на входе в сессию
 * 
 */
public interface LogonTrigger {
  /**
   * Выполняется при входе в сессию
   * 
   * @param conn - соединение с базой
   * @throws SQLException
   */
  void onLogon( Connection conn ) throws SQLException;

  /**
   * Выполняется при входе в сессию
   * 
   * @param session - соединение с базой
   * @throws SQLException
   */
  default void onLogon( SQLSession session ) throws SQLException {
    // Delegates to the Connection overload, so implementors only have to write that one.
    onLogon( session.getConnection() );
  }
}
