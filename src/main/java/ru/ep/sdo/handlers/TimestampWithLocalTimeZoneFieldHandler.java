package ru.ep.sdo.handlers;

import java.sql.Timestamp;

import ru.ep.sdo.common.Utils;

/**
 * Обработчик поля со вхранимым значением типа 
 * <code>java.sql.Timestamp</code>. Поле хранит данные с учетом часового пояса.
 * Возвращаемое значение <code>java.lang.String</code>. В качестве формата
 * используется специфическое значение.
 *
 */
public class TimestampWithLocalTimeZoneFieldHandler extends AbstractSimpleFieldHandler<Timestamp, String> {
    /**
     * Shared by get and set, so text produced by convertUponGet is parsed back by convertUponSet
     * with the same pattern. It keeps milliseconds (SSS) and the zone offset (ZZ).
     */
    public static final String FORMAT = "dd.MM.yyyy HH:mm:ss,SSS:ZZ";

    @Override
    public String convertUponGet(Timestamp value){
        return Utils.timestamp2String(value, FORMAT);
    }

    @Override
    public Timestamp convertUponSet(String value){
        return Utils.string2TimestampLZ(value, FORMAT);
    }

    @Override
    public Class<Timestamp> getJavaFieldType() {
        return java.sql.Timestamp.class;
    }

    @Override
    public Class<String> getSqlFieldType() {
        return String.class;
    }
    
    /**
     * String conversions reuse the set and get conversions, so both paths follow FORMAT.
     */
    @Override
    public Timestamp convertFromString(String value) {
        return convertUponSet(value);
    }
    
    @Override
    public String convertToString(Timestamp value) {
        return convertUponGet(value);
    }
}
