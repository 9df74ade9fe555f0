/*
 * Writes the changed BLOB and CLOB properties of one entity to its LOB table. dml splits the
 * parameter list into key columns, whose current values must be non-null, and LOB columns whose
 * property has changed. It then hands parallel name and value lists to a LobProcessor chosen for
 * the connection. The lock SQL from the metadata appears here only in log and error messages,
 * alongside the key values. Batch operation is not supported.
 */
package ru.ep.sdo.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.def.AttributeMetaDataList;
import ru.ep.sdo.lob.blob.SDOBlob;
import ru.ep.sdo.lob.clob.SDOClob;

/**
 * Выполнение DML-операций над LOB.
 */
public class SQLLobMetaDataProcessor extends SQLMetaDataProcessor<SQLLobMetaData> {
    /**
     * Filled per instance by the constructor from ServiceLoader, in provider order.
     */
    private List<LobProcessor> availableLobProcessors = new ArrayList<>();

    public SQLLobMetaDataProcessor() {
        for (LobProcessor lobProcessor : ServiceLoader.load(LobProcessor.class)) {
            availableLobProcessors.add(lobProcessor);
        }
    }

    @Override
    public void dml(SQLLobMetaData sqlMetaData, SQLSession session, Entity entity) {
        AttributeMetaDataList params = sqlMetaData.getParameters();
        String sql = sqlMetaData.getSql();

        ArrayList<Object> sqlParams = new ArrayList<>();

        try {
            // The first loaded processor whose apply accepts the connection wins; when none does,
            // an OracleLobProcessor is used.
            LobProcessor selectedLobProcessor = null;
            for (LobProcessor lobProcessor : availableLobProcessors) {
                if (lobProcessor.apply(session.getConnection())) {
                    selectedLobProcessor = lobProcessor;
                    break;
                }
            }

            if (selectedLobProcessor == null) {
                selectedLobProcessor = new OracleLobProcessor();
            }

            String table = sqlMetaData.getTable();
            boolean needSave = false;
            // blobColumnNames/blobs, clobColumnNames/clobs and idColumnNames/idValues are parallel
            // lists: entry i of a name list belongs to entry i of its value list.
            ArrayList<String> blobColumnNames = new ArrayList<>();
            ArrayList<String> clobColumnNames = new ArrayList<>();
            ArrayList<SDOBlob> blobs = new ArrayList<>();
            ArrayList<SDOClob> clobs = new ArrayList<>();
            ArrayList<String> idColumnNames = new ArrayList<>();
            ArrayList<Object> idValues = new ArrayList<>();

            for (int j = 0; j < params.size(); j++) {
                SQLParameterMetaData param = (SQLParameterMetaData)params.get(j);
                String name = param.getName();
                String columnName = param.getColumnName();
                // A parameter whose id flag is anything but FALSE, including null, is handled as a
                // key column.
                if (Boolean.FALSE.equals(param.getId())) {
                    boolean blob = isSDOBlobField(entity, name, session);
                    // The CLOB check runs only when the field is not a BLOB, so the blob flag
                    // alone decides which pair of lists receives the value.
                    if (blob || isSDOClobField(entity, name, session)) {
                        // Unchanged LOB properties are skipped; if none changed, needSave stays
                        // false and save is never called.
                        if (entity.isPropertyChanged(name)) {
                            needSave = true;
                            Object value = getParamValue(entity, name, true, session);
                            if (blob) {
                                blobColumnNames.add(columnName);
                                blobs.add((SDOBlob) value);
                            } else {
                                clobColumnNames.add(columnName);
                                clobs.add((SDOClob) value);
                            }
                        }
                    }
                } else {
                    // Key values are read from the current state (isNew true), not the old one,
                    // whatever version the parameter has.
                    Object idValue = getParamValue(entity, name, true, session);
                    if (idValue == null) {
                        // The catch below wraps this exception again, adding the SQL and the key
                        // values gathered so far.
                        throw new SDOException("Id for LOB object must be not null");
                    }
                    idColumnNames.add(columnName);
                    idValues.add(idValue);
                }
            }

            // Only key values go into sqlParams, in the same order as the id placeholders of the
            // lock statement, and they serve only the log and error messages.
            sqlParams.addAll(idValues);

            if (needSave) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Сохраняется lob, class = {}\n{}", entity.getClass().getName(), logMessage(sql, sqlParams));
                }
                if (session.getLogBuffer() != null) {
                    session.getLogBuffer().add(String.format("Сохраняется lob, class = %1$s\n%2$s", entity.getClass().getName(), logMessage(sql, sqlParams)));
                }

                selectedLobProcessor.save(session.getConnection(), table, blobs, blobColumnNames, clobs, clobColumnNames, idColumnNames, idValues);
            }
        }
        catch(Exception ex) {
            throw new SDOException(logMessage(sql, sqlParams), ex);
        }
    }

    @Override
    public void batchDml(SQLLobMetaData metaData, SQLSession session, List<Entity> entities) {
        // Every call throws, so callers must call dml once per entity.
        throw new UnsupportedOperationException("Unsupported batch operation for lob");
    }
}
