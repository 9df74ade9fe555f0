/*
 * Oracle LobProcessor that saves the LOB columns of one row in three steps. First, null values are
 * written as SQL NULL and dropped. Next, the remaining columns are set to EMPTY_BLOB() or
 * EMPTY_CLOB(). Last, the row is selected FOR UPDATE NOWAIT and each source stream is copied into
 * its locator. Blobs and their column names, like clobs and theirs, must be parallel lists.
 */
package ru.ep.sdo.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.common.OracleExtention;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.lob.blob.SDOBlob;
import ru.ep.sdo.lob.clob.SDOClob;

public class OracleLobProcessor extends OracleExtention implements LobProcessor {

	@Override
	public void save(Connection connection, String tableName, List<SDOBlob> blobs, List<String> blobColumnNames, List<SDOClob> clobs, List<String> clobColumnNames, List<String> idColumnNames, List<Object> idValues)
			throws Exception {

		// setNulls and both remove calls share one index list, so each value and its column name
		// are dropped together.
		List<Integer> nullIndexes = LobProcessorUtils.setNulls(connection, tableName, blobs, blobColumnNames, idColumnNames, idValues);
		blobs = LobProcessorUtils.remove(blobs, nullIndexes);
		blobColumnNames = LobProcessorUtils.remove(blobColumnNames, nullIndexes);

		nullIndexes = LobProcessorUtils.setNulls(connection, tableName, clobs, clobColumnNames, idColumnNames, idValues);
		clobs = LobProcessorUtils.remove(clobs, nullIndexes);
		clobColumnNames = LobProcessorUtils.remove(clobColumnNames, nullIndexes);

		// columnNames keeps the blob columns first, then the clob columns, the order in which the
		// result columns are read below.
		List<String> columnNames = new ArrayList<>();
		columnNames.addAll(blobColumnNames);
		columnNames.addAll(clobColumnNames);

		// Nothing is left to write after the NULL updates, so no further statement runs.
		if (columnNames.isEmpty()) {
			return;
		}

		// сначала инициализируем LOB-столбцы пустыми значениями
		StringBuilder updateSql = new StringBuilder();
		updateSql.append("UPDATE " + tableName + "\n");
		updateSql.append("SET\n");
		boolean appended = Utils.join(updateSql, ", ", " = EMPTY_BLOB()\n", blobColumnNames);
		// A comma between the two groups goes in only when blob columns were written and clob
		// columns follow.
		if (appended && !clobColumnNames.isEmpty()) {
			updateSql.append(", ");
		}
		Utils.join(updateSql, ", ", " = EMPTY_CLOB()\n", clobColumnNames);
		updateSql.append("WHERE\n");
		Utils.join(updateSql, "AND ", " = ?\n", idColumnNames);

		int rowCount;
		try (PreparedStatement stmt = connection.prepareStatement(updateSql.toString())) {
			for (int i=0; i<idValues.size(); i++) {
				stmt.setObject(i+1, idValues.get(i));
			}
			rowCount = stmt.executeUpdate();
		}

		// Zero updated rows means no row matches the ids, so the LOB writes would have no target.
		if (rowCount == 0) {
			throw new SDOException("Not found row in table \"" + tableName + "\"");
		}
		
		// затем блокируем строку и пишем содержимое в полученные LOB-локаторы
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT\n");
		Utils.join(sql, ", ", "\n", columnNames);
		sql.append("FROM ").append(tableName).append("\n");
		sql.append("WHERE\n");
		Utils.join(sql, "AND ", " = ?\n", idColumnNames);
		// NOWAIT makes the select fail at once, instead of waiting, when another session holds the
		// row lock.
		sql.append("FOR UPDATE NOWAIT");

		try (PreparedStatement stmt = connection.prepareStatement(sql.toString())) {
			for (int i=0; i<idValues.size(); i++) {
				stmt.setObject(i+1, idValues.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				// col walks the select list in the same blob-then-clob order as columnNames.
				int col = 1;
				for (SDOBlob sdoBlob : blobs) {
					BLOB blob = (BLOB)rs.getBlob(col++);
					try (InputStream in = sdoBlob.openStream()) {
						try (OutputStream out = blob.getBinaryOutputStream()) {
							Utils.copy(in, out);
							out.flush();
						}
					}
				}
				for (SDOClob sdoClob : clobs) {
					CLOB clob = (CLOB)rs.getClob(col++);
					try (Reader reader = sdoClob.getCharacterStream()) {
						try (Writer writer = clob.getCharacterOutputStream()) {
							Utils.copy(reader, writer);
							writer.flush();
						}
					}
				}
			}
			rs.close();
		}
	}
	
}
