package ru.ep.sdo.common;

import java.sql.Connection;

/**
 * Интерфейс для представления расширений для Connection для различных СУБД 
 */
public interface Extension {
	/**
	 * Returns true when this extension applies to the given connection.
	 */
	public boolean apply( Connection connection );
}
