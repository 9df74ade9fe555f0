package ru.ep.sdo.filter;

import com.jgoodies.binding.BindingUtils;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;

/**
 * NotEqualFilter - фильтр, позволяющий фильтровать поля по условию "неравно"
 */
public class NotEqualFilter extends Filter
{
    /**
     * Constructor.
     */
    public NotEqualFilter()
    {
        super();
    }

    /**
     * Constructor.
     */
    public NotEqualFilter(String[] fieldNames)
    {
        super(fieldNames);
    }

    /**
     * Constructor.
     */
    public NotEqualFilter(String[] fieldNames, Object[] fieldValues)
    {
        super(fieldNames, fieldValues);
    }

    /**
     * Constructor.
     */
    public NotEqualFilter(Filter filter)
    {
        super(filter);
    }

    /**
     * Возвращает true, если заданные fieldName и fieldValue in
     * entity подходят под условия фильтра.
     *
     * @param entity entity
     * @param fieldName fieldName
     * @param fieldValue fieldValue in entity
     * @param filterValue значение фильтра
     * @return true, если заданные fieldName и fieldValue in
     * entity подходят под условия фильтра.
     */
    protected boolean match(ListModel listModel, Entity entity, int index, String fieldName, Object fieldValue,
                            Object filterValue)
    {
        // Null-safe comparison. Two nulls count as equal and are rejected, while null against a
        // non-null value passes.
        return !BindingUtils.equals(fieldValue, filterValue);
    }
}
