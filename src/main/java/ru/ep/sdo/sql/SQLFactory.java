package ru.ep.sdo.sql;

import java.util.Arrays;
import java.util.Comparator;

import ru.ep.sdo.def.AttributeMetaData;
import ru.ep.sdo.def.AttributeMetaDataList;

/**
 * Builds SQL text from attribute metadata. Placeholders appear in list order, so values must be
 * bound in that same order. An attribute whose id flag is null matches neither the id nor the
 * non-id filter, so it is left out of every clause.
 */
public class SQLFactory {

    /**
     * Создать sql блокировки.
     *
     * @param table имя таблицы.
     * @param attrs колонки и ключ.
     * @return sql
     */
    public static String createLockStatement(String table, AttributeMetaDataList attrs){
        StringBuffer sql = new StringBuffer("SELECT");
        boolean needSeparator = false;
        for (int i = 0; i < attrs.size(); i++) {
            SQLAttributeMetaData field = (SQLAttributeMetaData)attrs.get(i);
            // The lock selects only non-id columns. The id columns go into the WHERE clause below.
            if(Boolean.FALSE.equals(field.getId())){
                if (needSeparator) {
                    sql.append(",");
                }
                sql.append(" "+field.getColumnName());
                needSeparator = true;
            }
        }
        sql.append(" FROM "+table);
        sql.append(" WHERE");
        collection(sql, attrs, true, " AND");
        // NOWAIT makes the statement fail at once if the row is already locked, instead of waiting
        // for the lock.
        sql.append(" FOR UPDATE NOWAIT");
        return sql.toString();
    }

    /**
     * Создать sql вставки.
     *
     * @param tableName имя таблицы.
     * @param attributes поля для изменения.
     * @return sql
     */
    public static String createInsertStatement(String tableName, AttributeMetaDataList attributes){
        // Builds one column and one "?" per non-id attribute, in list order. Example: non-id a, b
        // gives "INSERT INTO t (a, b) VALUES (?, ?)".
        StringBuffer sql = new StringBuffer("INSERT INTO " + tableName + " (");
        StringBuffer sqlValues = new StringBuffer();
        boolean needSeparator = false;
        for(int i = 0; i < attributes.size(); i++) {
            SQLAttributeMetaData att = (SQLAttributeMetaData)attributes.get(i);
            // Не включаем идентификатор в заголовок
            if (Boolean.FALSE.equals(att.getId())) {
                if (needSeparator) {
                    sql.append(", ");
                    sqlValues.append(", ");
                }
                sql.append(att.getColumnName());
                sqlValues.append("?");
                needSeparator = true;
            }
        }
        sql.append(") VALUES (" + sqlValues + ")");
        return sql.toString();
    }
    /**
     * Создать sql обновления.
     *
     * @param tableName имя таблицы
     * @param attributes обновляемые поля
     * @return sql
     */
    public static String createUpdateStatement(String tableName, AttributeMetaDataList attributes){
        StringBuffer sql = new StringBuffer("UPDATE " + tableName + " SET");
        // Reorders the caller's list in place so that non-id attributes come before id ones. The
        // SET placeholders then precede the WHERE placeholders, matching the list order used for
        // binding. Arrays.sort is stable, so the order inside each group is kept.
        sortParametersForUpdate(attributes);
        collection(sql, attributes, false, ",");
        sql.append(" WHERE");
        collection(sql, attributes, true, " AND");
        return sql.toString();
    }

    /**
     * Создать sql удаления.
     *
     * @param tableName имя таблицы
     * @param attributes поля
     * @return sql
     */
    public static String createDeleteStatement(String tableName, AttributeMetaDataList attributes){
        StringBuffer sql = new StringBuffer("DELETE FROM " + tableName + " WHERE");
        collection(sql, attributes, true, " AND");
        return sql.toString();
    }

    /**
     * Appends " col = ?" for each attribute whose id flag equals isId, joined by separator. Example:
     * ids a, b with " AND" gives " a = ? AND b = ?". If nothing matches, nothing is appended.
     */
    private static void collection(StringBuffer sql, AttributeMetaDataList attributes, boolean isId, String separator){
        boolean needSeparator = false;
        for (int i = 0; i < attributes.size(); i++) {
            SQLAttributeMetaData field = (SQLAttributeMetaData)attributes.get(i);
            if (Boolean.valueOf(isId).equals(field.getId())) {
                if (needSeparator) {
                    sql.append(separator);
                }
                sql.append(" " + field.getColumnName() + " = ?");
                needSeparator = true;
            }
        }
    }

    private static void sortParametersForUpdate(AttributeMetaDataList attributes) {
        AttributeMetaData[] parametersArray = attributes.toArray(new AttributeMetaData[attributes.size()]);
        Arrays.sort(parametersArray, new AttributeMetaDataComparator());
        attributes.clear();
        attributes.addAll(Arrays.asList(parametersArray));
    }


    /**
     * Puts non-id before id and treats equal flags as equal. Both id flags must be non-null,
     * because p1.getId() is unboxed.
     */
    private static class AttributeMetaDataComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            SQLAttributeMetaData p1 = (SQLAttributeMetaData)o1;
            SQLAttributeMetaData p2 = (SQLAttributeMetaData)o2;
            if (!p1.getId().equals(p2.getId())) {
                if (p1.getId()) {
                    return 1;
                }
                return -1;
            }
            return 0;
        }
    }
}
