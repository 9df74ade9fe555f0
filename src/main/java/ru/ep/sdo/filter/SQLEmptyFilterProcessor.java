package ru.ep.sdo.filter;

/**
 * SQLEmptyFilterProcessor
 */
public class SQLEmptyFilterProcessor implements FilterProcessor
{
    /**
     * Трансформирует фильтр filter в sql фильтр
     *
     * @param filter фильтр
     * @return трансформирует фильтр filter в sql фильтр
     */
    public String process(Filter filter)
    {
        // Always-false condition, so an EmptyFilter selects no rows whatever it holds.
        return "0 = 1";
    }
}
