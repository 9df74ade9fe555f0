/*
 * Extension that writes BLOB and CLOB values into one table row, found by pairing idColumnNames
 * with idValues.
 */
package ru.ep.sdo.sql;

import java.sql.Connection;
import java.util.List;

import ru.ep.sdo.common.Extension;
import ru.ep.sdo.lob.blob.SDOBlob;
import ru.ep.sdo.lob.clob.SDOClob;

public interface LobProcessor extends Extension {

	void save(Connection connection, String tableName, List<SDOBlob> blobs, List<String> blobColumnNames, List<SDOClob> clobs, List<String> clobColumnNames, List<String> idColumnNames, List<Object> idValues) throws Exception;
	
}
