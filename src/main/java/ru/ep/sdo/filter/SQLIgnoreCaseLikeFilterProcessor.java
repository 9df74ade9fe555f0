package ru.ep.sdo.filter;

/**
 * SQLIgnoreCaseLikeFilterProcessor - трансформирует IgnoreCaseLikeFilter в SQL выражение
 */
public class SQLIgnoreCaseLikeFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует IgnoreCaseLikeFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение поля
     * @return трансформирует IgnoreCaseLikeFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        StringBuilder field = new StringBuilder("UPPER($").
                append(name).append("$)");

        StringBuilder param = new StringBuilder("UPPER(");
        param.append("?)");

        // Both sides are upper-cased, so the pattern matches regardless of letter case. LIKE
        // wildcards are unaffected by UPPER.
        return field.append(" LIKE ").append(param).toString();
    }
}
