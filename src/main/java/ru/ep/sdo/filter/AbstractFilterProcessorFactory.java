package ru.ep.sdo.filter;

import java.util.HashMap;

import ru.ep.sdo.SDOException;

/**
 * Базовый класс для фабрики обработчиков фильтров.
 */
public abstract class AbstractFilterProcessorFactory implements FilterProcessorFactory {
    /** Мапа для соответствия типов фильтров и обработчиков */
    private final HashMap<Class<? extends Filter>, FilterProcessor> map = new HashMap<Class<? extends Filter>, FilterProcessor>();

    /**
     * Реистрация процессора для обработки указанного фильтра.
     * 
     * @param filterClass класс фильтра
     * @param filterProcessor обработчик фильтра
     */
    public void registerProcessor(Class<? extends Filter> filterClass, FilterProcessor filterProcessor) {
        // Registering the same class again replaces its earlier processor.
        map.put(filterClass, filterProcessor);
    }

    @Override
    public FilterProcessor getProcessor(Filter filter) {
        // Lookup uses the exact runtime class, so a subclass such as IgnoreCaseLikeFilter needs
        // its own registration and does not inherit LikeFilter's.
        Class<? extends Filter> filterClass = filter.getClass();
        FilterProcessor filterProcessor = map.get(filterClass);
        if (filterProcessor == null) {
            throw new SDOException("Не найден обработчик для фильтра " + filterClass.getName());
        }
        return filterProcessor;
    }
}
