/*
 * Holds an unexecuted select, its order-by text and, for each named parameter, the positions where
 * it is used. Parameter names match without regard to case.
 */
package ru.ep.sdo.def;

import java.util.ArrayList;
import java.util.HashMap;

// Описание бизнес представления
public class ViewMetaData {
	// Селект неисполненный
	private String select;
	// порядок сортировки
	private String orderBy;
	// индексы параметров в порядке использования
	private final HashMap<String, ArrayList<Integer>> parameters = new HashMap<String, ArrayList<Integer>>();

	public void setSelect(String select) {
		this.select = select;
	}

	public String getSelect() {
		return select;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * Names are upper-cased before storage, so adding id at 1 and then ID at 3 gives one entry,
	 * ID, mapped to [1, 3]. Repeated indexes are kept.
	 */
	public void addParameter(String param, int index) {
		String normalizeParam = param.toUpperCase();
		if (!parameters.containsKey(normalizeParam)) {
			parameters.put(normalizeParam, new ArrayList<Integer>());
		}
		parameters.get(normalizeParam).add(index);
	}

	/**
	 * Returns the stored list itself, or null for a parameter that was never added.
	 */
	public ArrayList<Integer> getParameterIndexes(String param) {
		String normalizeParam = param.toUpperCase();
		if (parameters != null) {
			return parameters.get(normalizeParam);
		} else {
			return null;
		}
	}

	public HashMap<String, ArrayList<Integer>> getParameters() {
		return parameters;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("select = (" + getSelect() + "), ");
		buffer.append("order-by = " + getOrderBy());
		return buffer.toString();
	}
}
