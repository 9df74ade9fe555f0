/*
 * Turns a parsed entity-mapping XML document into SQLEntityMetaData objects, one per `class`
 * element. setXML must be called first to fill the document field; parse then builds each entity
 * through createEntity. createEntity collects `id` and `attribute` children into an attribute list
 * and turns the lock, insert, update and delete blocks into SQLMetaData arrays via createSQLs.
 * That list is kept in a field while an entity is built, because createParameter links each
 * statement parameter to the entity attribute with the same name. Every value is read through
 * getXMLAttributeValue, which falls back from an XML attribute to a same-named child element.
 */
package ru.ep.sdo.mapping;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ep.sdo.common.Utils;
import ru.ep.sdo.def.AttributeMetaDataList;
import ru.ep.sdo.sql.SQLAsyncLobMetaData;
import ru.ep.sdo.sql.SQLAttributeMetaData;
import ru.ep.sdo.sql.SQLEntityMetaData;
import ru.ep.sdo.sql.SQLLobMetaData;
import ru.ep.sdo.sql.SQLMetaData;
import ru.ep.sdo.sql.SQLParameterMetaData;
import ru.ep.sdo.sql.SQLTableMetaData;
import ru.ep.utils.UtilsXML;

/**
 * Class just parse the entity mapping file from InputStream. 
 *
 */
public class EntityMappingParser {
	// entity
	private static final String TAGNAME_CLASS = "class";
	private static final String TAGNAME_CLASS_NAME = "name";

	// attribute
	private static final String TAGNAME_ID = "id";
	private static final String TAGNAME_ATTRIBUTE = "attribute";
	private static final String TAGNAME_ATTRIBUTE_NAME = "name";
	private static final String TAGNAME_ATTRIBUTE_TYPE = "type";
	private static final String TAGNAME_ATTRIBUTE_COLUMN = "column";
	private static final String TAGNAME_ATTRIBUTE_MANDATORY = "mandatory";
	private static final String TAGNAME_ATTRIBUTE_USE_LAST_CHANGE = "useLastChange";
	private static final String TAGNAME_ATTRIBUTE_DEFAULT = "default";

	// optimistic locking
	private static final String TAGNAME_LOCK= "lock";

	// insert, update, delete and lock dml-gp
	private static final String TAGNAME_INSERT = "insert";
	private static final String TAGNAME_UPDATE = "update";
	private static final String TAGNAME_DELETE = "delete";

	// DML
	private static final String TAGNAME_DML_TABLE = "table";
	private static final String TAGNAME_DML_SQL = "sql";
	private static final String TAGNAME_DML_LOB = "lob";
	private static final String TAGNAME_DML_ASYNC_LOB = "async-lob";

	// DML-LOB
	private static final String TAGNAME_DML_LOB_TABLE = "table";

	// DML-ASYNC-LOB
	private static final String TAGNAME_DML_ASYNC_LOB_TABLE = "table";
	private static final String TAGNAME_DML_ASYNC_LOB_CRC_COLUMN = "crc-column";
	private static final String TAGNAME_DML_ASYNC_LOB_FK_STATE_COLUMN = "fk-state-column";
	private static final String TAGNAME_DML_ASYNC_LOB_STATE_TABLE = "state-table";
	private static final String TAGNAME_DML_ASYNC_LOB_STATE_PK_COLUMN = "state-pk-column";
	private static final String TAGNAME_DML_ASYNC_LOB_STATE_COLUMN = "state-column";

	// DML-SQL
	private static final String TAGNAME_DML_SQL_CLAUSE = "clause";
	private static final String TAGNAME_DML_SQL_INSTALL_USER_IN_LAST_PARAM = "install-user-in-last-param";
	private static final String TAGNAME_DML_SQL_BATCH = "batch";

	// DML-TABLE
	private static final String TAGNAME_DML_TABLE_NAME = "name";

	/**
	 * Values of a `table` element's `type`, matched ignoring case in createSQLTable;
	 * TAGNAME_DML_TYPE_LOCK serves only as the fallback when `type` is absent.
	 */
	private static final String TAGNAME_DML_TYPE = "type";
	private static final String TAGNAME_DML_TYPE_LOCK = "lock";
	private static final String TAGNAME_DML_TYPE_INSERT = "insert";
	private static final String TAGNAME_DML_TYPE_UPDATE = "update";
	private static final String TAGNAME_DML_TYPE_DELETE = "delete";

