/*
 * Entity metadata that holds the SQL steps for saving an entity. It has lock steps and separate
 * insert, update and delete steps. Every array starts empty, so an entity with no steps configured
 * gives loops nothing to run. toString appends all four lists to the inherited text.
 */
package ru.ep.sdo.sql;

import ru.ep.sdo.def.EntityMetaData;

/** Определяет конкретный мета-класс, реализующий маппинг ключ-свойство */
public class SQLEntityMetaData extends EntityMetaData {
	private SQLMetaData[] lock = new SQLMetaData[0];
	private SQLMetaData[] insert = new SQLMetaData[0];
	private SQLMetaData[] update = new SQLMetaData[0];
	private SQLMetaData[] delete = new SQLMetaData[0];
	
	public SQLEntityMetaData() {
		super();
	}
	
	/**
	 * Setters keep the passed array reference as is.
	 */
	public void setLock(SQLMetaData[] lock) {
		this.lock = lock;
	}

	public SQLMetaData[] getLock() {
		return lock;
	}
	
	public void setInsert(SQLMetaData[] insert) {
		this.insert = insert;
	}
	
	public SQLMetaData[] getInsert() {
		return insert;
	}
	
	public void setUpdate(SQLMetaData[] update) {
		this.update = update;
	}

	public SQLMetaData[] getUpdate() {
		return update;
	}

	public void setDelete(SQLMetaData[] delete) {
		this.delete = delete;
	}

	public SQLMetaData[] getDelete() {
		return delete;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		
		buffer.append("lock = "+arrayToString(getLock())+"\n");
		buffer.append("insert = "+arrayToString(getInsert())+"\n");
		buffer.append("update = "+arrayToString(getUpdate())+"\n");
		buffer.append("delete = "+arrayToString(getDelete()));
		
		return buffer.toString();
	}
	
	/**
	 * Joins the elements with ", " inside brackets, e.g. two steps give "[a, b]" and an empty
	 * array gives "[]".
	 */
	private String arrayToString(Object[] array) {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("[");
		for(int i=0; i<array.length; i++) {
			if(i>0) {
				buffer.append(", ");
			}
			buffer.append(array[i]);
		}
		buffer.append("]");
		
		return buffer.toString();
	}
}
