package ru.ep.sdo.filter;

/**
 * Фильтр простого сравнения всех элементов, указанных в условии, по маске, 
 * сравнение идет без учета регистра.
 */
public class IgnoreCaseLikeFilter extends LikeFilter {

    /**
     * Adds no matching of its own and inherits LikeFilter's test; only its exact class tells
     * processors apart.
     */
    public IgnoreCaseLikeFilter() {
        super();
    }

    public IgnoreCaseLikeFilter(String[] fieldNames) {
        super(fieldNames);
    }

    public IgnoreCaseLikeFilter(String[] fieldNames, Object[] filterValues) {
        super(fieldNames, filterValues);
    }

    public IgnoreCaseLikeFilter(Filter filter) {
        super(filter);
    }

}
