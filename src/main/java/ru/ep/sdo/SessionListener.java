/*
 * Callbacks run after a commit or a rollback; each may throw SDOException.
 */
package ru.ep.sdo;

public interface SessionListener {
	public void onAfterCommit() throws SDOException;
	public void onAfterRollback() throws SDOException;
}
