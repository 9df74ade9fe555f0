package ru.ep.sdo.filter;

import java.util.ArrayList;

/**
 * SQLMultiFilterProcessor - трансформирует MultiFilter в SQL выражение
 */
public class SQLMultiFilterProcessor extends AbstractSQLFilterProcessor
{
    /**
     * Фабрика фильтров
     */
    private final FilterProcessorFactory filterProcessorFactory;

    /**
     * Constructor.
     *
     * @param filterProcessorFactory фабрика для фильтров
     */
    public SQLMultiFilterProcessor(FilterProcessorFactory filterProcessorFactory)
    {
        super();
        this.filterProcessorFactory = filterProcessorFactory;
    }

    /**
     * Трансформирует фильтр filter в sql фильтр
     *
     * @param filter фильтр
     * @return трансформирует фильтр filter в sql фильтр
     */
    public String process(Filter filter)
    {
        Filter[] filters = ((MultiFilter) filter).getFilters();

        ArrayList<String> filterStrings = new ArrayList<String>();

        for (int i = 0; i < filters.length; i++)
        {
            // Each child is translated by the processor registered for it, so nested MultiFilters
            // recurse through this method.
            String processString = filterProcessorFactory.getProcessor(filters[i]).process(
                    filters[i]);
            // Blank fragments are dropped, so no empty "()" reaches the joined expression.
            if (!processString.trim().equals(""))
            {
                // Parentheses keep each child's own AND/OR grouping intact when joined with this
                // filter's operation.
                processString = "(" + processString + ")";
                filterStrings.add(processString);
            }
        }

        return processStrings(filterStrings, filter.getOperation());
    }

}
