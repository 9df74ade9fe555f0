package ru.ep.sdo.filter;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;

/**
 * Фильтр проверки со значением не null всех элементов, указанных в условии.
 */
public class IsNotNullFilter extends Filter {

    /**
     * Создает пустое условие отбора. 
     */
    public IsNotNullFilter() {
        super();
    }

    /**
     * Создает условие отбора без значений. 
     * 
     * @param fieldNames наименования полей для проверки значений
     */
    public IsNotNullFilter(String[] fieldNames) {
        // Stores no values, since the test below looks only at the field.
        super(fieldNames, new Object[] {});
    }

    /**
     * Создает условие отбора. 
     * 
     * @param fieldNames поля по которым производится сравнение
     * @param fieldValues значения полей для проверки
     */
    public IsNotNullFilter(String[] fieldNames, Object[] fieldValues) {
        super(fieldNames, fieldValues);
    }

    /**
     * Создает копию фильтра. 
     * 
     * @param filter исходный фильтр
     */
    public IsNotNullFilter(Filter filter) {
        super(filter);
    }

    @Override
    public boolean match(ListModel listModel, Entity entity, int index) {
        // Built from field names alone the filter holds no values (its SQL binds none), so it is
        // tested as a copy with a null value per field.
        if (getFieldValues().length == getFieldNames().length) {
            return super.match(listModel, entity, index);
        }
        Filter filter = new IsNotNullFilter(getFieldNames(), new Object[getFieldNames().length]);
        filter.setOperation(getOperation());
        return filter.match(listModel, entity, index);
    }

    @Override
    protected boolean match(ListModel listModel, Entity entity, int index, String fieldName, Object fieldValue, Object filterValue) {
        // Only the record's field is examined and filterValue is ignored.
        return fieldValue != null;
    }

}
