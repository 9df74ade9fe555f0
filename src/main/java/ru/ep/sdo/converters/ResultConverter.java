/*
 * Turns a source into batches of entities, with ALL_ROWS meaning all remaining ones.
 */
package ru.ep.sdo.converters;

import java.util.List;

import ru.ep.sdo.Entity;

public interface ResultConverter {

	public final static int ALL_ROWS = -1;

	List<Entity> fetch(int count);

	void setSource(Object source);

	Object getSource();
}
