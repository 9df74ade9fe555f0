/*
 * Matches records whose field values differ from the filter values ignoring case, by negating the
 * lower-cased toString comparison; the base Filter loop combines the results across fields.
 */
package ru.ep.sdo.filter;

import com.jgoodies.binding.BindingUtils;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;

/**
 * Фильтр несоответствия всех элементов, указанных в условии (без учета регистра).
 */
public class IgnoreCaseNotEqualFilter extends Filter {

    public IgnoreCaseNotEqualFilter() {
        super();
    }

    public IgnoreCaseNotEqualFilter(String[] fieldNames) {
        super(fieldNames);
    }

    public IgnoreCaseNotEqualFilter(String[] fieldNames, Object[] filterValues) {
        super(fieldNames, filterValues);
    }

    public IgnoreCaseNotEqualFilter(Filter filter) {
        super(filter);
    }

    @Override
    protected boolean match(ListModel listModel, Entity entity, int index, String fieldName, Object fieldValue, Object filterValue) {
        // Example: "ABC" against "abc" gives false. When either side is null the result is the
        // negated plain comparison, so a null field against a non-null value matches.
        if (fieldValue != null && filterValue != null) {
            return !BindingUtils.equals(fieldValue.toString().toLowerCase(), 
                    filterValue.toString().toLowerCase());
        }
        return !BindingUtils.equals(fieldValue, filterValue);
    }

}
