/*
 * Matches records whose field values equal the filter's values, one value per field, using the
 * base Filter loop and its operation.
 */
package ru.ep.sdo.filter;

import com.jgoodies.binding.BindingUtils;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;

/**
 * Фильтр эквивалентности всех элементов, указанных в условии.
 */
public class EqualFilter extends Filter {

    public EqualFilter() {
        super();
    }

    public EqualFilter(String[] fieldNames) {
        super(fieldNames);
    }

    public EqualFilter(String[] fieldNames, Object[] filterValues) {
        super(fieldNames, filterValues);
    }

    /**
     * Single-field shortcut that wraps the name and the value in one-element arrays.
     */
    public EqualFilter(String fieldName, Object filterValue) {
        this(new String[] {fieldName}, new Object[] {filterValue});
    }

    public EqualFilter(Filter filter) {
        super(filter);
    }

    @Override
    protected boolean match(ListModel listModel, Entity entity, int index, String fieldName, Object fieldValue, Object filterValue) {
        // BindingUtils.equals is used so null values can be compared without a
        // NullPointerException.
        return BindingUtils.equals(fieldValue, filterValue);
    }

}
