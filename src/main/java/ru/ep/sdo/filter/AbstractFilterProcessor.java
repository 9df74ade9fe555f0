package ru.ep.sdo.filter;

import java.util.ArrayList;

/**
 * Базовый класс для обработчиков фильтров.
 */
public abstract class AbstractFilterProcessor implements FilterProcessor {
    
    /**
     * Обрабатывает массив выражений и операцию между ними.
     * 
     * @param strings строки выражений
     * @param operation операция между ними, см. {@link Filter#getOperation()}
     * @return результирующее выражение
     */
    public String processStrings(ArrayList<String> strings, String operation) {
        // Only AND and OR are handled; any other operation gives an empty string, and a null
        // operation throws NullPointerException.
        if (operation.equals(Filter.OPERATION_AND)) {
            return processAnd(strings.toArray(new String[strings.size()]));
        } else if (operation.equals(Filter.OPERATION_OR)) {
            return processOr(strings.toArray(new String[strings.size()]));
        } else {
            return "";
        }
    }

    /**
     * Обработка операции AND для массива выражений.
     * 
     * @param strings
     * @return результирующее выражение
     */
    protected abstract String processAnd(String[] strings);

    /**
     * Обработка операции OR для массива выражений.
     * 
     * @param strings
     * @return результирующее выражение
     */
    protected abstract String processOr(String[] strings);
}
