package ru.ep.sdo.filter;

/**
 * SQLLikeFilterProcessor - трансформирует LikeFilter в SQL выражение
 */
public class SQLLikeFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует LikeFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение  поля
     * @return трансформирует LikeFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        // The pattern itself is bound through the ? parameter, not written into the SQL text.
        return new StringBuilder().append('$').
                append(name).append('$').
                append(" LIKE ?").toString();
    }

}
