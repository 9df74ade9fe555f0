/*
 * Matches records whose field values equal the filter values ignoring case, by comparing their
 * toString forms lower-cased; the base Filter loop applies the operation across fields.
 */
package ru.ep.sdo.filter;

import com.jgoodies.binding.BindingUtils;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;

/**
 * Фильтр эквивалентности всех элементов, указанных в условии (без учета регистра).
 */
public class IgnoreCaseEqualFilter extends Filter {

    public IgnoreCaseEqualFilter() {
        super();
    }

    public IgnoreCaseEqualFilter(String[] fieldNames) {
        super(fieldNames);
    }

    public IgnoreCaseEqualFilter(String[] fieldNames, Object[] filterValues) {
        super(fieldNames, filterValues);
    }

    public IgnoreCaseEqualFilter(Filter filter) {
        super(filter);
    }

    @Override
    protected boolean match(ListModel listModel, Entity entity, int index, String fieldName, Object fieldValue, Object filterValue) {
        // Both sides are turned to text, so 5 and "5" match; if either side is null, the plain
        // comparison decides instead.
        if (fieldValue != null && filterValue != null) {
            return BindingUtils.equals(fieldValue.toString().toLowerCase(), 
                    filterValue.toString().toLowerCase());
        }
        return BindingUtils.equals(fieldValue, filterValue);
    }

}
