/*
 * Finds JDBC '?' placeholders while ignoring any inside block comments, line comments,
 * single-quoted literals and double-quoted identifiers, and converts between '?' and ':name'
 * forms. It also binds values onto a PreparedStatement and runs it. For each candidate, skip
 * reports the end of the earliest such region that opens before it, and every scanner jumps past
 * that end and searches again. Param ties a name to a zero-based placeholder position:
 * removeNamedParams produces Params and putNamedParams consumes them.
 */
package ru.ep.sdo.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class UtilsSQL {
	private UtilsSQL() {
	}

	/**
	 * Each row pairs an opening marker with its closer; a region whose closer is missing is taken
	 * to run to the last character.
	 */
	private static final String[][] skips = {{"/*", "*/"}, {"'", "'"}, {"--", "\n"}, {"\"", "\""}};

	/**
	 * Of the four region kinds, takes the one opening earliest at or after startPos but before
	 * index, and returns its closing position, or -1 if none does. For "'--?'" with the '?' at 3,
	 * the quote at 0 beats the "--" at 1, so 4 is returned.
	 */
	private static int skip(String query, int index, int startPos) {
		int[] res = null;
		for (String[] se: skips) {
			int[] r = skip(query, index, startPos, se[0], se[1]);
			if (res == null || (r != null && r[0] < res[0])) {
				res = r;
			}
		}
		if (res == null) return -1;
		return res[1];
	}

	private static int[] skip(String query, int index, int startPos, String begin, String end) {
		int n = query.indexOf(begin, startPos);
		if (n!=-1 && index > n) {
			int e = query.indexOf(end, n + 1);
			if (e == -1)
				e = query.length()-1;
			return new int[] {n, e};
		}
		return null;
	}

	/**
	 * Searches only real placeholders, counting from zero. For "select '?', ?", index 0 gives 12
	 * because the quoted '?' at 8 is skipped; -1 means there are too few placeholders.
	 */
	public static int indexOf(String query, int paramIndex) {
		int startPos = 0, i = 0;
		int n = query.indexOf('?', startPos);

		while (n!=-1) {
			int skipEnd = skip(query, n, startPos);
			if (skipEnd != -1) {
				n = skipEnd;
			} else {
				if (paramIndex == i) return n;
				i++;
			}
			startPos = n+1;
			n = query.indexOf('?', startPos);
		}
		return -1;
	}

	/**
	 * Sorts params in place by index, then walks them with p beside the placeholder counter i, so
	 * "a=? and b=?" with Param("y",1) becomes "a=? and b=:y". p advances only on a match, so after
	 * a duplicate index no later param is placed.
	 */
	public static String putNamedParams(String query, List<Param> params) {
		StringBuilder result = new StringBuilder();

		Collections.sort(params);
		int p = 0;
		int startPos = 0, i = 0;
		int n = query.indexOf('?', startPos);

		while (n!=-1) {
			int skipEnd = skip(query, n, startPos);
			if (skipEnd != -1) {
				n = skipEnd;
				result.append(query.substring(startPos, n+1));
			} else {
				result.append(query.substring(startPos, n));
				Param param = null;
				if (p < params.size())
					param = params.get(p);
				if (param != null && param.getIndex() == i) {
					p++;
					result.append(':');
					result.append(param.getName());
				} else {
					result.append('?');
				}
				i++;
			}
			startPos = n+1;
			n = query.indexOf('?', startPos);
		}
		result.append(query.substring(startPos));
		return result.toString();
	}

	/**
	 * Turns each ':name' and each '?' into '?' and numbers both kinds together. "x=:id and y=?"
	 * gives "x=? and y=?" and adds Param("id",0) when params is not null.
	 */
	public static String removeNamedParams(String query, List<Param> params) {
		StringBuilder result = new StringBuilder();
		int i = 0;

		int startPos = 0;
		int n = indexOf(query, startPos, ':', '?');

		while (n!=-1) {
			int skipEnd = skip(query, n, startPos);
			if (skipEnd != -1) {
				n = skipEnd;
				result.append(query.substring(startPos, n+1));
			} else {
				result.append(query.substring(startPos, n));
				result.append('?');
				// The name runs to the first character that is not an identifier part. A bare
				// colon still becomes '?' with an empty name. n is left on the name's last
				// character so scanning resumes right after it.
				if (query.charAt(n) == ':') {
					n++;
					int nameEnd = getParamEnd(query, n);
					if (params != null)
						params.add(new Param(query.substring(n, nameEnd), i));
					n = nameEnd-1;
				}
				i++;
			}

			startPos = n+1;
			n = indexOf(query, startPos, ':', '?');
		}
		result.append(query.substring(startPos));
		return result.toString();
	}

	public static int getParamsCount(String query) {
		int startPos = 0;
		int n = query.indexOf('?', startPos);
		int count = 0;

		while (n!=-1) {
			int skipEnd = skip(query, n, startPos);
			if (skipEnd != -1) {
				n = skipEnd;
			} else {
				count++;
			}
			startPos = n+1;
			n = query.indexOf('?', startPos);
		}
		return count;
	}

	private static int getParamEnd(String query, int index) {
		while (index < query.length() && Character.isJavaIdentifierPart(query.charAt(index)))
			index++;
		return index;
	}

	private static int indexOf(String query, int startPos, char ... chars) {
		int res = -1;
		for (char ch: chars) {
			int n = query.indexOf(ch, startPos);
			if (res == -1 || (n != -1 && n < res))
				res = n;
		}
		return res;
	}

	/** Class contains named sql parameter */
	public static class Param implements Comparable<Param> {
		private final int index;
		private final String name;

		public Param(String name, int index) {
			this.name = name;
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		/**
		 * Ordering, equals and hashCode use only index; the name is ignored.
		 */
		@Override
		public int compareTo(Param o) {
			return index - o.index;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + index;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof Param))
				return false;
			Param other = (Param) obj;
			if (index != other.index)
				return false;
			return true;
		}
	}

	/**
	 * JDBC positions start at 1; paramTypes must hold at least as many entries as paramValues.
	 */
	public static void bindParams(PreparedStatement stm, List<?> paramValues, List<Integer> paramTypes) throws SQLException {
		int paramCount = paramValues.size();
		for (int i = 0; i < paramCount; i++) {
			bindParam(stm, i+1, paramValues.get(i), paramTypes.get(i));
		}
	}

	public static void bindParam(PreparedStatement stm, int i, Object paramValue, Integer paramType) throws SQLException {
		if (paramValue == null) {
			// The type is used only for nulls. It is unboxed here, so a null type throws
			// NullPointerException.
			stm.setNull(i, paramType);
			return;
		}

		SDOTypeMap typeMap = SDOTypeMap.findByJavaType(paramValue.getClass().getName());
		if (typeMap == null) {
			stm.setObject(i, paramValue);
			return;
		}

		stm.setObject(i, paramValue, typeMap.getSQLTypeId());
	}

	public static void execute(Connection connection, String sql, List<Object> paramValues, List<Integer> paramTypes) throws SQLException {
		try (PreparedStatement stm = connection.prepareStatement(sql)) {
			bindParams(stm, paramValues, paramTypes);
			StatementExecutor.Utils.execute(stm);
		}
	}
}
