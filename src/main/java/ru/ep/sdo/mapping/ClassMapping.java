/*
 * Maps each `mapping` element's `id` to a Class loaded from the `name` attribute of its first
 * `class` child, using this class's own class loader. A mapping with no `class` child, or with a
 * name that cannot be loaded, ends in an exception built by SDOException.createException.
 */
package ru.ep.sdo.mapping;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ep.sdo.SDOException;

/**
 * Maps mapping ids to the classes named in their class nodes
 */
public class ClassMapping extends AbstractCustomMapping<Class<?>> {
	private static final String TAGNAME_MAPPING_NODE = "mapping";
	private static final String TAGNAME_MAPPING_ATTRIBUTE_ID = "id";
	private static final String TAGNAME_CHILD_NODE_ATTRIBUTE_NAME = "name";
	private static final String TAGNAME_CLASS_NODE = "class";

	public ClassMapping() {
		super(TAGNAME_MAPPING_NODE, TAGNAME_MAPPING_ATTRIBUTE_ID);
	}

	protected Class<?> mappingByElement(String id, Element element) {
		try {
			// сохранение класса
			String className = null;
			NodeList children = element.getChildNodes();
			for (int indexChild = 0; className == null && indexChild < children.getLength(); indexChild++) {
				Node child = children.item(indexChild);
				if (child.getNodeName().equals(TAGNAME_CLASS_NODE)) {
					className = child.getAttributes().getNamedItem(TAGNAME_CHILD_NODE_ATTRIBUTE_NAME).getNodeValue();
				}
			}
			if (className == null) {
				throw new SDOException("В описании mapping id = \"" + id + "\" не найден " + TAGNAME_CLASS_NODE);
			}
			// Passing false makes Class.forName load the class without running its static
			// initializers.
			return Class.forName(className, false, getClass().getClassLoader());
		} catch(Exception e) {
			throw SDOException.createException(e);
		}
	}

}
