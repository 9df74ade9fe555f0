package ru.ep.sdo.filter;

/**
 * SQLInFilterProcessor - трансформирует InFilter в SQL выражение
 */
public class SQLInFilterProcessor implements FilterProcessor
{

    /**
     * Трансформирует InFilter в SQL выражение
     *
     * @param filter фильтр
     * @return трансформирует InFilter в SQL выражение
     */
    public String process(Filter filter)
    {
        String[] fieldNames = filter.getFieldNames();
        Object[] fieldValues = filter.getFieldValues();
        // Exactly one field name is required, because the IN list needs a single target column.
        if ((fieldNames == null) || (fieldNames.length != 1))
        {
            throw new IllegalStateException("InFilter must have only one fieldName");
        }
        // No values select nothing, as InFilter.match does; Oracle rejects an empty IN list.
        if (fieldValues.length == 0)
        {
            return "0 = 1";
        }
        String sqlField = '$' + fieldNames[0] + '$';
        StringBuilder sql = new StringBuilder();
        int batchIndex = 0;
        sql.append(sqlField).append(" IN (");
        int n = fieldValues.length;
        // параметры разбиваются на группы по 1000, объединённые через OR
        for (int i = 0; i < n; ++i)
        {
            if (batchIndex > 0)
            {
                sql.append(", ");
            }
            sql.append("?");
            ++batchIndex;
            // The i != n - 1 check prevents an empty trailing group. 1000 values give one list,
            // and 2500 give lists of 1000, 1000 and 500 joined by OR.
            if (batchIndex == 1000 && i != n - 1)
            {
                batchIndex = 0;
                sql.append(") OR ").append(sqlField).append(" IN (");
            }
        }
        sql.append(")");
        return sql.toString();
    }
}
