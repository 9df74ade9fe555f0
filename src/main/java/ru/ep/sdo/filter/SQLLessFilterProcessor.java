package ru.ep.sdo.filter;

/**
 * SQLLessFilterProcessor - трансформирует LessFilter в SQL выражение
 */
public class SQLLessFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует LessFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение  поля
     * @return трансформирует LessFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        // The field goes in $ delimiters, and the upper limit is bound through the ? parameter.
        return new StringBuilder().append('$').
                append(name).append('$').
                append(" < ?").toString();
    }

}
