/*
 * Helpers for LOB savers. setNulls writes NULL for each column whose value is null and reports
 * those positions. remove then drops the same positions from the value list and the column-name
 * list.
 */
package ru.ep.sdo.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.ep.sdo.common.Utils;

public class LobProcessorUtils {
	public static List<Integer> setNulls(Connection connection, String tableName, List<?> values, List<String> columnNames, List<String> idColumnNames, List<Object> idValues) throws Exception {
		List<Integer> nullIndexes = new ArrayList<>();
		List<String> nullColumns = new ArrayList<>();
		// Scanning from the end yields indexes in descending order, e.g. values [a, null, null]
		// give [2, 1].
		for (int i=values.size()-1; i>=0; i--) {
			if (values.get(i) == null) {
				nullIndexes.add(i);
				nullColumns.add(columnNames.get(i));
			}
		}
		if (!nullColumns.isEmpty()) {
			StringBuilder setNullSql = new StringBuilder();
			setNullSql.append("UPDATE " + tableName + "\n");
			setNullSql.append("SET\n");
			Utils.join(setNullSql, ", ", " = NULL\n", nullColumns);
			setNullSql.append("WHERE\n");
			Utils.join(setNullSql, "AND ", " = ?\n", idColumnNames);
			try (PreparedStatement stmt = connection.prepareStatement(setNullSql.toString())) {
				// Parameters bind in idColumnNames order, so idValues must line up with those
				// names one to one.
				for (int i=0; i<idValues.size(); i++) {
					stmt.setObject(i+1, idValues.get(i));
				}
				stmt.executeUpdate();
			}
		}
		return nullIndexes;
	}

	public static <T> List<T> remove(List<T> data, List<Integer> indexesForRemove) {
		List<T> newData = new ArrayList<>(data);
		List<Integer> sortIndexes = new ArrayList<>(indexesForRemove);
		// Removing from the highest index down keeps the lower indexes valid; removing 1 before 2
		// would shift the element at 2.
		Collections.sort(sortIndexes, new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				return o2.compareTo(o1);
			}
		});
		for (Integer index : sortIndexes) {
			newData.remove(index.intValue());
		}
		return newData;
	}

}
