/*
 * Matches a record when its fields fall within inclusive ranges. The values hold two bounds per
 * field name, lower then upper, and match pairs them up and tests each field. Results are combined
 * with the filter's AND or OR operation, stopping at the first result that settles it.
 */
package ru.ep.sdo.filter;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;

/**
 * Фильтр попадания значений всех элементов, указанных в условии, в заданный диапазон.
 * Для каждого поля задаются два значения: нижняя и верхняя границы.
 */
public class BetweenFilter extends Filter {
    
    public BetweenFilter() {
        super();
    }

    public BetweenFilter(String[] fieldNames) {
        super(fieldNames);
    }

    public BetweenFilter(String[] fieldNames, Object[] fieldValues) {
        super(fieldNames, fieldValues);
    }

    public BetweenFilter(Filter filter) {
        super(filter);
    }

    @Override
    protected boolean match(ListModel listModel, Entity entity, int index, String fieldName, Object fieldValue, Object filterValue) {
        // Both bounds are compared from the field value's side, inclusively. A non-Comparable
        // field, or a filter value that is not a pair, gives false. Example: field 5 with bounds
        // {1, 5} gives true.
        if ((fieldValue instanceof Comparable) && (filterValue instanceof Object[])) {
            Object[] arrFilterValue = (Object[]) filterValue;
            Comparable comparableFieldValue = (Comparable<Object>) fieldValue;
            if (arrFilterValue.length == 2) {
                return comparableFieldValue.compareTo(arrFilterValue[0]) >= 0 && comparableFieldValue.compareTo(arrFilterValue[1]) <= 0;
            } else {
                return false; 
            }
        }
        return false;
    }

    @Override
    public boolean match(ListModel listModel, Entity entity, int index) {
        String[] fieldNames = getFieldNames();
        Object[] fieldValues = getFieldValues();
        // Example: two fields need four values, laid out as {low0, high0, low1, high1}.
        if (fieldValues.length != fieldNames.length * 2) {
            throw new SDOException("Count of values must be equals twice count of fields");
        }
        int size = fieldNames.length;
        boolean match = false;
        for (int i = 0; i < size; i++) {
            String fieldName = fieldNames[i];
            // границы диапазона для i-го поля
            Object filterValue = new Object[] {fieldValues[2*i], fieldValues[2*i + 1]};
            Object fieldValue = entity.getPropertyValue(fieldName);
            boolean matchField = match(listModel, entity, index, fieldName, fieldValue, filterValue);
            // The first field seeds the result so AND does not start from the initial false; with
            // no fields the result stays false.
            if (i == 0) {
                match = matchField;
            }
            if (OPERATION_AND.equals(getOperation())) {
                match = match && matchField;
                if (!match) { // при первой же несовпадающей проверке сбрасываем сразу (быстрее)
                    break;
                }
            } else if (OPERATION_OR.equals(getOperation())) {
                match = match || matchField;
                if (match) { // при первой же совпадающей проверке тоже сбрасываем сразу (быстрее)
                    break;
                }
            }
        }
        return match;
    }

}
