package ru.ep.sdo.filter;

/**
 * SQLMoreEqualFilterProcessor - трансформирует MoreEqualFilter в SQL выражение
 */
public class SQLMoreEqualFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует MoreEqualFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение  поля
     * @return трансформирует MoreEqualFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        // The field goes in $ delimiters, and the lower limit is bound through the ? parameter.
        return new StringBuilder().append('$').
                append(name).append('$').
                append(" >= ?").toString();
    }

}
