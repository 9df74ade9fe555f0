/*
 * Turns a Filter into an SQL condition string. process builds one condition per field name through
 * processOperator, then processStrings joins them with AND or OR according to the filter's
 * operation.
 */
package ru.ep.sdo.filter;

import java.util.ArrayList;

/**
 * Базовый класс для обработчиков SQL фильтров.
 */
public abstract class AbstractSQLFilterProcessor extends AbstractFilterProcessor {
    @Override
    public String process(Filter filter) {
        String[] fieldNames = filter.getFieldNames();
        Object[] fieldValues = filter.getFieldValues();
        ArrayList filterStrings = new ArrayList<String>();
        // Values are indexed in step with names, so the filter needs at least as many values as
        // names; a null name array yields no conditions.
        for (int i = 0; fieldNames != null && i < fieldNames.length; i++) {
            String processString = processOperator(fieldNames[i], fieldValues[i]);
            filterStrings.add(processString);
        }
        // An empty list comes back from either join method as an empty string.
        return processStrings(filterStrings, filter.getOperation());
    }

    @Override
    protected String processAnd(String[] strings) {
        // Parts are joined without parentheses; for example, ["a = ?", "b = ?"] gives "a = ? AND b
        // = ?".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; strings != null && i < strings.length; i++) {
            if (i > 0) {
                buffer.append(" AND ");
            }
            buffer.append(strings[i]);
        }
        return buffer.toString();
    }

    @Override
    protected String processOr(String[] strings) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; strings != null && i < strings.length; i++) {
            if (i > 0) {
                buffer.append(" OR ");
            }
            buffer.append(strings[i]);
        }
        return buffer.toString();
    }

    /**
     * Формирует условие SQL для одного поля.
     * 
     * @param name наименование поля
     * @param value искомое значение поля
     * @return строка SQL для указанного поля и его значения
     */
    protected String processOperator(String name, Object value) {
        // Subclasses supply the per-field condition by overriding this.
        return null;
    }

}
