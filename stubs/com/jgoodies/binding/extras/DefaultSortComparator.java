// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.DefaultSortComparator (that library cannot be had).
package com.jgoodies.binding.extras;

import com.jgoodies.binding.beans.BeanUtils;

import java.beans.IntrospectionException;
import java.util.Map;

/**
 * Compares two beans by the sortable's fields, read as bean properties. Direction 1 sorts
 * ascending and -1 descending; null param -1 makes nulls the smallest values, any other value the
 * largest. Ties are broken by the original positions from the index map, and elements missing
 * from the map go last.
 */
public class DefaultSortComparator implements SortComparator {

    private Sortable sortable;
    private Map<Object, Integer> objectIndexes;

    public void setSortable(Sortable sortable) {
        this.sortable = sortable;
    }

    public void setObjectIndexes(Map<Object, Integer> objectIndexes) {
        this.objectIndexes = objectIndexes;
    }

    public int compare(Object o1, Object o2) {
        String[] fields = sortable == null ? null : sortable.getSortedFields();
        if (fields != null) {
            int[] directions = sortable.getDirections();
            int[] nullParams = sortable.getNullParams();
            for (int i = 0; i < fields.length; i++) {
                int nullParam = nullParams != null && i < nullParams.length ? nullParams[i] : 1;
                int result = compareValues(getValue(o1, fields[i]), getValue(o2, fields[i]), nullParam);
                if (result != 0) {
                    // The whole order is reversed for descending fields, nulls included.
                    return directions[i] < 0 ? -result : result;
                }
            }
        }
        return compareIndexes(o1, o2);
    }

    protected Object getValue(Object bean, String propertyName) {
        if (bean == null) {
            return null;
        }
        try {
            return BeanUtils.getValue(bean, BeanUtils.getPropertyDescriptor(bean.getClass(), propertyName));
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("Can't read property \"" + propertyName + "\" of " + bean.getClass().getName(), e);
        }
    }

    protected int compareValues(Object v1, Object v2, int nullParam) {
        if (v1 == null || v2 == null) {
            if (v1 == v2) {
                return 0;
            }
            int nullOrder = nullParam == -1 ? -1 : 1;
            return v1 == null ? nullOrder : -nullOrder;
        }
        if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
            return ((Comparable) v1).compareTo(v2);
        }
        if (v1 instanceof Number && v2 instanceof Number) {
            return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
        }
        return v1.toString().compareTo(v2.toString());
    }

    private int compareIndexes(Object o1, Object o2) {
        Integer i1 = objectIndexes == null ? null : objectIndexes.get(o1);
        Integer i2 = objectIndexes == null ? null : objectIndexes.get(o2);
        if (i1 == null) {
            return i2 == null ? 0 : 1;
        }
        if (i2 == null) {
            return -1;
        }
        return i1.compareTo(i2);
    }
}
