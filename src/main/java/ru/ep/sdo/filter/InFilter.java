package ru.ep.sdo.filter;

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

}
