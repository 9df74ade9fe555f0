package ru.ep.sdo.filter;

/**
 * SQLIgnoreCaseNotEqualFilterProcessor - трансформирует IgnoreCaseNotEqualFilter в SQL выражение
 */
public class SQLIgnoreCaseNotEqualFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует IgnoreCaseNotEqualFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение поля
     * @return трансформирует IgnoreCaseNotEqualFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        StringBuilder field = new StringBuilder("UPPER($").
                append(name).append("$)");

        StringBuilder param = new StringBuilder("UPPER(");
        param.append("?)");

        // Both the column and the parameter are upper-cased, so 'abc' and 'ABC' count as equal and
        // are excluded.
        return field.append(" <> ").append(param).toString();
    }
}
