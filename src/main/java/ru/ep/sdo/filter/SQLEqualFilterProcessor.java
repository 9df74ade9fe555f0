package ru.ep.sdo.filter;

/**
 * SQLEqualFilterProcessor - трансформирует EqualFilter в SQL выражение
 */
public class SQLEqualFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует EqualFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение  поля
     * @return трансформирует EqualFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        // The field name is wrapped in $ delimiters, and the value is left to the ? parameter.
        return new StringBuilder().append('$').
                append(name).append('$').
                append(" = ?").toString();
    }

}
