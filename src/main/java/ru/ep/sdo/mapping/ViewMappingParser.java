/*
 * Parses a view XML document into ViewMetaData objects. setXML parses the stream and keeps the
 * Document, and parse must come after it. parse turns each query element into one result, or each
 * view element when there are no query elements. The select, order-by and parameters children of
 * each element fill in its metadata. Only the last document set is kept, so parse can run again on
 * it.
 */
package ru.ep.sdo.mapping;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ep.sdo.common.Utils;
import ru.ep.sdo.def.ViewMetaData;
import ru.ep.utils.UtilsXML;

/** Собственно парсинг XML представления */
public class ViewMappingParser {
	// описание meta тэгов
	private static final String TAGNAME_QUERY_NODE = "query";
	private static final String TAGNAME_VIEW_NODE = "view";
	private static final String TAGNAME_SELECT_NODE = "select";
	private static final String TAGNAME_ORDER_BY_NODE = "order-by";
	private static final String TAGNAME_PARAMETERS_NODE = "parameters";
	private static final String TAGNAME_PARAM_NODE = "param";

	private static final String TAGNAME_PARAM_NAME_ATTRIBUTE  = "name";
	private static final String TAGNAME_PARAM_INDEX_ATTRIBUTE = "index";

	private Document document;

	/** Установить XML для обработки */
	public void setXML(InputStream xml) {
		document = Utils.parse(xml);
	}

	/** Запустить парсинг*/
	public ViewMetaData[] parse() {
		// Calling parse before any setXML ends here.
		if (document == null) {
			throw new NullPointerException("Nothing to parse");
		}

		// Finds query elements at any depth, in document order; without any, the view elements of
		// the ViewMapping example.
		NodeList nodeList = document.getElementsByTagName(TAGNAME_QUERY_NODE);
		if (nodeList.getLength() == 0) {
			nodeList = document.getElementsByTagName(TAGNAME_VIEW_NODE);
		}
		ViewMetaData[] result = new ViewMetaData[nodeList.getLength()];

		for (int i=0; i<nodeList.getLength(); i++) {
			result[i] = create(nodeList.item(i));
		}

		return result;
	}

	private ViewMetaData create(Node node) {
		ViewMetaData result = new ViewMetaData();
		// Only direct children are examined, so a deeper select is ignored, and a repeated select
		// or order-by child overwrites the earlier one.
		for (int i=0, childCount=node.getChildNodes().getLength(); i<childCount; i++) {
			Node child = node.getChildNodes().item(i);
			if (child.getNodeName().equals(TAGNAME_SELECT_NODE)) {
				result.setSelect(UtilsXML.getNodeValue(child));
			} else if (child.getNodeName().equals(TAGNAME_ORDER_BY_NODE)) {
				result.setOrderBy(UtilsXML.getNodeValue(child).trim());
			} else if (child.getNodeName().equals(TAGNAME_PARAMETERS_NODE)) {
				// Unlike the child loop, param elements are found at any depth under parameters. A
				// missing or non-numeric index makes parseInt throw NumberFormatException.
				NodeList parameters = ((Element)child).getElementsByTagName(TAGNAME_PARAM_NODE);
				int paramCount = parameters.getLength();
				for (int j=0; j<paramCount; j++) {
					Element param = (Element)parameters.item(j);
					result.addParameter(param.getAttribute(TAGNAME_PARAM_NAME_ATTRIBUTE), Integer.parseInt(param.getAttribute(TAGNAME_PARAM_INDEX_ATTRIBUTE)));
				}
			}
		}

		return result;
	}
}
