/*
 * Builds the SQL filter-processor registry by registering one processor per core filter class.
 * Nested filters stay in the same registry: the multi-filter processor gets this factory and looks
 * up a processor for each child filter.
 */
package ru.ep.sdo.filter;

/**
 * SQLFilterProcessorFactory - фабрика фильтров для sql
 *
 * Все фильтры ядра
 */
public class SQLFilterProcessorFactory extends AbstractFilterProcessorFactory
{
    /**
     * Constructor.
     */
    public SQLFilterProcessorFactory()
    {
        // An empty filter always becomes "0 = 1", which no row satisfies.
        registerProcessor(EmptyFilter.class, new SQLEmptyFilterProcessor());
        // Passing this factory lets child filters, including nested multi-filters, be converted
        // recursively; each non-blank child result is wrapped in parentheses before joining.
        registerProcessor(MultiFilter.class, new SQLMultiFilterProcessor(this));
        registerProcessor(EqualFilter.class, new SQLEqualFilterProcessor());
        registerProcessor(NotEqualFilter.class, new SQLNotEqualFilterProcessor());
        registerProcessor(IsNullFilter.class, new SQLIsNullFilterProcessor());
        registerProcessor(IsNotNullFilter.class, new SQLIsNotNullFilterProcessor());
        registerProcessor(MoreFilter.class, new SQLMoreFilterProcessor());
        registerProcessor(MoreEqualFilter.class, new SQLMoreEqualFilterProcessor());
        registerProcessor(LessFilter.class, new SQLLessFilterProcessor());
        registerProcessor(LessEqualFilter.class, new SQLLessEqualFilterProcessor());
        registerProcessor(BetweenFilter.class, new SQLBetweenFilterProcessor());
        registerProcessor(LikeFilter.class, new SQLLikeFilterProcessor());
        registerProcessor(IgnoreCaseLikeFilter.class, new SQLIgnoreCaseLikeFilterProcessor());
        // The field name is ignored; the output is always "ROWNUM < ?".
        registerProcessor(RownumFilter.class, new SQLRownumFilterProcessor());
        registerProcessor(IgnoreCaseEqualFilter.class, new SQLIgnoreCaseEqualFilterProcessor());
        registerProcessor(IgnoreCaseNotEqualFilter.class, new SQLIgnoreCaseNotEqualFilterProcessor());
        // In-filter placeholders are split into groups of 1000 joined by OR, so 2500 values give
        // IN lists of 1000, 1000 and 500; no values give "0 = 1".
        registerProcessor(InFilter.class, new SQLInFilterProcessor());
    }
}
