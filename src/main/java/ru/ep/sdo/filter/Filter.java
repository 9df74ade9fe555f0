package ru.ep.sdo.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;

/**
 * Условие отбора записей.
 */
public abstract class Filter {
    /** Код операции И */
    public static final String OPERATION_AND = "AND";

    /** Код операции ИЛИ */
    public static final String OPERATION_OR = "OR";

    /** Наименования полей для проверки значений */
    private ArrayList<String> fieldNames = new ArrayList<String>();

    /** Значения полей для сравнения */
    private ArrayList<Object> fieldValues = new ArrayList<Object>();

    /** Типы полей для сравнения */
    private ArrayList<Integer> fieldTypes = new ArrayList<Integer>();

    /** Операция между значениями: OPERATION_AND или OPERATION_OR */
    private String operation;

    /** Идентификатор */
    private Object id;

    /** Дополнительная информация по фильтру */
    private HashMap<Object, Object> clientProperties;

    /**
     * Создает пустое условие отбора. 
     */
    public Filter() {
        // No fields, so match always returns false.
        this(new String[] {}, new Object[] {});
    }

    /**
     * Создает условие отбора без значений. 
     * 
     * @param fieldNames наименования полей для проверки значений
     */
    public Filter(String[] fieldNames) {
        // Each field gets a null value, keeping the counts equal; EqualFilter then selects records
        // whose fields are null.
        this(fieldNames, new Object[fieldNames.length]);
    }

    /**
     * Создает условие отбора. 
     * 
     * @param fieldNames наименования полей для проверки значений
     * @param fieldValues значения полей для сравнения
     */
    public Filter(String[] fieldNames, Object[] fieldValues) {
        setFieldNames(fieldNames);
        setFieldValues(fieldValues);
        // Every constructor ends here, and setOperation rejects anything but the two constants, so
        // the operation is never null.
        setOperation(Filter.OPERATION_AND);
    }

    /**
     * Создает копию фильтра. 
     * 
     * @param filter исходный фильтр
     */
    public Filter(Filter filter) {
        // Names, values and the operation are copied; field types, id and client properties are
        // not.
        this(filter.getFieldNames(), filter.getFieldValues());
        setOperation(filter.getOperation());
    }

    /**
     * Поля по которым производится сравнение.
     * 
     * @return the fieldNames
     */
    public String[] getFieldNames() {
        // Returns a new array; changing it does not change the filter.
        return fieldNames.toArray(new String[fieldNames.size()]);
    }

    /**
     * Поля по которым производится сравнение.
     * 
     * @param fieldNames the fieldNames to set
     */
    public void setFieldNames(String[] fieldNames) {
        if (fieldNames != null) {
            // The array is copied into a new list, so later changes to the caller's array are not
            // seen; null means no fields.
            this.fieldNames = new ArrayList<String>(Arrays.asList(fieldNames));
        } else {
            this.fieldNames = new ArrayList<String>();
        }
    }

    /**
     * Значения полей для сравнения.
     * 
     * @return the fieldValues
     */
    public Object[] getFieldValues() {
        return fieldValues.toArray();
    }

    /**
     * Значения полей для сравнения.
     * 
     * @param fieldValues the fieldValues to set
     */
    public void setFieldValues(Object[] fieldValues) {
        if (fieldValues != null) {
            this.fieldValues = new ArrayList<Object>(Arrays.asList(fieldValues));
        } else {
            this.fieldValues = new ArrayList<Object>();
        }
    }

    /**
     * the fieldTypes
     * 
     * @return the fieldTypes
     */
    public Integer[] getFieldTypes() {
        return fieldTypes.toArray(new Integer[fieldTypes.size()]);
    }

    /**
     * the fieldTypes
     * 
     * @param fieldTypes the fieldTypes to set
     */
    public void setFieldTypes(Integer[] fieldTypes) {
        // Field types are kept apart from names and values; addFilter and the copy constructor
        // leave them unchanged.
        if (fieldTypes != null) {
            this.fieldTypes = new ArrayList<Integer>(Arrays.asList(fieldTypes));
        } else {
            this.fieldTypes = new ArrayList<Integer>();
        }
    }

