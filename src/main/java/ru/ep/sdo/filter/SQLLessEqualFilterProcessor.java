package ru.ep.sdo.filter;

/**
 * SQLLessEqualFilterProcessor - трансформирует LessEqualFilter в SQL выражение
 */
public class SQLLessEqualFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует LessEqualFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение  поля
     * @return трансформирует LessEqualFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        // The field goes in $ delimiters, and the comparison value is bound through the ?
        // parameter.
        return new StringBuilder().append('$').
                append(name).append('$').
                append(" <= ?").toString();
    }

}
