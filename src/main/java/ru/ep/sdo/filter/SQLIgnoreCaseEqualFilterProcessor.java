package ru.ep.sdo.filter;

/**
 * SQLIgnoreCaseEqualFilterProcessor - трансформирует IgnoreCaseEqualFilter в SQL выражение
 */
public class SQLIgnoreCaseEqualFilterProcessor extends AbstractSQLFilterProcessor
{

    /**
     * Трансформирует IgnoreCaseEqualFilter в SQL выражение
     *
     * @param name название поля
     * @param value значение поля
     * @return трансформирует IgnoreCaseEqualFilter в SQL выражение
     */
    protected String processOperator(String name, Object value)
    {
        StringBuilder field = new StringBuilder("UPPER($").
                append(name).append("$)");

        StringBuilder param = new StringBuilder("UPPER(");
        param.append("?)");

        // Both the column and the bound parameter are upper-cased, so the comparison ignores
        // letter case. For example, 'abc' equals 'ABC'.
        return field.append(" = ").append(param).toString();
    }
}
