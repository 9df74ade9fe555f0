/*
 * Records entity edits as change rows, each holding a clone of the entity with a DML status and,
 * for a single-property edit, a clone carrying the old value. Rows go into a working list and a
 * parallel history list. Reading the working list through getChangedObjects first runs a merge
 * pass: it collapses consecutive edits of one source entity, copies mandatory and last-change
 * fields forward, and drops rows that were inserted or updated and then deleted. flush moves
 * working rows to a posted list, revert replays the history backwards onto the source entities and
 * lists, and isDirty is true while either the working or the posted list is non-empty.
 */
package ru.ep.sdo;

import com.jgoodies.binding.beans.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ep.sdo.common.Utils;
import ru.ep.sdo.def.AttributeMetaData;
import ru.ep.sdo.def.AttributeMetaDataList;
import ru.ep.sdo.def.EntityMetaData;
import ru.ep.sdo.list.SDOListModel;

public class ChangeSummary extends Model {

	public static final String PROPERTYNAME_DIRTY = "dirty";

	/**
	 * Working rows, merged in place on each read; every merge step synchronizes on this list.
	 */
	private ArrayList<ChangeObject> changedObjects = new ArrayList<ChangeObject>();

	/**
	 * Rows moved here by flush; they keep isDirty true until clear empties them.
	 */
	private ArrayList<ChangeObject> postedObjects = new ArrayList<ChangeObject>();

	/** Every change since the last clear, unmerged, for revert. */
	private ArrayList<ChangeObject> history = new ArrayList<ChangeObject>();

	/**
	 * Serializes the merged clones, not the live source entities.
	 */
	public String getXML() {
		java.util.ArrayList<ChangeObject> changeObjects = getChangedObjects();
		java.util.ArrayList<Entity> entityList = new java.util.ArrayList<Entity>(
				changeObjects.size());

		for (int i = 0; i < changeObjects.size(); i++) {
			entityList.add(changeObjects.get(i).getEntity());
		}

		return Utils.convertEntityListToXml(entityList);

	}

	public static ArrayList<Entity> getObjectList(String xml) {

		return new ArrayList<Entity>(Utils.convertXmlToEntityList(xml));
	}

	/**
	 * A null propertyName records a whole-row change with no old value. A name that is not one of
	 * the entity's fields records nothing. Example: status UPDATED, property name, old A, new B
	 * gives a clone with name B and status UPDATED, whose old value is a clone with name A and the
	 * entity's previous status.
	 */
	public void registerEntity(Entity entity, Object source, String status, int index, String propertyName, Object oldValue, Object newValue) {
		// ignore changes of properties that are not entity fields
		if (propertyName != null && !Arrays.asList(entity.getFieldNames()).contains(propertyName)) {
			return;
		}

		Entity newEntity = (Entity) entity.clone();
		newEntity.setDmlStatus(status);
		if (propertyName != null) {
			newEntity.setPropertyValue(propertyName, newValue);
			Entity old = (Entity) entity.clone();
			old.setDmlStatus(entity.getDmlStatus());
			old.setPropertyValue(propertyName, oldValue);
			newEntity.setOldValue(old);
		}

		// Must come after the old clone takes its status from the entity, or the old value would
		// carry the new status.
		entity.setDmlStatus(status);

		ChangeObject changeObject = new ChangeObject();
		changeObject.setEntity(newEntity);
		changeObject.setSource(source);
		changeObject.setSourceEntity(entity);
		changeObject.setPositionInSource(index);

		// The history keeps its own snapshot, which the merge rules do not change.
		ChangeObject undo = new ChangeObject();
		// The old-value entity is shared with the working row, not cloned.
		undo.setEntity((Entity) newEntity.clone());
		undo.getEntity().setDmlStatus(status);
		undo.getEntity().setOldValue(newEntity.getOldValue());
		undo.setSource(source);
		undo.setSourceEntity(entity);
		undo.setPositionInSource(index);

		// Both lists are appended under the same lock, so history keeps the same order as the
		// working list.
		synchronized (changedObjects) {
			changedObjects.add(changeObject);
			history.add(undo);
			firePropertyChange(PROPERTYNAME_DIRTY, null, Boolean.valueOf(isDirty()));
		}
	}

