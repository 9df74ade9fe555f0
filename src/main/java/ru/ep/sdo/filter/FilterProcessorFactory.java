package ru.ep.sdo.filter;

/**
 * Фабрика обработчиков условий отбора записей.
 */
public interface FilterProcessorFactory {
    /**
     * @param filter
     * @return процессор для обработки указанного фильтра
     */
    FilterProcessor getProcessor(Filter filter);
}
