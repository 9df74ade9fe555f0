/*
 * Holds one attribute's description as plain fields, set through setters after the no-argument
 * constructor; nothing here is checked, converted or defaulted.
 */
package ru.ep.sdo.def;

/** Описание атрибута сущности: имя свойства, класс, признаки ключа, обязательности и значение по умолчанию */
public class AttributeMetaData {
	private String name;
	private String className;
	/**
	 * The flags are Boolean objects, so an unset flag stays null rather than false, and callers
	 * must allow for that.
	 */
	private Boolean id;
	private Boolean mandatory;
	private Boolean useLastChange;
	/**
	 * Kept as text, with no conversion to className here.
	 */
	private String defaultValue;

	public AttributeMetaData() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public Boolean getId() {
		return id;
	}

	public void setId(Boolean id) {
		this.id = id;
	}

	public Boolean getMandatory() {
		return mandatory;
	}

	public void setMandatory(Boolean mandatory) {
		this.mandatory = mandatory;
	}

	public Boolean getUseLastChange() {
		return useLastChange;
	}

	public void setUseLastChange(Boolean useLastChange) {
		this.useLastChange = useLastChange;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Lists all six fields, writing null for unset ones.
	 */
	public String toString() {
		return getClass().getName() + " (name = " + name + ", className = " + className + ", id = " + id
				+ ", mandatory = " + mandatory + ", useLastChange = " + useLastChange
				+ ", defaultValue = " + defaultValue + ")";
	}
}