	public void registerEntity(Entity entity, Object source, String status, int index) {
		registerEntity(entity, source, status, index, null, null, null);
	}

	/**
	 * Returns the live list after merging, so callers that change it change this summary.
	 */
	public ArrayList<ChangeObject> getChangedObjects() {
		mergeAll();
		return changedObjects;
	}

	/**
	 * Merging runs first, so an insert followed by updates is already one insert row when the
	 * removal passes look for a later delete.
	 */
	private void mergeAll() {
		mergeChanges();

		fillMandatoryFields();
		fillUseLastChangeFields();

		removeInsertedThenDeleted();
		removeUpdatedThenDeleted();
	}

	/**
	 * Rows are matched by identity of the source entity. The scan for a delete runs only while the
	 * insert still lacks a mandatory value. Example: [I(x), U(y), D(x)] with x missing a mandatory
	 * field drops rows 2 and 0 and leaves [U(y)]. i-- makes the loop re-check the index that now
	 * holds the next row.
	 */
	private void removeInsertedThenDeleted() {
		// CONDITION: remove rows that inserted and logically deleted
		synchronized (changedObjects) {
			for (int i = 0; i < changedObjects.size(); i++) {
				ChangeObject t = changedObjects.get(i);
				if (t.getEntity().getDmlStatus().equals(Entity.STATUS_INSERTED)) {
					AttributeMetaDataList mand = getMandatoryFields(t.getEntity());
					for (int j = i + 1; j < changedObjects.size() && mand.size() > 0; j++) {
						ChangeObject c = changedObjects.get(j);
						if (t.getSourceEntity() == c.getSourceEntity() && c.getEntity().getDmlStatus().equals(Entity.STATUS_DELETED)) {
							// REMOVING
							for (int k = j; k >= i; k--) {
								if (changedObjects.get(k).getSourceEntity() == t.getSourceEntity()) {
									changedObjects.remove(k);
									firePropertyChange(PROPERTYNAME_DIRTY, null, Boolean.valueOf(isDirty()));
								}
							}
							i--;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike the insert case, k starts at j-1, so the delete row stays. Example: [U(x), U(x),
	 * D(x)] becomes [D(x)].
	 */
	private void removeUpdatedThenDeleted() {
		// CONDITION: if the changeSummary contains updated and logically deleted
		// records, remove all history
		synchronized (changedObjects) {
			for (int i = 0; i < changedObjects.size(); i++) {
				ChangeObject t = changedObjects.get(i);
				if (t.getEntity().getDmlStatus().equals(Entity.STATUS_UPDATED)) {
					AttributeMetaDataList mand = getMandatoryFields(t.getEntity());
					for (int j = i + 1; j < changedObjects.size() && mand.size() > 0; j++) {
						ChangeObject c = changedObjects.get(j);
						if (t.getSourceEntity() == c.getSourceEntity() && c.getEntity().getDmlStatus().equals(Entity.STATUS_DELETED)) {
							// REMOVING
							for (int k = j - 1; k >= i; k--) {
								if (changedObjects.get(k).getSourceEntity() == t.getSourceEntity()) {
									changedObjects.remove(k);
									firePropertyChange(PROPERTYNAME_DIRTY, null, Boolean.valueOf(isDirty()));
								}
							}
							i--;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Values are copied even when the later value is also null. The list is recomputed after each
	 * matching update, so later updates fill only the fields still null. Example: an insert with
	 * code null followed by an update with code 5 gets code 5, the list empties and the scan
	 * stops.
	 */
	private void fillMandatoryFields() {
		// CONDITION: if some mandatory fields has not been filled, fill them by updated
		// values from next lines
		synchronized (changedObjects) {
			for (int i = 0; i < changedObjects.size(); i++) {
				ChangeObject t = changedObjects.get(i);
				if (t.getEntity().getDmlStatus().equals(Entity.STATUS_INSERTED) || t.getEntity().getDmlStatus().equals(Entity.STATUS_UPDATED)) {
					AttributeMetaDataList mand = getMandatoryFields(t.getEntity());
					for (int j = i + 1; j < changedObjects.size() && mand.size() > 0; j++) {
						ChangeObject c = changedObjects.get(j);
						if (t.getSourceEntity() == c.getSourceEntity() && c.getEntity().getDmlStatus().equals(Entity.STATUS_UPDATED)) {
							// SETTING fields
							for (int k = 0; k < mand.size(); k++) {
								String fieldName = mand.get(k).getName();
								t.getEntity().setPropertyValue(fieldName, c.getEntity().getPropertyValue(fieldName));
							}
							// recalculate mand list
							mand = getMandatoryFields(t.getEntity());
						}
					}
				}
			}
		}
	}

	/**
	 * The scan runs from the newest row backwards, and each field is dropped from the list once
	 * set. The newest matching update therefore supplies every field, and older updates find the
	 * list empty.
	 */
	private void fillUseLastChangeFields() {
		// CONDITION: fill 'use last change' fields by the latest updated values
		synchronized (changedObjects) {
			for (int i = 0; i < changedObjects.size(); i++) {
				ChangeObject t = changedObjects.get(i);
				if (t.getEntity().getDmlStatus().equals(Entity.STATUS_INSERTED) || t.getEntity().getDmlStatus().equals(Entity.STATUS_UPDATED)) {
					AttributeMetaDataList lastChangeFields = getUseLastChangeFields(t.getEntity());
					for (int j = changedObjects.size() - 1; j >= i + 1 && lastChangeFields.size() > 0; j--) {
						ChangeObject c = changedObjects.get(j);
						if (t.getSourceEntity() == c.getSourceEntity() && c.getEntity().getDmlStatus().equals(Entity.STATUS_UPDATED)) {
							// SETTING fields
							for (int k = lastChangeFields.size() - 1; k >= 0; k--) {
								AttributeMetaData amd = lastChangeFields.get(k);
								String fieldName = amd.getName();
								Object value = c.getEntity().getPropertyValue(fieldName);
								t.getEntity().setPropertyValue(fieldName, value);
								lastChangeFields.remove(k);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Method tries to merge consecutive changes that refer to one object.
	 * <code>OLDVALUE</code> and <code>NEWVALUE</code> are recalculated.
	 */
	private void mergeChanges() {
		// When row t follows a row for the same source entity, t keeps the earlier old value and
		// time, and an insert followed by an update becomes one insert. The earlier row at i-1 is
		// removed, t shifts to i, and i is not advanced. Setting last to t lets a run collapse
		// fully: [U1, U2, U3] of x ends as U3 with U1's old value and time.
		synchronized (changedObjects) {
			ChangeObject last = null;
			for (int i = 0; i < changedObjects.size();) {
				final ChangeObject t = changedObjects.get(i);
				boolean fRemove = false;
				if (last != null && last.getSourceEntity() == t.getSourceEntity()) {
					if (last.getEntity().getDmlStatus().equals(Entity.STATUS_UPDATED) && t.getEntity().getDmlStatus().equals(Entity.STATUS_UPDATED)) {
						// SET oldValue
						t.getEntity().setOldValue(last.getEntity().getOldValue());
						t.setTime(last.getTime());
						fRemove = true;
					}
					else if (last.getEntity().getDmlStatus().equals(Entity.STATUS_INSERTED) && t.getEntity().getDmlStatus().equals(Entity.STATUS_UPDATED)) {
						// MERGE insert and update into one insert row
						t.getEntity().setOldValue(last.getEntity().getOldValue());
						t.getEntity().setDmlStatus(Entity.STATUS_INSERTED);
						t.setTime(last.getTime());

						fRemove = true;
					}
				}
				if (fRemove) {
					changedObjects.remove(i - 1);
					firePropertyChange(PROPERTYNAME_DIRTY, null, Boolean.valueOf(isDirty()));
				}
				else
					i++;
				last = t;
			}
		}
	}

	/**
	 * Recomputed on every call, because the fill step changes which values are null.
	 */
	private AttributeMetaDataList getMandatoryFields(Entity entity)
	{
		EntityMetaData emd = entity.getMetaData();
		AttributeMetaDataList result = new AttributeMetaDataList();

		for (AttributeMetaData amd : emd.getAttributes()) {
			if (Boolean.TRUE.equals(amd.getMandatory()) && entity.getPropertyValue(amd.getName()) == null) {
				result.add(amd);
			}
		}
		return result;
	}

	/**
	 * Lists every flagged attribute whatever its value, and builds a fresh list because the caller
	 * empties it.
	 */
	private AttributeMetaDataList getUseLastChangeFields(Entity entity)
	{
		EntityMetaData emd = entity.getMetaData();
		AttributeMetaDataList result = new AttributeMetaDataList();

		for (AttributeMetaData amd : emd.getAttributes()) {
			if (Boolean.TRUE.equals(amd.getUseLastChange())) {
				result.add(amd);
			}
		}
		return result;
	}

	/**
	 * Merges first, then empties the live working list. Clearing history means a later revert does
	 * nothing.
	 */
	public void clear() {
		getChangedObjects().clear();
		postedObjects.clear();
		history.clear();
		firePropertyChange(PROPERTYNAME_DIRTY, null, Boolean.valueOf(isDirty()));
	}

	/**
	 * History is kept, so revert still undoes flushed rows.
	 */
	public void flush() {
		postedObjects.addAll(changedObjects);
		getChangedObjects().clear();
		firePropertyChange(PROPERTYNAME_DIRTY, null, Boolean.valueOf(isDirty()));
	}

	/**
	 * Walks history newest first. An update restores every old-value field onto the source entity,
	 * an insert removes the entity from a list source, and a delete puts it back at its recorded
	 * index. Reverse order lets those indexes match the list as it was.
	 */
	public void revert() {
		java.util.ArrayList<ChangeObject> historyCopy = new java.util.ArrayList<ChangeObject>(history);

		for (int i = historyCopy.size() - 1; i >= 0; i--) {
			ChangeObject changeObject = historyCopy.get(i);
			final Object source = changeObject.getSource();

			boolean isLogging = false;

			// The model's logging flag is switched off for each step and restored to its earlier
			// value afterwards.
			if (source instanceof SDOListModel) {
				isLogging = ((SDOListModel) source).isLogging();
				((SDOListModel) source).setLogging(false);
			}

			Entity entity = changeObject.getEntity();
			Entity sourceEntity = changeObject.getSourceEntity();

			if (entity.getDmlStatus().equals(Entity.STATUS_UPDATED)) {
				Entity oldValue = changeObject.getEntity().getOldValue();

				// Whole-row registrations carry no old value, so nothing is restored for them.
				if (oldValue != null) {
					String[] strings = oldValue.getFieldNames();
					for (String element : strings) {
						sourceEntity.setPropertyValue(element, oldValue.getPropertyValue(element));
					}
				}
			}
			else if (entity.getDmlStatus().equals(Entity.STATUS_INSERTED)) {
				// delete row from list
				if (source instanceof List<?>) {
					((List<Entity>) source).remove(sourceEntity);
				}
			}
			else if (entity.getDmlStatus().equals(Entity.STATUS_DELETED)) {
				// add row to list
				if (source instanceof List<?>) {
					((List<Entity>) source).add(changeObject.getPositionInSource(), sourceEntity);
				}
			}

			if (source instanceof SDOListModel) {
				((SDOListModel) source).setLogging(isLogging);
			}
		}

		historyCopy.clear();
		// Empties the working, posted and history lists once all steps are replayed.
		clear();
	}

	/**
	 * dumps object as a string
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Calling this runs the merge pass, which changes the list.
		return String.valueOf(getChangedObjects());
	}

	/**
	 * Reads the sizes without merging and without taking the lock.
	 */
	public boolean isDirty() {
		return (changedObjects.size() > 0 || postedObjects.size() > 0);
	}
}
