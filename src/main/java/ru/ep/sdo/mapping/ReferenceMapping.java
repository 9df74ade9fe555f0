/*
 * Builds, for each primary id found on a reference element, a map from the secondary value to its
 * ReferenceMetaData. The base class supplies the id from the primary attribute, and getMapping
 * returns the map built so far, so repeated elements with one primary add to one map.
 */
package ru.ep.sdo.mapping;

import java.util.HashMap;

import org.w3c.dom.Element;

import ru.ep.sdo.def.ReferenceMetaData;

public class ReferenceMapping extends AbstractCustomMapping<HashMap<Object, ReferenceMetaData>> {
	// описание meta тэгов
	private static final String TAGNAME_NODE = "reference";
	private static final String TAGNAME_ATTRIBUTE_PRIMARY = "primary";
	private static final String TAGNAME_ATTRIBUTE_SECONDARY = "secondary";
	private static final String TAGNAME_ATTRIBUTE_REFERENCE_FIELD = "reference-field";
	
	
	
	public ReferenceMapping() {
		super(TAGNAME_NODE, TAGNAME_ATTRIBUTE_PRIMARY);
	}

	// создание мапинга по результату поиска в xml-файле
	protected HashMap<Object, ReferenceMetaData> mappingByElement(String id, Element element) {
		String primary = id;
		// The secondary attribute is required: without it getNamedItem returns null and
		// getNodeValue throws NullPointerException.
		String secondary = element.getAttributes().getNamedItem(TAGNAME_ATTRIBUTE_SECONDARY).getNodeValue();
		
		ReferenceMetaData reference = new ReferenceMetaData();
		reference.setPrimary(primary);
		reference.setSecondary(secondary);
		{
			if(element.getAttributes().getNamedItem(TAGNAME_ATTRIBUTE_REFERENCE_FIELD) != null) {
				String referenceFieldAttribute = element.getAttributes().getNamedItem(TAGNAME_ATTRIBUTE_REFERENCE_FIELD).getNodeValue();
				reference.setReferenceField(referenceFieldAttribute);
			}
		}
		
		HashMap<Object, ReferenceMetaData> references = getMapping(primary);
		if(references == null) {
			references = new HashMap<Object, ReferenceMetaData>();
		}
		// A later element with the same primary and secondary replaces the earlier entry.
		references.put(secondary, reference);
		
		return references;
	}
}
