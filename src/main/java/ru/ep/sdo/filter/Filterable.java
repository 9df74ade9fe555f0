package ru.ep.sdo.filter;

/**
 * Интерфейс для компонентов с возможностью задания условия для отбора записей.
 */
public interface Filterable {
    /**
     * Устанавливает условие для отбора выводимых записей.
     * 
     * @param filter условие
     */
    void setFilter(Filter filter);
    
    /**
     * установленное условие для отбора выводимых записей или null.
     * 
     * @return условие
     */
    Filter getFilter();
    
}
