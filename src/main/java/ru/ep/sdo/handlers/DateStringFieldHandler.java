/*
 * Both the entity value and the SQL value are strings, but they use different date layouts.
 * Writing (convertUponGet) reparses entity text in "dd.MM.yyyy" and prints it in
 * Utils.TIMESTAMP_FORMAT. Reading (convertUponSet) reverses this. The plain string conversions
 * pass the entity text through untouched.
 */
package ru.ep.sdo.handlers;

import java.sql.Timestamp;

import ru.ep.sdo.common.Utils;

@Deprecated
public class DateStringFieldHandler extends AbstractSimpleFieldHandler<String, String> {
   private static final String FORMAT = "dd.MM.yyyy";
    @Override
    public String convertUponGet(String obj) {
        Timestamp timestamp = Utils.string2Timestamp(obj, FORMAT);
        return Utils.timestamp2String(timestamp, Utils.TIMESTAMP_FORMAT);
    }

    @Override
    public String convertUponSet(String obj) {
        Timestamp timestamp = Utils.string2Timestamp(obj, Utils.TIMESTAMP_FORMAT);
        // Formatting with the date-only pattern keeps only day, month and year of the stored
        // value.
        return Utils.timestamp2String(timestamp, FORMAT);
    }

    @Override
    public Class<String> getJavaFieldType() {
        return String.class;
    }

    @Override
    public Class<String> getSqlFieldType() {
        return String.class;
    }

    @Override
    public String convertFromString(String value) {
        return value;
    }

    @Override
    public String convertToString(String value) {
        return value;
    }
}
