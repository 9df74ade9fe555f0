package ru.ep.sdo;

import java.sql.Timestamp;

/**
 * One recorded change. entity is a snapshot taken when the change was registered, and sourceEntity
 * is the live object that changed.
 */
public class ChangeObject
{
	private Entity entity;

	private Entity sourceEntity;

	private Object source;

	private int positionInSource;

	/**
	 * Creation time in milliseconds. When mergeChanges folds several changes together, it
	 * overwrites this with the earliest change's time.
	 */
	private long time = System.currentTimeMillis();

	/**
	 * @return the entity
	 */
	public Entity getEntity()
	{
		return entity;
	}

	/**
	 * @param entity
	 *            the entity to set
	 */
	public void setEntity(Entity entity)
	{
		this.entity = entity;
	}

	/**
	 * @return the source
	 */
	public Object getSource()
	{
		return source;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(Object source)
	{
		this.source = source;
	}

	/**
	 * @return the time
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(long time)
	{
		this.time = time;
	}

	/**
	 * @return the sourceEntity
	 */
	public Entity getSourceEntity()
	{
		return sourceEntity;
	}

	/**
	 * @param sourceEntity
	 *            the sourceEntity to set
	 */
	public void setSourceEntity(Entity sourceEntity)
	{
		this.sourceEntity = sourceEntity;
	}

	/**
	 * @return the positionInSource
	 */
	public int getPositionInSource()
	{
		return positionInSource;
	}

	/**
	 * @param positionInSource
	 *            the positionInSource to set
	 */
	public void setPositionInSource(int positionInSource)
	{
		// revert() uses this index to reinsert a deleted entity into its source list.
		this.positionInSource = positionInSource;
	}

	/**
	 * dumps object as a string
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();

		result.append(entity);
		// The timestamp is appended straight after the entity text, with no separator.
		result.append("Time edit = " + new Timestamp(time));
		result.append("\n");

		return result.toString();
	}
}
