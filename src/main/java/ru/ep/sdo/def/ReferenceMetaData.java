package ru.ep.sdo.def;

// Описание связки справочник-элемент справочника.
public class ReferenceMetaData {
	private String primary; // link key  - клас объекта, который имеет ссылку на другой объект
	private String secondary; // primary key - класс объекта, на который ссылается объект primary
	private String referenceField; // имя поля в primary классе, в которое будет затягиваться сылка

	/**
	 * Plain holder: every field stays null until its setter runs, and no setter checks the value
	 * it gets.
	 */
	public String getPrimary() {
		return primary;
	}
	public void setPrimary(String primary) {
		this.primary = primary;
	}
	public String getReferenceField() {
		return referenceField;
	}
	public void setReferenceField(String referenceField) {
		this.referenceField = referenceField;
	}
	public String getSecondary() {
		return secondary;
	}
	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}

}
