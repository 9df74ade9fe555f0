package ru.ep.sdo.def;

import java.util.HashMap;
import java.util.Map;

// базовый класс для хранения данных об объектах SDO
public class MetaData {
	//параметры объекта
	private AttributeMetaDataList parameters;
	// набор атрибутов в виде ключ - значение
	private Map<String, String> xmlAttributes=new HashMap<String,String>();
	// установить список параметров
	public void setParameters(AttributeMetaDataList attributes) {
		parameters=attributes;
	}

	// получить список параметров связанных с объектом
	public AttributeMetaDataList getParameters() {
		return parameters;
	}
	
	// получить значение определенного атрибута
	public String getAttributeValue(String attributeName) {
		return xmlAttributes.get(attributeName);
	}

	// установить значение определенного атрибута
	public void setAttribute(String attributeName,String attributeValue) {
		// Overwrites any earlier value stored under the same name.
		xmlAttributes.put(attributeName, attributeValue);
	}
	
	// установить набор значений атрибутов
	public void setAttributes(Map<String, String> attributes) {
		// Replaces the map itself, so later setAttribute calls write into the map the caller
		// passed.
		xmlAttributes=attributes;
	}
	
	// получить набор значений атрибутов
	public Map<String, String> getAttributes() {
		// The live map, not a copy; changes by the caller show up in getAttributeValue.
		return xmlAttributes;
	}

}
