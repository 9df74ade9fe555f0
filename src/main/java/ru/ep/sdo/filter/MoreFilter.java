package ru.ep.sdo.filter;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;

/**
 * Фильтр сравнения больше всех элементов, указанных в условии.
 */
public class MoreFilter extends Filter {

    public MoreFilter() {
        super();
    }

    public MoreFilter(String[] fieldNames) {
        super(fieldNames);
    }

    public MoreFilter(String[] fieldNames, Object[] fieldValues) {
        super(fieldNames, fieldValues);
    }

    public MoreFilter(Filter filter) {
        super(filter);
    }

    @Override
    protected boolean match(ListModel listModel, Entity entity, int index, String fieldName, Object fieldValue, Object filterValue) {
        // A null on either side never matches, as in SQL.
        // If only the filter value is Comparable, the comparison is made from its side with the
        // sign reversed. Example: field 7, filter 5 gives true, and field 5 gives false.
        if (fieldValue == null || filterValue == null) {
            return false;
        } else if (fieldValue instanceof Comparable) {
            return ((Comparable<Object>) fieldValue).compareTo(filterValue) > 0;
        } else if (filterValue instanceof Comparable) {
            return ((Comparable) filterValue).compareTo(fieldValue) < 0;
        }
        return false;
    }

}
