package ru.ep.sdo.filter;

/**
 * Обработчик условий отбора записей.
 */
public interface FilterProcessor {
    /**
     * @param filter
     * @return обрабатываемое условие отбора записей
     */
    String process(Filter filter);
}
