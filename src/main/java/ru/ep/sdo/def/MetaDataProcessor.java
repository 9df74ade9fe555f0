/*
 * Contract for handlers that apply metadata of type T through a session: DML on one entity,
 * locking, and DML on a list of entities.
 */
package ru.ep.sdo.def;

import java.util.List;

import ru.ep.sdo.Entity;
import ru.ep.sdo.Session;

public interface MetaDataProcessor<T extends MetaData,S extends Session> {
	public void dml(T metaData,S session,Entity entity);
	public void lock(T metaData,S session,Entity entity);
	public void batchDml(T metaData,S session,List<Entity> entity);
}
