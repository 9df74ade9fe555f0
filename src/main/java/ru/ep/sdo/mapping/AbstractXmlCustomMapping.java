/*
 * Loads `mapping` elements keyed by `id` whose content names a separate XML resource.
 * mappingByElement finds the first child with the tag given to the constructor, opens the resource
 * named by its `name` attribute and lets the subclass's mappingByXml build the value. putMapping
 * stores that value under its id and also, through classByMapping, under the Class it describes,
 * so it can be looked up either way.
 */
package ru.ep.sdo.mapping;

import java.io.InputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.common.Utils;

/**
 * Абстрактный контейнер для разбора XML-ного mapping-а 
 */
public abstract class AbstractXmlCustomMapping<T> extends AbstractCustomMapping<T> {
	private static final String TAGNAME_MAPPING_NODE = "mapping";
	private static final String TAGNAME_MAPPING_ATTRIBUTE_ID = "id";
	private static final String TAGNAME_CHILD_NODE_ATTRIBUTE_NAME = "name";
	
	private String tagName;

	public AbstractXmlCustomMapping(String tagName) {
		super(TAGNAME_MAPPING_NODE, TAGNAME_MAPPING_ATTRIBUTE_ID);
		this.tagName = tagName;
	}
	
	protected abstract T mappingByXml(InputStream xml);
	protected abstract Class classByMapping(T mapping);

	protected T mappingByElement(String id, Element element) {
		String path = null;
		try {
			InputStream xml = null;
			NodeList children = element.getChildNodes();
			// поиск <entity> узла
			for (int indexChild = 0; xml == null && indexChild < children.getLength(); indexChild++) {
				Node child = children.item(indexChild);
				if (child.getNodeName().equals(tagName)) {
					// считывание конфигурационного файла с классом
					path = child.getAttributes().getNamedItem(TAGNAME_CHILD_NODE_ATTRIBUTE_NAME).getNodeValue();
					xml = Utils.getResource(path);
				}
			}
			// переводим XML в mapping
			return mappingByXml(xml);
		} catch(Exception e) {
			throw new SDOException("Ошибка при разборе mapping \"" + path + "\"", e);
		}
	}

	@Override
	protected void putMapping(String id, T mapping) {
		super.putMapping(id, mapping);
		try {
			Class classEntity = classByMapping(mapping);
			// если класс на данный mapping не отображался - то отобразить
			if (classEntity != null && !map.containsKey(classEntity)) {
				map.put(classEntity, mapping);
			}
		} catch(Exception e) {
			throw new SDOException("Ошибка при определении класса для mapping \"" + id + "\"", e);
		}
	}

}
