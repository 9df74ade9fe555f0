/*
 * Base extension that applies only when the connection is an Oracle OracleConnection.
 */
package ru.ep.sdo.common;

import java.sql.Connection;

import oracle.jdbc.OracleConnection;

public abstract class OracleExtention implements Extension {

	@Override
	public boolean apply( Connection connection ) {
		return connection instanceof OracleConnection;
	}

}
