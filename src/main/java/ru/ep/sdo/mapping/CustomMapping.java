package ru.ep.sdo.mapping;

import java.util.Set;

import org.w3c.dom.Document;

/**
 * parent-interface for all mapping classes e.g. InclusionMapping, AbstractCustomMapping, etc
 *
 */
public interface CustomMapping<T> {
	// load hierarhical structure to the flat collection
	void loadMapping(Document document);
	// retrieve loaded mapping for required key
	T getMapping(Object key);
	
	/**
	 * Returns the string keys under which mappings were loaded.
	 */
	Set<String> keys();
}
