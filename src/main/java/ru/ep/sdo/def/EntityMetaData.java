/*
 * Describes a business-object class by its class name and attribute list, and bases equality and
 * hashing on both of those fields.
 */
package ru.ep.sdo.def;

// Описание класса бизнес-объекта
public class EntityMetaData {
	// описание самого класса
	private String className;
	// список свойств
	private AttributeMetaDataList attributes;

	public void setClassName(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	public void setAttributes(AttributeMetaDataList attributes) {
		this.attributes = attributes;
	}

	public AttributeMetaDataList getAttributes() {
		return attributes;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("className = " + getClassName() + "\n");
		buffer.append("attributes = " + getAttributes() + "\n");
		return buffer.toString();
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof EntityMetaData) {
			EntityMetaData meta = (EntityMetaData) obj;
			// Both fields of this object must be set, or this line throws NullPointerException.
			// The attribute lists compare element by element in order, so the same attributes
			// listed in another order are unequal.
			return getClassName().equals(meta.getClassName()) && getAttributes().equals(meta.getAttributes());
		}
		return false;
	}

	public int hashCode() {
		return java.util.Objects.hash(getClassName(), getAttributes());
	}

}
