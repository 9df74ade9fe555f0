package ru.ep.sdo.filter;

/**
 * SQLNotEqualFilterProcessor - трансформирует NotEqualFilter в SQL выражение
 */
public class SQLNotEqualFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует NotEqualFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение  поля
     * @return трансформирует NotEqualFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        // The field goes in $ delimiters, and the excluded value is bound through the ? parameter.
        return new StringBuilder().append('$').
                append(name).append('$').
                append(" <> ?").toString();
    }

}
