package ru.ep.sdo.filter;

/**
 * SQLMoreFilterProcessor - трансформирует MoreFilter в SQL выражение
 */
public class SQLMoreFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует MoreFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение  поля
     * @return трансформирует MoreFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        // The field goes in $ delimiters, and the lower limit is bound through the ? parameter.
        return new StringBuilder().append('$').
                append(name).append('$').
                append(" > ?").toString();
    }

}
