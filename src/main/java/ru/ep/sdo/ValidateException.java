/*
 * An SDOException that also carries the Entity it concerns; the source is fixed at construction
 * because its setter is private.
 */
package ru.ep.sdo;

public class ValidateException extends SDOException {
	private Entity source = null;
	public ValidateException(Entity source) {
		super();
		this.setSource(source);
	}

	public ValidateException(Entity source, String msg) {
		super(msg);
		this.setSource(source);
	}

	public ValidateException(Entity source, String msg, Throwable e) {
		super(msg, e);
		this.setSource(source);
	}

	public Entity getSource() {
		return source;
	}

	private void setSource(Entity source) {
		this.source = source;
	}
}
