/*
 * Holds one session's configuration: a property set and six mapping tables, all filled from a DOM
 * document. loadMappings first reads the properties element. It then runs an inclusion step over
 * all six mappings and loads each mapping from the same document in a fixed order. While loading,
 * it adds the elapsed milliseconds to static per-mapping counters. Document properties are added
 * only for keys that are not yet present, so values put earlier through putProperty or
 * putProperties take precedence.
 */
package ru.ep.sdo.def;

import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ep.sdo.mapping.ClassMapping;
import ru.ep.sdo.mapping.CustomMapping;
import ru.ep.sdo.mapping.EntityMapping;
import ru.ep.sdo.mapping.InclusionMapping;
import ru.ep.sdo.mapping.MasterDetailMapping;
import ru.ep.sdo.mapping.ReferenceMapping;
import ru.ep.sdo.mapping.TreeMapping;
import ru.ep.sdo.mapping.ViewMapping;

public class SessionMetaData {
	/**
	 * These are cumulative load times in milliseconds, shared by all instances and summed over
	 * every loadMappings call. This class only ever adds to them.
	 */
	public static long timeClassMapping=0;
	public static long timeEntityMapping=0;
	public static long timeViewMapping=0;
	public static long timeMasterDetailMapping=0;
	public static long timeTreeMapping=0;
	public static long timeReferenceMapping=0;


	public static final String PROPERTY_DRIVER_CLASS_NAME = "driverClassName";
    public static final String PROPERTY_CONNECTION_STRING = "connectionString";
    public static final String PROPERTY_USER = "user";
    public static final String PROPERTY_PASSWORD = "password";
    public static final String PROPERTY_FILTER_PROCESSOR_FACTORY = "filterFactory";

    public static final String PROPERTY_PROXY_USER = "proxyUser";
    public static final String PROPERTY_PROXY_PASSWORD = "proxyPassword";
    public static final String PROPERTY_PROXY_TYPE = "proxyType";
    public static final String PROXY_TYPE_NONE = "NONE";
    public static final String PROXY_TYPE_USER_NAME = "USER_NAME";
    public static final String PROPERTY_LOGIN_TIMEOUT_SEC = "loginTimeout";
    public static final String PROPERTY_LOCK_MODE = "lockMode";
    public static final String PROPERTY_SESSION_CLASS = "sessionClassName";
    public static final String PROPERTY_LOGON_TRIGGER = "logonTrigger";
    public static final String PROPERTY_LOGON_TRIGGER_CLASS = "logonTriggerClassName";

	/**
	 * Each mapping is final and created with the instance, so the getters below return the same
	 * objects that loadMappings fills.
	 */
	private final ClassMapping classMapping=new ClassMapping();
	private final EntityMapping entityMapping=new EntityMapping();
	private final ViewMapping viewMapping=new ViewMapping();
	private final MasterDetailMapping masterDetailMapping=new MasterDetailMapping();
	private final TreeMapping treeMapping=new TreeMapping();
	private final ReferenceMapping referenceMapping=new ReferenceMapping();
	/**
	 * Session properties, filled by parseProperties and by the put methods; keys and values can be
	 * any objects that callers supply.
	 */
	private final Properties properties=new Properties();
	
