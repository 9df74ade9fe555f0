/*
 * Loads id-keyed mapping objects from a DOM document into a synchronized map that subclasses
 * share. loadMapping visits every element with the configured tag and takes its key from the
 * configured attribute. The subclass builds the value in mappingByElement, and putMapping stores
 * it; subclasses may override putMapping. Any failure is rethrown as SDOException naming the
 * element last reached, and keys() returns only the String keys.
 */
package ru.ep.sdo.mapping;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ep.sdo.SDOException;

/**
 * Абстрактный контейнер для всех типов связей master-detail, etc
 */
public abstract class AbstractCustomMapping<T> implements CustomMapping<T> {
	/**
	 * Мапа связей
	 */
	protected Map<Object, T> map = Collections.synchronizedMap(new HashMap<Object, T>());

	private final String tagName;
	private final String attributeName;

	public AbstractCustomMapping(String tagName, String attributeName) {
		this.tagName = tagName;
		this.attributeName = attributeName;
	}

	public final T getMapping(Object key) {
		return map.get(key);
	}

	protected abstract T mappingByElement(String id, Element element);

	protected void putMapping(String id, T mapping) {
		map.put(id, mapping);
	}

	public final void loadMapping(Document document) {
		String path = null;
		try {
			NodeList nodeList = document.getElementsByTagName(tagName);
			// обработка найденных узлов
			for (int indexNode = 0; indexNode < nodeList.getLength(); indexNode++) {
				Element element = (Element) nodeList.item(indexNode);
				// The path is recorded before the id is read, so a missing id attribute
				// (getNamedItem returns null) is still reported with this element's tag.
				path = tagName + " " + element.getAttribute(attributeName);
				String id = element.getAttributes().getNamedItem(attributeName).getNodeValue();
				T mapping = mappingByElement(id, element);
				// A later element whose id is already present replaces the stored value.
				putMapping(id, mapping);
			}
		} catch(Exception e) {
			throw new SDOException("Ошибка при загрузке mapping \"" + path + "\"", e);
		}
	}

	/**
	 * Возвращает все ключи мапы 
	 */
	public final Set<String> keys() {
		Set<String> keys = new HashSet<String>();
		for (Object key: map.keySet()) {
			if (key instanceof String) {
				keys.add((String)key);
			}
		}
		return keys;
	}

}
