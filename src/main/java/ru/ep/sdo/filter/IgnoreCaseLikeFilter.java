package ru.ep.sdo.filter;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;

/**
 * Фильтр простого сравнения всех элементов, указанных в условии, по маске, 
 * сравнение идет без учета регистра.
 */
public class IgnoreCaseLikeFilter extends LikeFilter {

    /**
     * Its exact class tells processors apart.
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

    @Override
    protected boolean match(ListModel listModel, Entity entity, int index, String fieldName, Object fieldValue, Object filterValue) {
        // LikeFilter's test on both sides upper-cased, as the SQL UPPER(field) LIKE UPPER(?) does.
        return super.match(listModel, entity, index, fieldName,
                fieldValue == null ? null : fieldValue.toString().toUpperCase(),
                filterValue == null ? null : filterValue.toString().toUpperCase());
    }

}