	// PARAM
	private static final String TAGNAME_PARAM_ID = "id";
	private static final String TAGNAME_PARAM_ATTRIBUTE = "attribute";
	private static final String TAGNAME_PARAM_ATTRIBUTE_NAME = "name";
	private static final String TAGNAME_PARAM_ATTRIBUTE_TYPE = "type";
	private static final String TAGNAME_PARAM_ATTRIBUTE_COLUMN = "column";
	private static final String TAGNAME_PARAM_ATTRIBUTE_VERSION = "version";
	
	//string value of "true"
	private static final String ATTRIBUTE_TRUE_VALUE = "true";

	// parameters of parser
	private Document document; // Document from InputStream
	/**
	 * Replaced for every `class` element by createEntity and read by createParameter, so a
	 * parameter can be linked only to an attribute that appears before its statement block in
	 * document order; calls on one instance must not overlap.
	 */
	private AttributeMetaDataList attributes; // just a helper to define attributes

	/**
	 * Перезадает InputStream, можно использовать один и тот же объект для разбора множества XML-файлов
	 */
	public void setXML(InputStream xml) {
		// Replaces any document from an earlier call; the attribute list is replaced only when
		// createEntity next runs.
		document = Utils.parse(xml);
	}

	/**
	 * Разбирает XML и возвращает массив классов
	 * Если переданный массив XML не "правильный", то кинет exception
	 */
	public SQLEntityMetaData[] parse() {
		if (document == null) {
			throw new NullPointerException("Nothing to parse");
		}
		// разбираем все XML
		NodeList nodeList = document.getElementsByTagName(TAGNAME_CLASS);
		// The array length equals the number of `class` elements; a document without any yields an
		// empty array.
		SQLEntityMetaData[] result = new SQLEntityMetaData[nodeList.getLength()];
		for (int i = 0; i < nodeList.getLength(); i++) {
			result[i] = createEntity(nodeList.item(i));
		}
		return result;
	}

	// parse map
	private SQLEntityMetaData createEntity(Node node) {
		SQLEntityMetaData result = new SQLEntityMetaData();
		// get entity class name
		result.setClassName(node.getAttributes().getNamedItem(TAGNAME_CLASS_NAME).getNodeValue());
		// set collection of attributes
		attributes = new AttributeMetaDataList();
		// The entity holds the very list the field points to, so attributes added below and
		// lookups made by createParameter use this one list.
		result.setAttributes(attributes);
		// child node of class
		int childCount = node.getChildNodes().getLength();
		// Children are handled in document order; text nodes and unrecognized names match no
		// branch and are skipped.
		for (int i = 0; i < childCount; i++) {
			Node child = node.getChildNodes().item(i);
			// Both tag names become attributes; createAttribute uses the tag name itself to set
			// the id flag.
			if (child.getNodeName().equals(TAGNAME_ID) || child.getNodeName().equals(TAGNAME_ATTRIBUTE)) {
				attributes.add(createAttribute(child));
			} else if (child.getNodeName().equals(TAGNAME_LOCK)) {
				result.setLock(createSQLs(child));
			} else if (child.getNodeName().equals(TAGNAME_INSERT)) {
				result.setInsert(createSQLs(child));
			} else if (child.getNodeName().equals(TAGNAME_UPDATE)) {
				result.setUpdate(createSQLs(child));
			} else if (child.getNodeName().equals(TAGNAME_DELETE)) {
				result.setDelete(createSQLs(child));
			}
		}
		return result;
	}

