/*
 * Saves a collection of entities through the session's processors. Consecutive entities of the
 * same class and DML status are grouped into batches. Each batch takes its lock and DML steps from
 * that class's SQLEntityMetaData. setSession must be called before save. Grouping keeps the input
 * order, so the order of writes follows the collection.
 */
package ru.ep.sdo.sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ep.sdo.Entity;
import ru.ep.sdo.def.MetaDataProcessor;

public class SQLEntitySave {
	private SQLSession session;

	public void save(Collection<Entity> collection) throws SQLException {
		List<BatchEntities> batches = new ArrayList<>();
		int entityCount = collection.size();
		Entity[] entities = collection.toArray(new Entity[entityCount]);
		BatchEntities lastBatch = null;

		// группируем подряд идущие сущности одного класса и одного DML-статуса
		for (int i=0; i<entityCount; i++) {
			Entity entity = entities[i];
			Class<? extends Entity> cls = entity.getClass();
			String dmlStatus = entity.getDmlStatus();

			// Only neighbours are merged: classes A, A, B, A with one status give three batches
			// [A, A], [B], [A]. Classes are compared exactly, so a subclass starts its own batch.
			if (lastBatch == null || cls != lastBatch.cls || !dmlStatus.equals(lastBatch.dmlStatus)) {
				batches.add(lastBatch = new BatchEntities());
				lastBatch.entities = new ArrayList<>();
				lastBatch.cls = cls;
				lastBatch.dmlStatus = dmlStatus;
			}

			lastBatch.entities.add(entity);
		}

		for (BatchEntities batch : batches) {
			SQLEntityMetaData meta = getSession().getSessionMetaData().getEntityMapping().getMapping(batch.cls);
			SQLMetaData[] locks = meta.getLock();
			// A status other than inserted, updated or deleted keeps this empty array, so only the
			// lock steps run.
			SQLMetaData[] dml = new SQLMetaData[0];

			if (batch.dmlStatus.equals(Entity.STATUS_INSERTED)) {
				dml = meta.getInsert();
			} else if (batch.dmlStatus.equals(Entity.STATUS_UPDATED)) {
				dml = meta.getUpdate();
			} else if (batch.dmlStatus.equals(Entity.STATUS_DELETED)) {
				dml = meta.getDelete();
			}

			processDML(batch.entities, locks, dml);
		}
	}

	public void setSession(SQLSession session) {
		this.session = session;
	}

	public SQLSession getSession() {
		return session;
	}

	/**
	 * For each entity in turn, all lock steps run, then every non-batch DML step. Batch DML steps
	 * run afterwards, once per step, with the whole entity list. Steps with no registered
	 * processor are skipped.
	 */
	private void processDML(List<Entity> entities, SQLMetaData[] locks, SQLMetaData[] dml) throws SQLException {
		for (Entity entity : entities) {
			for (SQLMetaData sqlMetaData : locks) {
				MetaDataProcessor<SQLMetaData, SQLSession> processor = getSession().<SQLMetaData, SQLSession>getProcessor(sqlMetaData.getClass());
				if (processor != null) {
					processor.lock(sqlMetaData, session, entity);
				}
			}
			
			for (SQLMetaData sqlMetaData : dml) {
				MetaDataProcessor<SQLMetaData, SQLSession> processor = getSession().<SQLMetaData, SQLSession>getProcessor(sqlMetaData.getClass());
				if (processor != null && !sqlMetaData.isBatch()) {
					processor.dml(sqlMetaData, session, entity);
				}
			}
		}
		
		for (SQLMetaData sqlMetaData : dml) {
			if (sqlMetaData.isBatch()) {
				MetaDataProcessor<SQLMetaData, SQLSession> processor = getSession().<SQLMetaData, SQLSession>getProcessor(sqlMetaData.getClass());
				if (processor != null) {
					processor.batchDml(sqlMetaData, session, entities);
				}
			}
		}
	}

	private static class BatchEntities {
		List<Entity> entities;
		Class<?> cls;
		String dmlStatus;
	}
	
}
