package ru.ep.sdo.filter;

import java.util.ArrayList;

/**
 * SQLIsNotNullFilterProcessor - трансформирует IsNotNullFilter в SQL выражение
 */
public class SQLIsNotNullFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует IsNotNullFilter в SQL выражение
     *
     * @param filter фильтр
     * @return трансформирует IsNotNullFilter в SQL выражение
     */
    public String process(Filter filter)
    {
        // Overrides process because the test takes no parameter. It builds one fragment per field
        // name with a null value and joins them with the filter's operation.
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
     * Трансформирует IsNotNullFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение  поля
     * @return трансформирует IsNotNullFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        return new StringBuilder().append('$').
                append(name).append('$').
                append(" IS NOT NULL").toString();
    }

}