	// parse attributes
	private SQLAttributeMetaData createAttribute(Node node) {
		SQLAttributeMetaData result = new SQLAttributeMetaData();
		result.setId(node.getNodeName().equals(TAGNAME_ID));
		result.setName(getXMLAttributeValue(node, TAGNAME_ATTRIBUTE_NAME));
		result.setClassName(getXMLAttributeValue(node, TAGNAME_ATTRIBUTE_TYPE));
		// var#1: <attribute name="index" column="index"/>
		// var#2: <attribute name="number" column="docNumber"/>
		// var#3: <attribute name="change"> <column>sign$change</column> </attribute>
		result.setColumnName(getXMLAttributeValue(node, TAGNAME_ATTRIBUTE_COLUMN) != null
						? getXMLAttributeValue(node, TAGNAME_ATTRIBUTE_COLUMN)
						: result.getName());
		// True only when the value equals "true" ignoring case: useLastChange="TRUE" gives true,
		// while "yes" or a missing value gives false.
		result.setUseLastChange(getXMLAttributeValue(node, TAGNAME_ATTRIBUTE_USE_LAST_CHANGE) != null
						? getXMLAttributeValue(node, TAGNAME_ATTRIBUTE_USE_LAST_CHANGE).equalsIgnoreCase(ATTRIBUTE_TRUE_VALUE)
						: false);
		// addon to be sure that all id attributes are mandatory
		if (Boolean.TRUE.equals(result.getId())) {
			// Because this branch skips the else part, a `mandatory` or `default` given on an `id`
			// element is ignored.
			result.setMandatory(Boolean.TRUE);
		} else {
			// set defaults
			result.setMandatory(getXMLAttributeValue(node, TAGNAME_ATTRIBUTE_MANDATORY) != null
							? getXMLAttributeValue(node, TAGNAME_ATTRIBUTE_MANDATORY).equalsIgnoreCase(ATTRIBUTE_TRUE_VALUE)
							: false);
			// Stays null when neither a `default` attribute nor a `default` child element exists.
			result.setDefaultValue(getXMLAttributeValue(node, TAGNAME_ATTRIBUTE_DEFAULT));
		}
		return result;
	}

