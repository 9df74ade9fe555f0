/*
 * Describes a row in a table that holds a LOB. It keeps the table name, and every getSql call
 * builds a SELECT … FOR UPDATE NOWAIT lock statement from that table and the parameter list.
 */
package ru.ep.sdo.sql;

/**
 * Метаданные объекта хранящего лоб.
 */
public class SQLLobMetaData extends SQLMetaData {

	private String table;

	public void setTable(String table) {
		this.table = table;
	}

	public String getTable() {
		return table;
	}

	public void setSql(String sql) {

	}

	@Override
	public String getSql() {
		return SQLFactory.createLockStatement(getTable(), getParameters());
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("table = "+getTable()+", ");

		buf.append(super.toString());

		return buf.toString();
	}
}
