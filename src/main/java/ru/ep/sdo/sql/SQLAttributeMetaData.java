/*
 * Attribute metadata extended with the table column it maps to. toString appends columnName and
 * columnType after the inherited text.
 */
package ru.ep.sdo.sql;

import ru.ep.sdo.def.AttributeMetaData;

/** Определяет конкретный атрибут, включая соответствие таблице и столбцу */
public class SQLAttributeMetaData extends AttributeMetaData {
	private String columnName;
	private String columnType;
	
	public SQLAttributeMetaData() {
		super();
	}
	
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	public String getColumnName() {
		return columnName;
	}
	
	private void setColumnType(String columnType) {
		this.columnType = columnType;
	}
	
	private String getColumnType() {
		return columnType;
	}
	
	/**
	 * Output is the parent text followed by " (columnName = X, columnType = Y)".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append(" ("); 
		buffer.append("columnName = "+getColumnName()+", ");
		buffer.append("columnType = "+getColumnType()); 
		buffer.append(")");
		return buffer.toString();
	}
}
