package ru.ep.sdo.mapping;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ep.sdo.common.Utils;

/**
 * Класс для обработки всех связей, где стоит тэг include (include mapping)
 */
public class InclusionMapping implements CustomMapping<Object> {
	// include tags xml
	private static final String TAGNAME_INCLUDE_NODE = "include";
	private static final String TAGNAME_INCLUDE_ATTRIBUTE_REF = "ref";

	/**
	 * массив контейнеров, где хранятся все связи
	 */
	private CustomMapping<?>[] mappings;

	public InclusionMapping(CustomMapping<?>[] mappings) {
		this.mappings = mappings;
	}
	
	public Object getMapping(Object key) {
		// Always null; this class holds no entries and only drives loading of the wrapped
		// mappings.
		return null;
	}

	public void loadMapping(Document document) {
		// Only include elements, at any depth, are read from this document.
		NodeList nodeList = document.getElementsByTagName(TAGNAME_INCLUDE_NODE);
		// разрешаем вхождения
		for (int indexNode = 0; indexNode < nodeList.getLength(); indexNode++) {
			Node node = nodeList.item(indexNode);
			String reference = node.getAttributes().getNamedItem(TAGNAME_INCLUDE_ATTRIBUTE_REF).getNodeValue();
			Document doc = Utils.parse(Utils.getResource(reference));
			// begin recursion
			loadNestedMapping(doc);
		}
	}

	private void loadNestedMapping(Document document) {
		// построение связей по всем включениям
		new InclusionMapping(mappings).loadMapping(document);
		// построение структур по найденным связям
		for (int i = 0; i < mappings.length; i++) {
			CustomMapping<?> mapping = mappings[i];
			mapping.loadMapping(document);
		}
	}

	public Set<String> keys() {
		Set<String> keys = new HashSet<String>();
		for (CustomMapping<?> mapping: mappings) {
			keys.addAll(mapping.keys());
		}
		return keys;
	}

}
