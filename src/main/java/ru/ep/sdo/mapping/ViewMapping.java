package ru.ep.sdo.mapping;

import java.io.InputStream;

import ru.ep.sdo.def.ViewMetaData;

/** 
 * Мапинг XML-представлений
 * Пример схемы XML-представления для использования в CustomMappingLoader
 * <pre>
 * {@code <mapping>
 *    <view id="id представления">
 *         <select>
 *          SELECT
 *                ...
 *            FROM ...
 *           WHERE (...)
 *         </select>
 *         <parameters>
 *             <param name="имя параметра" index="позиция параметра в select"/>
 *         </parameters>
 *         <order-by>
 *            ...
 *         </order-by>
 *     </view>
 *</mapping>
 *}</pre>
 *
 */
public class ViewMapping extends AbstractXmlCustomMapping<ViewMetaData> {
	private static final String tagName = "view";
	private ViewMappingParser parser = new ViewMappingParser();

	public ViewMapping() {
		super(tagName);
	}

	@Override
	protected Class classByMapping(ViewMetaData mapping) {
		// Always returns null, so no class is associated with a view mapping.
		return null;
	}

	@Override
	protected ViewMetaData mappingByXml(InputStream xml) {
		parser.setXML(xml);
		// Only the first query (or view) element is used. A document without one gives an empty
		// array, and index 0 throws ArrayIndexOutOfBoundsException.
		return parser.parse()[0];
	}
}
