package ru.ep.sdo.filter;

/**
 * SQLBetweenFilterProcessor - трансформирует BetweenFilter в SQL выражение
 */
public class SQLBetweenFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует BetweenFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение  поля
     * @return трансформирует BetweenFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        // The value is not written into the text. The expression expects two bound parameters,
        // lower bound then upper.
        return new StringBuilder().append('$').
                append(name).append('$').
                append(" BETWEEN ? AND ?").toString();
    }

}
