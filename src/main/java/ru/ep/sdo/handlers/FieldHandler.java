package ru.ep.sdo.handlers;

/**
 * J is the entity field type. SIN is the SQL type that convertUponSet reads, and SOUT is the SQL
 * type that convertUponGet produces. They differ for the LOB handlers.
 */
public interface FieldHandler<J, SIN, SOUT> {
    /**
     * Конвертация из стандартного значения в sql тип
     * @param obj значение
     * @return значение приведенное к sql типу
     */
    SOUT convertUponGet(J obj);

    /**
     * Конвертация из sql типа к стандартному значению
     * @param obj значение
     * @return конвертированное значение
     */
    J convertUponSet(SIN obj);

    /**
     * Возвращает тип sql поля
     * @return тип sql поля
     */
    Class<? extends SIN> getSqlInFieldType();
    /**
     * Возвращает тип sql поля
     * @return тип sql поля
     */
    Class<? extends SOUT> getSqlOutFieldType();

    /**
     * Возвращает тип поля сущности
     * @return тип поля сущности
     */
    Class<? extends J> getJavaFieldType();

    /**
     * Конвертация из строки в значение поля сущности
     * @return значение поля сущности
     */
    J convertFromString(String value);

    /**
     * Конвертация значения поля сущности в строку
     * @return строковое представление значения
     */
    String convertToString(J value);

    /**
     * Lets a handler override the caller's conversion flag. The base class returns it unchanged,
     * the SDOBlob and SDOClob handlers always return false, and the string blob handler always
     * returns true.
     */
    boolean useConvertion(boolean useConvertion);

    /**
     * возвращает параметры
     * @return парамтры
     */
    String[] getParams();

    /**
     * Устанавливает параметры
     * @param params параметры
     */
    void setParams(String[] params);

    /**
     * Возвращает список полей которые нужно использовать наруду с текущим.
     * @return список полей. Null - если полей нет.
     */
    String[] getExtraColumns();

    /**
     * Устанавливает список полей
     * @param extraColumns список полей
     */
    void setExtraColumns(String[] extraColumns);
    /**
     * Возвращает значения для полей которые нужно использовать наруду с текущим.
     * @return значение полей. Null - если полей нет.
     */
    Object[] getExtraValues();

    /**
     * Устанавливает значения полей
     * @param extraValues значения полей
     */
    void setExtraValues(Object[] extraValues);
}
