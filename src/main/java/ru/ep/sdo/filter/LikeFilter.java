package ru.ep.sdo.filter;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;
import ru.ep.utils.RegExpUtils;

/**
 * Фильтр простого сравнения всех элементов, указанных в условии.
 * 
 * Значение условия задается маской, которая преобразуется в регулярное выражение.
 */
public class LikeFilter extends Filter {

    /**
     * Создает пустое условие отбора. 
     */
    public LikeFilter() {
        super();
    }

    /**
     * Создает условие отбора без значений. 
     * 
     * @param fieldNames
     */
    public LikeFilter(String[] fieldNames) {
        super(fieldNames);
    }

    /**
     * Создает условие отбора. 
     * 
     * @param fieldNames
     * @param filterValues
     */
    public LikeFilter(String[] fieldNames, Object[] filterValues) {
        super(fieldNames, filterValues);
    }

    /**
     * Создает копию фильтра. 
     * 
     * @param filter
     */
    public LikeFilter(Filter filter) {
        super(filter);
    }

    @Override
    protected boolean match(ListModel listModel, Entity entity, int index, String fieldName, Object fieldValue, Object filterValue) {
        // RegExpUtils turns the mask into a regular expression, rebuilt on every call.
        // String.matches needs the whole field text to match. A null on either side never matches.
        if (fieldValue != null && filterValue != null) {
            String javaLike = RegExpUtils.convertMaskToRegexp(filterValue.toString());
            return fieldValue.toString().matches(javaLike);
        }
        return false;
    }

}
