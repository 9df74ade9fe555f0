/*
 * Stores a Boolean entity value as a String on the SQL side through the Utils pair. The plain
 * string conversions reuse the same pair, so the SQL text and the string form match.
 */
package ru.ep.sdo.handlers;

import ru.ep.sdo.common.Utils;

public class BooleanFieldHandler extends AbstractSimpleFieldHandler<Boolean, String> {

    @Override
    public String convertUponGet(Boolean obj) {
        return Utils.boolean2String(obj);
    }

    @Override
    public Boolean convertUponSet(String obj) {
        return Utils.string2Boolean(obj);
    }

    @Override
    public Class<Boolean> getJavaFieldType() {
        return Boolean.class;
    }

    @Override
    public Class<String> getSqlFieldType() {
        return String.class;
    }

    @Override
    public Boolean convertFromString(String value) {
        return convertUponSet(value);
    }

    @Override
    public String convertToString(Boolean value) {
        return convertUponGet(value);
    }
}
