package ru.ep.sdo;

import java.util.Comparator;

/**
 * Class describes finder that may set comparator.
 * 
 *
 */

public abstract class AbstractFinder implements Finder {

	/**
	 * Source object to find.
	 */

	private Object source;

	/**
	 * Comparator.
	 */

	private Comparator<Object> comparator;

	/**
	 * Constructor.
	 *
	 * @param source
	 */

	public AbstractFinder(Object source) {
		this(source, null);
	}

	/**
	 * The comparator may be null; the one-argument constructor always passes null. Both values go
	 * through the setters, so subclasses that override them see construction too.
	 */
	public AbstractFinder(Object source, Comparator<Object> comparator) {
		setSource(source);
		setComparator(comparator);
	}

	/**
	 * @return the source
	 */
	public Object getSource() {
		return source;
	}
	/**
	 * @param source source to set
	 */
	public void setSource(Object source) {
		this.source = source;
	}

	/**
	 * @return the comparator
	 */

	public Comparator<Object> getComparator() {
		return comparator;
	}

	/**
	 * @param comparator comparator to set
	 */

	public void setComparator(Comparator<Object> comparator) {
		this.comparator = comparator;
	}

}
