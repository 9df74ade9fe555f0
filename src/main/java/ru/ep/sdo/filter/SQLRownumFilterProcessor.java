package ru.ep.sdo.filter;

/**
 * SQLRownumFilterProcessor - трансформирует RownumFilter в SQL выражение
 */
public class SQLRownumFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует RownumFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение поля
     * @return трансформирует RownumFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        // Field name and value are ignored. The limit is the single bound parameter, so a limit of
        // 5 returns four rows.
        return "ROWNUM < ?";
    }
}