	/**
	 * The expected layout is one properties element whose direct property children carry name and
	 * value attributes.
	 */
	private static final String TAGNAME_PROPERTIES = "properties";
    private static final String TAGNAME_PROPERTY = "property";
    private static final String TAGNAME_PROPERTY_NAME = "name";
    private static final String TAGNAME_PROPERTY_VALUE = "value";

	
	/**
	 * Synchronized on this instance, so concurrent loads on the same object run one at a time.
	 */
	public synchronized void loadMappings(Document document) {
        parseProperties(document);
		
		//Включение файлов
		CustomMapping[] list={
				classMapping
				,entityMapping
				,viewMapping
				,masterDetailMapping
				,treeMapping
				,referenceMapping
				};
		// The inclusion step receives all six mappings and processes the document before any of
		// their own loadMapping calls run.
		InclusionMapping inclusion=new InclusionMapping(list);
		inclusion.loadMapping(document);
 
		// Each block times one mapping's load with System.nanoTime and adds the elapsed time,
		// truncated to whole milliseconds, to its counter. For example, 2,499,999 ns adds 2, and
		// 999,999 ns adds 0.
		long timeStart;
		long timeEnd;
		timeStart=System.nanoTime();
		classMapping.loadMapping(document);
		timeEnd=System.nanoTime();
		timeClassMapping+=(timeEnd-timeStart)/1_000_000;

		timeStart=System.nanoTime();
		entityMapping.loadMapping(document);
		timeEnd=System.nanoTime();
		timeEntityMapping+=(timeEnd-timeStart)/1_000_000;

		timeStart=System.nanoTime();
		viewMapping.loadMapping(document);
		timeEnd=System.nanoTime();
		timeViewMapping+=(timeEnd-timeStart)/1_000_000;

		timeStart=System.nanoTime();
		masterDetailMapping.loadMapping(document);
		timeEnd=System.nanoTime();
		timeMasterDetailMapping+=(timeEnd-timeStart)/1_000_000;

		timeStart=System.nanoTime();
		treeMapping.loadMapping(document);
		timeEnd=System.nanoTime();
		timeTreeMapping+=(timeEnd-timeStart)/1_000_000;
		
		timeStart=System.nanoTime();
		referenceMapping.loadMapping(document);
		timeEnd=System.nanoTime();
		timeReferenceMapping+=(timeEnd-timeStart)/1_000_000;
	}

	public ClassMapping getClassMapping() {
		return classMapping;
	}

	public MasterDetailMapping getMasterDetailMapping() {
		return masterDetailMapping;
	}

	public EntityMapping getEntityMapping() {
		return entityMapping;
	}

	public ViewMapping getViewMapping() {
		return viewMapping;
	}

	public TreeMapping getTreeMapping() {
		return treeMapping;
	}

	public ReferenceMapping getReferenceMapping() {
		return referenceMapping;
	}
	public Properties getProperties() {
		return properties;
	}
	
	/**
	 * Copies every key of the argument into this set and overwrites existing entries; a null
	 * argument does nothing. Because it uses keys() and get(), only entries stored directly in the
	 * argument are copied, not its defaults.
	 */
	public void putProperties(Properties property){
		if (property!=null){
			Enumeration<Object> propertiesEnum=property.keys();
			while (propertiesEnum.hasMoreElements()){
				Object key=propertiesEnum.nextElement();
				putProperty(key, property.get(key));
			}
		}
	}
	/**
	 * A plain map lookup that returns null for a missing key and does not consult default
	 * properties.
	 */
	public Object getProperty(Object key) {
		return properties.get(key);
	}
	public void putProperty(Object key, Object value) {
		properties.put(key, value);
	}

	private void parseProperties(Document document) {
        NodeList propertiesList = document.getElementsByTagName(TAGNAME_PROPERTIES);
        // getElementsByTagName searches the whole document, so properties are read only when
        // exactly one properties element exists. With none or with several, nothing is read.
        if (propertiesList.getLength() == 1) {
            Node propertiesNode = propertiesList.item(0);
            NodeList propertyList = propertiesNode.getChildNodes();
            for (int i = 0; i < propertyList.getLength(); i++) {
                Node propertyNode = propertyList.item(i);
                // Child nodes include text and comment nodes, so only direct children named
                // property are taken.
                if (propertyNode.getNodeName().equals(TAGNAME_PROPERTY)) {
                    // computeIfAbsent keeps any existing value. A key set before loading keeps its
                    // value, and if two property elements share a name, the first one wins. The
                    // value lambda runs only for new keys. A property element without a name
                    // attribute throws NullPointerException.
                    properties.computeIfAbsent(
                             propertyNode.getAttributes().getNamedItem(TAGNAME_PROPERTY_NAME).getNodeValue()
                        ,k -> propertyNode.getAttributes().getNamedItem(TAGNAME_PROPERTY_VALUE).getNodeValue());
                }
            }
        }
    }
	
}
