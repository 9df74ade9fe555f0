package ru.ep.sdo.mapping;

import java.io.InputStream;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.sql.SQLEntityMetaData;

/**
 * Load entity mapping from the file. For modularity and simplicity this class is the
 * collaboration between AbstractXmlCustomMapping and EntityMappingParser, 
 * where AbstractXmlCustomMapping provides reading the file as InputStream,
 * and EntityMappingParser provides parsing functionality.
 *
 */
public class EntityMapping extends AbstractXmlCustomMapping<SQLEntityMetaData> {
	private static final String tagName = "entity";

	/**
	 * Holds parse state between setXML and parse, so calls on one instance must not overlap.
	 */
	private EntityMappingParser parser = new EntityMappingParser();

	public EntityMapping() {
		super(tagName);
	}

	protected Class classByMapping(SQLEntityMetaData mapping) {
		try {
			return Class.forName(mapping.getClassName(), false, getClass().getClassLoader());
		} catch(Exception e) {
			throw SDOException.createException(e);
		}
	}

	protected SQLEntityMetaData mappingByXml(InputStream xml) {
		parser.setXML(xml);
		// Only the first class element in the file is used; a file without one fails here.
		return parser.parse()[0];
	}
}
