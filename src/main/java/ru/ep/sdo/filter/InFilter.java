package ru.ep.sdo.filter;

import java.util.Arrays;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;

/**
 * Фильтр сравнения полей сущности со списком значений, переданных в качестве условий для фильтра.
 */
public class InFilter extends Filter {
    
    /**
     * Создает пустое условие отбора. 
     */
    public InFilter() {
        super();
    }

    /**
     * @param fieldName наименование поля
     * @param fieldValues список значений
     */
    public InFilter(String fieldName, Object[] fieldValues) {
        // One field name with the whole value list, so names and values differ in count whenever
        // more than one value is given.
        super(new String[] {fieldName}, fieldValues);
    }

    @Override
    public boolean match(ListModel listModel, Entity entity, int index) {
        // The one field is tested against the whole value list, as SQL IN does.
        String fieldName = getFieldNames()[0];
        return match(listModel, entity, index, fieldName, entity.getPropertyValue(fieldName), getFieldValues());
    }

    @Override
    protected boolean match(ListModel listModel, Entity entity, int index, String fieldName, Object fieldValue, Object filterValue) {
        return fieldValue != null && Arrays.asList((Object[]) filterValue).contains(fieldValue);
    }

}