    /**
     * Добавляет условия другого фильтра к этому.
     * 
     * @param filter фильтр
     */
    public void addFilter(Filter filter) {
        // Names and values are appended in the same order, so positions stay paired; this filter's
        // operation is kept. With a duplicate name, getFieldValue returns the first one's value.
        fieldNames.addAll(Arrays.asList(filter.getFieldNames()));
        fieldValues.addAll(Arrays.asList(filter.getFieldValues()));
    }
    
    /**
     * Операция между значениями: OPERATION_AND или OPERATION_OR.
     * 
     * @return the operation
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Операция между значениями: OPERATION_AND или OPERATION_OR.
     * 
     * @param operation the operation to set
     */
    public void setOperation(String operation) {
        // null is rejected too, with IllegalArgumentException.
        if (!OPERATION_AND.equals(operation) && !OPERATION_OR.equals(operation)) {
            throw new IllegalArgumentException("Для фильтра указана недопустимая операция: " + operation);
        }
        this.operation = operation;
    }

    /**
     * Идентификатор.
     * 
     * @return the id
     */
    public Object getId() {
        return id;
    }

    /**
     * Идентификатор.
     * 
     * @param id the id to set
     */
    public void setId(Object id) {
        this.id = id;
    }

    /**
     * Устанавливает дополнительную информацию по фильтру.
     * 
     * @param key ключ
     * @param value значение (null удаляет ключ)
     */
    public void putClientProperty(Object key, Object value) {
        // The map is created on first use; a null value removes the key rather than storing null.
        if (clientProperties == null) {
            clientProperties = new HashMap<Object, Object>();
        }
        if (value != null) {
            clientProperties.put(key, value);
        } else {
            clientProperties.remove(key);
        }
    }

    /**
     * Возвращает дополнительную информацию по фильтру.
     * 
     * @param key ключ
     * @return значение
     */
    public Object getClientProperty(Object key) {
        if (clientProperties != null) {
            return clientProperties.get(key);
        }
        return null;
    }

    /**
     * Возвращает значение для указанного поля.
     * 
     * @param fieldName наименование поля
     * @return значение поля
     */
    public Object getFieldValue(String fieldName) {
        if (fieldNames != null && fieldValues != null) {
            // Uses the first occurrence of the name. null comes back both for an unknown name and
            // for a stored null.
            int index = fieldNames.indexOf(fieldName);
            if (index > -1) {
                return fieldValues.get(index);
            }
        }
        return null;
    }

    /**
     * @return the clientProperties
     */
    public HashMap<Object, Object> getClientProperties() {
        // Returns the internal map itself, which stays null until a property is put.
        return clientProperties;
    }

    /**
     * @param clientProperties the clientProperties to set
     */
    public void setClientProperties(HashMap clientProperties) {
        // Keeps the given map itself; null drops all properties.
        this.clientProperties = clientProperties;
    }

    /**
     * Базовый метод для сравнения значения одного поля.
     * 
     * @param listModel просматриваемая модель данных
     * @param entity просматриваемый объект
     * @param index индекс в модели данных
     * @param fieldName наименование поля объекта
     * @param fieldValue значение поля объекта
     * @param filterValue значение поля условия для отбора
     * @return true, если объект соответствует условию
     */
    protected boolean match(ListModel listModel, Entity entity, int index, String fieldName, Object fieldValue, Object filterValue) {
        // Per-field test that subclasses override; this base version never matches.
        return false;
    }

    /**
     * Переопределяемый метод для сравнения принадлежности указанного объекта к заданным условиям отбора.
     * 
     * @param listModel просматриваемая модель данных
     * @param entity просматриваемый объект
     * @param index индекс в модели данных
     * @return true, если объект соответствует условию
     */
    public boolean match(ListModel listModel, Entity entity, int index) {
        // One value per field is required; BetweenFilter stores two per field and overrides this
        // method.
        if (fieldNames.size() != fieldValues.size()) {
            throw new SDOException("Count of fields and values must be equal");
        }
        int size = fieldNames.size();
        boolean match = false;
        for (int i = 0; i < size; i++) {
            String fieldName = fieldNames.get(i);
            Object filterValue = fieldValues.get(i);
            Object fieldValue = entity.getPropertyValue(fieldName);
            boolean matchField = match(listModel, entity, index, fieldName, fieldValue, filterValue);
            // match starts false, so seeding it with the first result keeps AND from failing at
            // once; with no fields the result is false. Example: AND over true, false stops at the
            // second field with false, and OR over false, true stops at the second with true.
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