	// parse sqls
	private SQLMetaData[] createSQLs(Node node) {
		ArrayList<SQLMetaData> list = new ArrayList<SQLMetaData>();
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node child = node.getChildNodes().item(i);
			// Whitespace text between tags is dropped here; comments and unknown element names
			// fall through every branch below.
			if (!child.getNodeName().equalsIgnoreCase("#text")) {
				// optimistic locking DML
				if (child.getNodeName().equals(TAGNAME_DML_TABLE)) {
					// `table`, `sql`, `lob` and `async-lob` children become SQLTableMetaData,
					// SQLMetaData, SQLLobMetaData and SQLAsyncLobMetaData respectively, kept in
					// document order.
					list.add(createSQLTable(child));
				} else if (child.getNodeName().equals(TAGNAME_DML_SQL)) {
					list.add(createSQL(child));
				} else if (child.getNodeName().equals(TAGNAME_DML_LOB)) {
					list.add(createLob(child));
				} else if (child.getNodeName().equals(TAGNAME_DML_ASYNC_LOB)) {
					list.add(createAsyncLob(child));
				}
			}
		}
		// An empty block yields a zero-length array rather than null.
		return list.toArray(new SQLMetaData[list.size()]);
	}

	// parse sql
	private SQLMetaData createSQL(Node node) {
		SQLMetaData result = new SQLMetaData();
		// The statement text may come from a `clause` attribute or from a `clause` child element,
		// which suits long SQL.
		result.setSql(getXMLAttributeValue(node, TAGNAME_DML_SQL_CLAUSE, true));
		// Boolean.parseBoolean gives false for a missing (null) value and true only for "true" in
		// any letter case; the same holds for batch.
		result.setInstallUserInLastParam(Boolean.parseBoolean(getXMLAttributeValue(node, TAGNAME_DML_SQL_INSTALL_USER_IN_LAST_PARAM)));
		result.setBatch(Boolean.parseBoolean(getXMLAttributeValue(node, TAGNAME_DML_SQL_BATCH)));
		result.setParameters(createParameters(node));
		return result;
	}

	// parse lob
	private SQLMetaData createLob(Node node) {
		SQLLobMetaData result = new SQLLobMetaData();
		// The table comes from the `table` attribute or child element, and is null if neither is
		// present.
		result.setTable(getXMLAttributeValue(node, TAGNAME_DML_LOB_TABLE));
		result.setParameters(createParameters(node));
		return result;
	}

	// parse async lob
	private SQLMetaData createAsyncLob(Node node) {
		SQLAsyncLobMetaData result = new SQLAsyncLobMetaData();
		// Each of these six names is read independently, and any that is absent is set to null.
		result.setTableName(getXMLAttributeValue(node, TAGNAME_DML_ASYNC_LOB_TABLE));
		result.setCrcColumn(getXMLAttributeValue(node, TAGNAME_DML_ASYNC_LOB_CRC_COLUMN));
		result.setFkStateColumn(getXMLAttributeValue(node, TAGNAME_DML_ASYNC_LOB_FK_STATE_COLUMN));
		result.setStateTableName(getXMLAttributeValue(node, TAGNAME_DML_ASYNC_LOB_STATE_TABLE));
		result.setStatePkColumn(getXMLAttributeValue(node, TAGNAME_DML_ASYNC_LOB_STATE_PK_COLUMN));
		result.setStateColumn(getXMLAttributeValue(node, TAGNAME_DML_ASYNC_LOB_STATE_COLUMN));
		result.setParameters(createParameters(node));
		return result;
	}

	// parse table
	private SQLMetaData createSQLTable(Node node) {
		SQLTableMetaData result = new SQLTableMetaData();
		result.setTable(getXMLAttributeValue(node, TAGNAME_DML_TABLE_NAME));
		// The value may also come from a `type` child element; for example type="Update" selects
		// STATEMENT_TYPE_UPDATE, since matching ignores case.
		String dmlType = getXMLAttributeValue(node, TAGNAME_DML_TYPE);
		// A missing type means lock, and lock or any unknown value leaves the default,
		// STATEMENT_TYPE_LOCK.
		String sType = dmlType != null ? dmlType : TAGNAME_DML_TYPE_LOCK;
		// default - LOCK
		if (sType.equalsIgnoreCase(TAGNAME_DML_TYPE_INSERT)) {
			result.setStatementType(SQLTableMetaData.STATEMENT_TYPE_INSERT);
		} else if (sType.equalsIgnoreCase(TAGNAME_DML_TYPE_UPDATE)) {
			result.setStatementType(SQLTableMetaData.STATEMENT_TYPE_UPDATE);
		} else if (sType.equalsIgnoreCase(TAGNAME_DML_TYPE_DELETE)) {
			result.setStatementType(SQLTableMetaData.STATEMENT_TYPE_DELETE);
		}
		// parse parameters
		result.setParameters(createParameters(node));
		// The `name` attribute gives the table, and the parameters come from the element's
		// `id`/`attribute` children.
		return result;
	}

	// parse attributes
	private AttributeMetaDataList createParameters(Node node) {
		AttributeMetaDataList result = new AttributeMetaDataList();
		// Only `id` and `attribute` children become parameters, in document order; any other child
		// is ignored here.
		int childCount = node.getChildNodes().getLength();
		for (int i = 0; i < childCount; i++) {
			Node child = node.getChildNodes().item(i);
			if (child.getNodeName().equals(TAGNAME_PARAM_ID) || child.getNodeName().equals(TAGNAME_PARAM_ATTRIBUTE)) {
				// continues check for attributes
				result.add(createParameter(child));
			}
		}
		return result;
	}

	// parse attributes
	private SQLParameterMetaData createParameter(Node node) {
		SQLParameterMetaData result = new SQLParameterMetaData();
		result.setName(getXMLAttributeValue(node, TAGNAME_PARAM_ATTRIBUTE_NAME));
		// search and link to attribute
		result.setAttribute((SQLAttributeMetaData) attributes.getAttribute(result.getName()));
		// As with entity attributes, the tag name alone decides the id flag.
		result.setId(node.getNodeName().equals(TAGNAME_PARAM_ID));
		result.setClassName(getXMLAttributeValue(node, TAGNAME_PARAM_ATTRIBUTE_TYPE));
		// Unlike createAttribute, a parameter without a `column` keeps a null column name instead
		// of falling back to its name.
		result.setColumnName(getXMLAttributeValue(node, TAGNAME_PARAM_ATTRIBUTE_COLUMN));
		// The version marker is stored as the raw string, or null when absent.
		result.setVersion(getXMLAttributeValue(node, TAGNAME_PARAM_ATTRIBUTE_VERSION));
		return result;
	}

	/**
	 * Возвращает атрибут тэга
	 */
	private String getXMLAttributeValue(Node node, String attName) {
		return getXMLAttributeValue(node, attName, false);
	}

	/**
	 * Возвращает атрибут тэга или (если такового нет) вложенный тэг
	 */
	private String getXMLAttributeValue(Node node, String attName, boolean findChildNode) {
		// An XML attribute wins over a child element of the same name: <sql
		// clause="a"><clause>b</clause></sql> gives "a".
		Node attNode = node.getAttributes().getNamedItem(attName);
		if (attNode != null) {
			return attNode.getNodeValue();
		}
		NodeList childNodes = node.getChildNodes();
		int size = childNodes.getLength();
		for (int i=0; i<size; i++) {
			Node childNode = childNodes.item(i);
			// Only direct element children are searched, and the first with a matching tag
			// supplies its text through UtilsXML.getNodeValue.
			if (childNode instanceof Element && attName.equals(((Element)childNode).getTagName())) {
				return UtilsXML.getNodeValue(childNode);
			}
		}
		// Null means neither form was present, which the callers above treat as "not given".
		return null;
	}
}
