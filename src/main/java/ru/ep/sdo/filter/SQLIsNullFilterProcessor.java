package ru.ep.sdo.filter;

import java.util.ArrayList;

/**
 * SQLIsNullFilterProcessor - трансформирует IsNullFilter в SQL выражение
 */
public class SQLIsNullFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует IsNullFilter в SQL выражение
     *
     * @param filter фильтр
     * @return трансформирует IsNullFilter в SQL выражение
     */
    public String process(Filter filter)
    {
        // Overrides process because IS NULL binds nothing. It builds one fragment per field name
        // and joins them with the filter's operation.
        String[] fieldNames = filter.getFieldNames();
        ArrayList<String> filterStrings = new ArrayList<String>();
        // Null field names yield no fragments.
        for (int i = 0; (fieldNames != null) && (i < fieldNames.length); i++)
        {
            String processString = processOperator(fieldNames[i], null);
            filterStrings.add(processString);
        }
        return processStrings(filterStrings, filter.getOperation());
    }

    /**
     * Трансформирует IsNullFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение  поля
     * @return трансформирует IsNullFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        return new StringBuilder().append('$').
                append(name).append('$').
                append(" IS NULL").toString();
    }

}
